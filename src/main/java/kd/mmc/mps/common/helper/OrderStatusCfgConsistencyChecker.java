/*
 * Pure rule logic behind OrderStatusCfgConsistencyValidator. The validator turns each entry row
 * into a Row of normalized texts; check walks the rows in order and returns the first Violation,
 * or null when the rows are consistent. Under one status sequence the order status and the three
 * view settings must be equal to those of the sequence's first row; different sequences must not
 * share an order status. The first row of a Violation is the earlier one, the conflict row the
 * later.
 */
package kd.mmc.mps.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 订单状态配置一致性检测器（纯逻辑，不读写数据）。
 *
 * <p>规则：
 * <ul>
 *     <li>同一"状态顺序"下，"订单状态"必须相同；</li>
 *     <li>同一"状态顺序"下，视图配置（履约/承诺/处理）必须完全一致；</li>
 *     <li>不同"状态顺序"下，"订单状态"不能重复。</li>
 * </ul>
 */
public final class OrderStatusCfgConsistencyChecker {

    /** 违规类型 */
    public enum ViolationType {
        /** 同一状态顺序下订单状态不同 */
        SAME_SEQ_DIFF_STATUS,
        /** 同一状态顺序下履约视图配置不同 */
        SAME_SEQ_DIFF_FULFILLVIEW,
        /** 同一状态顺序下承诺视图配置不同 */
        SAME_SEQ_DIFF_PROMISEVIEW,
        /** 同一状态顺序下处理视图配置不同 */
        SAME_SEQ_DIFF_PROCESSVIEW,
        /** 不同状态顺序下订单状态重复 */
        DIFF_SEQ_SAME_STATUS
    }

    /**
     * 参与比对的一行：行号（从1开始）与五个已归一化的值。
     */
    public static final class Row {
        private final int rowNo;
        private final String statusSeq;
        private final String orderStatus;
        private final String fulfillView;
        private final String promiseView;
        private final String processView;

        public Row(int rowNo, String statusSeq, String orderStatus,
                String fulfillView, String promiseView, String processView) {
            this.rowNo = rowNo;
            this.statusSeq = statusSeq;
            this.orderStatus = orderStatus;
            this.fulfillView = fulfillView;
            this.promiseView = promiseView;
            this.processView = processView;
        }
    }

    /**
     * 一次违规：类型、先出现的行号与冲突行号。
     */
    public static final class Violation {
        private final ViolationType type;
        private final int firstRowNo;
        private final int conflictRowNo;

        Violation(ViolationType type, int firstRowNo, int conflictRowNo) {
            this.type = type;
            this.firstRowNo = firstRowNo;
            this.conflictRowNo = conflictRowNo;
        }

        public ViolationType getType() {
            return type;
        }

        public int getFirstRowNo() {
            return firstRowNo;
        }

        public int getConflictRowNo() {
            return conflictRowNo;
        }
    }

    private OrderStatusCfgConsistencyChecker() {
    }

    /**
     * 归一化为可比较的文本：基础资料取主键，数字去掉末尾的 0，null 为空串。
     */
    public static String normalize(Object value) {
        if (value == null) {
            return "";
        }
        // A referenced record compares by its id, so two loaded copies of one status are equal.
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        // 2, 2.0 and 2.00 all give "2".
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value.toString().trim();
    }

    /**
     * 按行序检测，返回第一处违规；一致时返回 null。
     */
    public static Violation check(List<Row> rows) {
        // The first row of each sequence is the one later rows of that sequence are compared to,
        // and the first row of each order status is the one a later sequence clashes with.
        Map<String, Row> firstBySeq = new HashMap<>();
        Map<String, Row> firstByStatus = new HashMap<>();
        for (Row row : rows) {
            Row first = firstBySeq.putIfAbsent(row.statusSeq, row);
            if (first != null) {
                ViolationType type = compareSameSeq(first, row);
                if (type != null) {
                    return new Violation(type, first.rowNo, row.rowNo);
                }
                // Same sequence and same status: the status is already recorded for it.
                continue;
            }
            // An empty order status is no status, so it cannot repeat.
            if (!row.orderStatus.isEmpty()) {
                Row other = firstByStatus.putIfAbsent(row.orderStatus, row);
                if (other != null) {
                    return new Violation(ViolationType.DIFF_SEQ_SAME_STATUS, other.rowNo, row.rowNo);
                }
            }
        }
        return null;
    }

    /**
     * 同一状态顺序的两行，依次比对订单状态与三个视图配置，返回第一个不同项。
     */
    private static ViolationType compareSameSeq(Row first, Row row) {
        if (!first.orderStatus.equals(row.orderStatus)) {
            return ViolationType.SAME_SEQ_DIFF_STATUS;
        }
        if (!first.fulfillView.equals(row.fulfillView)) {
            return ViolationType.SAME_SEQ_DIFF_FULFILLVIEW;
        }
        if (!first.promiseView.equals(row.promiseView)) {
            return ViolationType.SAME_SEQ_DIFF_PROMISEVIEW;
        }
        if (!first.processView.equals(row.processView)) {
            return ViolationType.SAME_SEQ_DIFF_PROCESSVIEW;
        }
        return null;
    }
}
