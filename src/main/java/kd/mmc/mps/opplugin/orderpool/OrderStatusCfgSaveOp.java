/*
 * Loads the status sequence, order status and three view-control fields of every entry row, then
 * adds OrderStatusCfgConsistencyValidator to the save so that it can check those rows.
 */
package kd.mmc.mps.opplugin.orderpool;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mps.opplugin.orderpool.validate.OrderStatusCfgConsistencyValidator;

/**
 * 订单状态配置单据【保存】操作插件。
 *
 * <p>本插件的核心职责是为当前保存操作声明额外需要读取的字段，
 * 并注册订单状态配置专用校验器。</p>
 */
public class OrderStatusCfgSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields are requested with the entryentity prefix because they belong to entry rows, not
        // to the header.
        e.getFieldKeys().add("entryentity.statusseq");
        e.getFieldKeys().add("entryentity.orderstatus");
        e.getFieldKeys().add("entryentity.fulfillviewctrl");
        e.getFieldKeys().add("entryentity.orderpromiseviewctrl");
        e.getFieldKeys().add("entryentity.orderprocessviewctrl");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OrderStatusCfgConsistencyValidator());
    }
}
