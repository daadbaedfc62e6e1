/*
 * Checks, for each bill, that the rows of "entryentity" keep the order status configuration
 * consistent. Each row's status sequence, order status and three view-control fields are
 * normalized and packed into a checker Row. OrderStatusCfgConsistencyChecker.check applies the
 * rules and returns at most one Violation. That Violation becomes a localized error naming the two
 * row numbers involved. This class only converts rows and builds messages.
 */
package kd.mmc.mps.opplugin.orderpool.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.mps.common.helper.OrderStatusCfgConsistencyChecker;

/**
 * 订单状态配置一致性校验器。
 *
 * <p>规则：
 * <ul>
 *     <li>同一"状态顺序"下，"订单状态"必须相同；</li>
 *     <li>同一"状态顺序"下，视图配置（履约/承诺/处理）必须完全一致；</li>
 *     <li>不同"状态顺序"下，"订单状态"不能重复。</li>
 * </ul>
 *
 * <p><b>参与比对的视图配置字段</b>：</p>
 * <ol>
 *     <li><b>履约视图控制</b>：{@code fulfillviewctrl}</li>
 *     <li><b>承诺视图控制</b>：{@code orderpromiseviewctrl}</li>
 *     <li><b>处理视图控制</b>：{@code orderprocessviewctrl}</li>
 * </ol>
 *
 * @see kd.mmc.mps.common.helper.OrderStatusCfgConsistencyChecker 纯逻辑检测器
 */
public class OrderStatusCfgConsistencyValidator extends AbstractValidator {

    /**
     * Resource project key passed to every ResManager.loadKDString call below.
     */
    private static final String CUR_PROJECT = "mmc-mps-opplugin";

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        for (ExtendedDataEntity extEntity : entities) {
            DynamicObject bill = extEntity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            if (entries == null || entries.size() < 2) {
                // 0/1 行：天然无"状态顺序重复"，跳过
                continue;
            }

            // 把 DynamicObject 列表转为 Row 列表，交给纯逻辑层检测
            List<OrderStatusCfgConsistencyChecker.Row> rows = new ArrayList<>(entries.size());
            // Row numbers are 1-based (i + 1), so they match what the user sees; for example, a
            // clash between entry indexes 0 and 2 is reported as rows 1 and 3.
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                // All five compared fields go through normalize first, so the checker only ever
                // compares normalized values, never raw DynamicObject values.
                rows.add(new OrderStatusCfgConsistencyChecker.Row(
                        i + 1,
                        OrderStatusCfgConsistencyChecker.normalize(entry.get("statusseq")),
                        OrderStatusCfgConsistencyChecker.normalize(entry.get("orderstatus")),
                        OrderStatusCfgConsistencyChecker.normalize(entry.get("fulfillviewctrl")),
                        OrderStatusCfgConsistencyChecker.normalize(entry.get("orderpromiseviewctrl")),
                        OrderStatusCfgConsistencyChecker.normalize(entry.get("orderprocessviewctrl"))));
            }

            // A null result means the bill passes; otherwise only this single violation is
            // reported, even if several row pairs conflict.
            OrderStatusCfgConsistencyChecker.Violation violation =
                    OrderStatusCfgConsistencyChecker.check(rows);
            if (violation != null) {
                addErrorMessage(extEntity, buildMessage(violation));
            }
        }
    }

    /**
     * 拼装用户可见错误消息（带 i18n）。
     * <p>使用参数化模板填入行号。</p>
     */
    private String buildMessage(OrderStatusCfgConsistencyChecker.Violation v) {
        // Both numbers are the 1-based row numbers assigned when the rows were built.
        int first = v.getFirstRowNo();
        int conflict = v.getConflictRowNo();
        switch (v.getType()) {
            case SAME_SEQ_DIFF_STATUS:
                // The positional placeholders %1$s and %2$s let a translated template reorder the
                // two row numbers; the int values format as plain decimals.
                return String.format(
                        ResManager.loadKDString("第%1$s行与第%2$s行的状态顺序相同，订单状态必须相同。",
                                "OrderStatusCfgConsistencyValidator_1", CUR_PROJECT),
                        first, conflict);
            case SAME_SEQ_DIFF_FULFILLVIEW:
                return String.format(
                        ResManager.loadKDString("第%1$s行与第%2$s行的状态顺序相同，订单履约视图配置必须相同。",
                                "OrderStatusCfgConsistencyValidator_2", CUR_PROJECT),
                        first, conflict);
            case SAME_SEQ_DIFF_PROMISEVIEW:
                return String.format(
                        ResManager.loadKDString("第%1$s行与第%2$s行的状态顺序相同，订单承诺视图配置必须相同。",
                                "OrderStatusCfgConsistencyValidator_3", CUR_PROJECT),
                        first, conflict);
            case SAME_SEQ_DIFF_PROCESSVIEW:
                return String.format(
                        ResManager.loadKDString("第%1$s行与第%2$s行的状态顺序相同，订单处理视图配置必须相同。",
                                "OrderStatusCfgConsistencyValidator_4", CUR_PROJECT),
                        first, conflict);
            // Any type without its own case, including a repeated order status under different
            // sequences, falls here, so a new violation type needs its own case to get a specific
            // message.
            default:
                return String.format(
                        ResManager.loadKDString("第%1$s行与第%2$s行的状态顺序不同，订单状态不能重复。",
                                "OrderStatusCfgConsistencyValidator_5", CUR_PROJECT),
                        first, conflict);
        }
    }
}
