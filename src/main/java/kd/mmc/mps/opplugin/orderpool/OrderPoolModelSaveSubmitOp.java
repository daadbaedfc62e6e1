/*
 * Fills fields on order pool bills before the save or submit transaction. For each bill with no
 * planner, it finds the material plan record visible to the bill's supply organization for the
 * bill's material and copies that record's operator into the planner. All bills are then passed
 * together to OrderPoolUtils to fill the material-derived product dimensions.
 */
package kd.mmc.mps.opplugin.orderpool;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;

/**
 * 订单池保存/提交时的填充规则：
 * 1. 根据物料计划信息的操作员带出计划员
 * 2. 物料/产品维度字段自动带出
 */
public class OrderPoolModelSaveSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OrderPoolModelSaveSubmitOp.class);

    // 订单池单据字段
    private static final String SUPPLYORG = "supplyorg";
    private static final String MATERIAL = "material";
    private static final String PLANNER = "planner";

    // 物料计划表及其字段
    private static final String MATERIALPLAN = "mpdm_materialplan";
    private static final String MP_MASTERID = "masterid";
    private static final String MP_OPERATOR = "operator";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Supply organization, material and planner are needed by the planner lookup below.
        e.getFieldKeys().add(SUPPLYORG);
        e.getFieldKeys().add(MATERIAL);
        e.getFieldKeys().add(PLANNER);
        // The product dimension fields are loaded so that the shared OrderPoolUtils call has them
        // on the bills.
        e.getFieldKeys().add("productline");
        e.getFieldKeys().add("productfamily");
        e.getFieldKeys().add("productseries");
        e.getFieldKeys().add("productmodel");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length == 0) {
            return;
        }

        // 1) 带出计划员（仅在空值时带出）
        for (DynamicObject bill : bills) {
            // Planners are filled first, bill by bill; the product dimensions are filled
            // afterwards for all bills in one call.
            fillPlannerBySupplyOrgAndMaterial(bill);
        }

        // 2) 复用订单池通用逻辑带出产品维度
        OrderPoolUtils.fillMaterialProductProps(Arrays.asList(bills));
    }

    /**
     * Returns without change when a planner is already set, when supply organization or material
     * is missing, or when no plan or operator is found.
     */
    private void fillPlannerBySupplyOrgAndMaterial(DynamicObject bill) {
        // 已有计划员时不覆盖
        if (bill.getDynamicObject(PLANNER) != null) {
            return;
        }
        DynamicObject supplyOrg = bill.getDynamicObject(SUPPLYORG);
        if (supplyOrg == null) {
            return;
        }
        DynamicObject material = bill.getDynamicObject(MATERIAL);
        if (material == null) {
            return;
        }
        long supplyOrgId = supplyOrg.getLong("id");
        long materialId = material.getLong("id");

        // 按供应组织取基础资料可见范围过滤
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(MATERIALPLAN, supplyOrgId);
        // masterid on the material plan is matched against the bill material's id.
        QFilter materialFilter = new QFilter(MP_MASTERID, "=", materialId);

        // Only the operator field is loaded from the matched plan record.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(MATERIALPLAN, MP_OPERATOR, new QFilter[]{orgFilter, materialFilter});
        if (plan == null) {
            return;
        }
        DynamicObject operator = plan.getDynamicObject(MP_OPERATOR);
        if (operator == null) {
            return;
        }
        // The planner is set from the operator's primary key rather than from the operator object.
        bill.set(PLANNER, operator.getPkValue());
        logger.info("自动带出计划员：supplyorg={}, material={}, planner={}", supplyOrgId, materialId, operator.getPkValue());
    }
}
