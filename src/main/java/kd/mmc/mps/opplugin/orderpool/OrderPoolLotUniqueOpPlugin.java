/*
 * Keeps lot numbers of the form FB-{orderseq}-NN unique within each order number and order
 * sequence pair before the save transaction runs. onPreparePropertys makes sure the three key
 * fields are loaded. beforeExecuteOperationTransaction first collects the primary keys of the
 * bills being saved. It then walks the bills in order, loading the numbers already stored for each
 * pair once into a SeqState. Any bill whose number is already taken, in storage or by an earlier
 * bill in the same call, is renumbered to the next free value above the current maximum.
 */
package kd.mmc.mps.opplugin.orderpool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 履约批次（lot）唯一性：以 (订单号+工单号) 下的批次序号为唯一口径：
 * 若批次序号与同组合历史数据或本批次中已处理的记录重复，则该记录自动改为 FB-{orderseq}-NN（当前最大+1）。
 */
public class OrderPoolLotUniqueOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OrderPoolLotUniqueOpPlugin.class);

    /**
     * Entity that is queried for lots already stored under the same order number and sequence.
     */
    private static final String ENTITY = "mps_orderpoolmodel";
    private static final String ORDERNO = "orderno";
    private static final String ORDERSEQ = "orderseq";
    private static final String LOT = "lot";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields must be requested here, or getString on the bills would not see them during
        // the transaction.
        e.getFieldKeys().add(ORDERNO);
        e.getFieldKeys().add(ORDERSEQ);
        e.getFieldKeys().add(LOT);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length == 0) {
            return;
        }

        // 本批次待保存的主键集合（用于避免误把自身算作历史）
        Set<Object> batchPks = new HashSet<>();
        // Bills without a primary key are not added, so their stored rows cannot be confused with
        // them.
        for (DynamicObject b : bills) {
            Object pk = b.getPkValue();
            if (pk != null) {
                batchPks.add(pk);
            }
        }

        // One SeqState per order number and sequence pair, so each pair is queried at most once
        // per operation and bills in the same call see each other's numbers.
        Map<String, SeqState> stateCache = new HashMap<>();

        for (DynamicObject o : bills) {
            String orderNo = o.getString(ORDERNO);
            String orderSeq = o.getString(ORDERSEQ);
            String lot = o.getString(LOT);
            if (isBlank(orderNo) || isBlank(orderSeq) || isBlank(lot)) {
                // 三者缺任一个就无法判定唯一性
                continue;
            }
            // For orderseq "A" the prefix is "FB-A-", so a lot "FB-A-07" parses to 7.
            String prefix = String.format("FB-%s-", orderSeq);
            Integer currentSeq = parseSequence(lot, prefix);
            // Lots that do not follow the FB pattern are left unchanged and take no part in
            // numbering.
            if (currentSeq == null) {
                continue;
            }

            // Key combining both fields; the separator keeps pairs such as ("1","23") and
            // ("12","3") apart.
            String stateKey = orderNo + "|" + orderSeq;
            SeqState state = stateCache.computeIfAbsent(stateKey, k -> loadSeqState(orderNo, orderSeq, prefix, batchPks));

            // Example: stored FB-A-01 and FB-A-03 give used {1,3} and max 3. A bill with FB-A-03
            // becomes FB-A-04, and a later bill with FB-A-03 becomes FB-A-05.
            if (state.usedSeqs.contains(currentSeq)) {
                // 自动改号：最大序号+1
                int newSeq = state.nextAvailable();
                // %02d pads to two digits, so 4 becomes "04"; values of 100 or more print in full.
                String newLot = String.format("FB-%s-%02d", orderSeq, newSeq);
                o.set(LOT, newLot);
                // Recording the new number keeps later bills in this call from taking it.
                state.markUsed(newSeq);
                logger.info("履约批次重复，自动改号：orderno={}, orderseq={}, {} -> {}", orderNo, orderSeq, lot, newLot);
            } else {
                // The first bill to use a free number keeps it and blocks later duplicates.
                state.markUsed(currentSeq);
            }
        }
    }

    private SeqState loadSeqState(String orderNo, String orderSeq, String prefix, Set<Object> batchPks) {
        // 同一订单+工单+批次号前缀 的既有数据（排除本批次将保存的数据）
        QFilter[] filters = new QFilter[]{
                new QFilter(ORDERNO, "=", orderNo),
                new QFilter(ORDERSEQ, "=", orderSeq),
                new QFilter(LOT, "like", prefix + "%")
        };
        // Only id and lot are read. The like filter narrows the rows by prefix, and parseSequence
        // drops any row whose suffix is not numeric.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,lot", filters);
        SeqState state = new SeqState();
        for (DynamicObject r : rows) {
            // Skips stored copies of bills in this call; their current lots are counted in the
            // main loop instead.
            if (batchPks.contains(r.get("id"))) {
                continue;
            }
            Integer seq = parseSequence(r.getString(LOT), prefix);
            if (seq != null) {
                state.markUsed(seq);
            }
        }
        return state;
    }

    private Integer parseSequence(String lot, String prefix) {
        // A null lot or a wrong prefix yields null, which callers treat as "not a sequenced lot".
        if (lot == null || !lot.startsWith(prefix)) {
            return null;
        }
        // Surrounding spaces are ignored; a suffix such as "x1" makes parseInt fail and returns
        // null.
        String seqStr = lot.substring(prefix.length()).trim();
        try {
            return Integer.parseInt(seqStr);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Mutable per-pair record of used sequence numbers and their maximum, starting at 0 when
     * nothing is stored.
     */
    private static class SeqState {
        private final Set<Integer> usedSeqs = new HashSet<>();
        private int maxSeq = 0;

        void markUsed(int seq) {
            usedSeqs.add(seq);
            if (seq > maxSeq) {
                maxSeq = seq;
            }
        }

        /**
         * Starts above the maximum rather than filling gaps, so with used {1,3} it returns 4, not
         * 2.
         */
        int nextAvailable() {
            int candidate = maxSeq + 1;
            while (usedSeqs.contains(candidate)) {
                candidate++;
            }
            return candidate;
        }
    }
}
