/*
 * Shared order pool logic. fillMaterialProductProps loads the materials of the given bills in one
 * query and copies each material's product line, family, series and model onto its bills. A bill
 * without a material, or whose material is not found, is left as it is.
 */
package kd.mmc.mps.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 订单池通用工具
 */
public class OrderPoolUtils {

    private static final String MATERIAL = "material";
    private static final String MATERIAL_ENTITY = "bd_material";

    /** 产品维度字段：物料与订单池单据上同名 */
    private static final String[] PRODUCT_PROPS = {"productline", "productfamily", "productseries", "productmodel"};

    /**
     * 根据物料带出产品线、产品族、产品系列、产品型号。
     */
    public static void fillMaterialProductProps(List<DynamicObject> bills) {
        Set<Object> materialIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            DynamicObject material = bill.getDynamicObject(MATERIAL);
            if (material != null) {
                materialIds.add(material.getPkValue());
            }
        }
        if (materialIds.isEmpty()) {
            return;
        }

        // One load for all bills; the map is keyed by material id.
        Map<Object, DynamicObject> materials = new HashMap<>(materialIds.size());
        for (DynamicObject material : BusinessDataServiceHelper.load(MATERIAL_ENTITY,
                String.join(",", PRODUCT_PROPS), new QFilter[]{new QFilter("id", "in", materialIds)})) {
            materials.put(material.getPkValue(), material);
        }

        for (DynamicObject bill : bills) {
            DynamicObject billMaterial = bill.getDynamicObject(MATERIAL);
            DynamicObject material = billMaterial == null ? null : materials.get(billMaterial.getPkValue());
            if (material == null) {
                continue;
            }
            // An empty dimension on the material clears it on the bill as well.
            for (String prop : PRODUCT_PROPS) {
                bill.set(prop, material.getDynamicObject(prop));
            }
        }
    }
}
