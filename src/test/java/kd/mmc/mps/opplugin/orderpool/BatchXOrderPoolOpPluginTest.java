/*
 * Tests of the batch change bill mps_batchxorderpool and the change records (mps_xorderpoolmodel)
 * it keeps. Save is expected to build one change record per entry row that names a source order
 * and, on a later save, to refresh those records rather than add more. Submit and audit carry each
 * record's status along with the batch bill's. Bizvalid cancels the source orders of cancel rows.
 * A submit with no change records, or an audit the records refuse, fails and leaves the batch
 * status as it was.
 */
package kd.mmc.mps.opplugin.orderpool;

import static kd.mmc.mps.opplugin.orderpool.TestHost.all;
import static kd.mmc.mps.opplugin.orderpool.TestHost.bill;
import static kd.mmc.mps.opplugin.orderpool.TestHost.date;
import static kd.mmc.mps.opplugin.orderpool.TestHost.reload;
import static kd.mmc.mps.opplugin.orderpool.TestHost.row;
import static kd.mmc.mps.opplugin.orderpool.TestHost.run;
import static kd.mmc.mps.opplugin.orderpool.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

class BatchXOrderPoolOpPluginTest {

    private DynamicObject src1;
    private DynamicObject src2;
    private DynamicObject batch;

    @BeforeEach
    void setUp() {
        TestHost.reset();
        // src1 is a source order in status C; the row below changes only its quantity and
        // requested ship date, so every other copied field, such as orderno and expectshipdate,
        // must come from this record.
        src1 = stored("mps_orderpoolmodel", "billno", "OP-1", "billstatus", "C", "material", 11L, "supplyorg", 2L,
                "orderno", "O1", "lot", "FB-A-01", "orderqty", 100, "reqshipdate", date("2027-01-10"),
                "expectshipdate", date("2027-01-12"));
        src2 = stored("mps_orderpoolmodel", "billno", "OP-2", "billstatus", "C", "material", 12L, "orderqty", 50);
        batch = bill("mps_batchxorderpool", "billno", "BX-1", "changereason", "改期");
        row(batch, "entryentity", "xsbillid", src1.getPkValue(), "changemethod", "modify",
                "orderqty", 120, "reqshipdate", date("2027-01-20"));
        // This row names no source order (no xsbillid), so save builds nothing for it: three rows
        // give two change records.
        row(batch, "entryentity", "changemethod", "modify");
        // A cancel row for src2; the bizvalid test expects only this row's source to become status
        // E.
        row(batch, "entryentity", "xsbillid", src2.getPkValue(), "changemethod", "cancel");
    }

    /**
     * Finds the change record built from one source order by sourcebillid and fails unless exactly
     * one exists, which also catches a resave that duplicates records.
     */
    private DynamicObject changeRecordOf(DynamicObject src) {
        DynamicObject[] found = all("mps_xorderpoolmodel", new QFilter("sourcebillid", "=", src.getPkValue()));
        assertEquals(1, found.length);
        return found[0];
    }

    @Test
    void saveBuildsOneChangeRecordPerSourceOrderAndResaveRefreshesThem() {
        assertTrue(run("save", batch).isSuccess());

        assertEquals(2, all("mps_xorderpoolmodel").length);
        DynamicObject x1 = changeRecordOf(src1);
        // changebillno is the batch billno plus a running count of rows with a source: row 1 gives
        // BX-1_1, and row 3 gives BX-1_2 because row 2 has no source and is not counted.
        assertEquals("BX-1_1", x1.getString("changebillno"));
        assertEquals(batch.getPkValue(), x1.get("batchxbillid"));
        assertEquals("A", x1.getString("billstatus"));
        assertEquals(11L, x1.getLong("material"));
        assertEquals("O1", x1.getString("orderno"));
        assertEquals(0, new BigDecimal(120).compareTo(x1.getBigDecimal("orderqty")));
        assertEquals(date("2027-01-20"), x1.get("reqshipdate"));
        assertEquals(date("2027-01-12"), x1.get("expectshipdate"));
        assertEquals(100L, x1.getLong("creator"));
        DynamicObject x2 = changeRecordOf(src2);
        assertEquals("BX-1_2", x2.getString("changebillno"));
        assertEquals(0, new BigDecimal(50).compareTo(x2.getBigDecimal("orderqty")));
        assertNotEquals(x1.getString("billno"), x2.getString("billno"));

        // The resave must update the records it finds by source: the count stays 2, and src1's
        // record keeps its pk and billno while gaining a modifier.
        assertTrue(run("save", reload(batch)).isSuccess());
        assertEquals(2, all("mps_xorderpoolmodel").length);
        DynamicObject again = changeRecordOf(src1);
        assertEquals(x1.getPkValue(), again.getPkValue());
        assertEquals(100L, again.getLong("modifier"));
        assertEquals(x1.getString("billno"), again.getString("billno"));
    }

    @Test
    void submitAndAuditCarryTheChangeRecordsAlong() {
        run("save", batch);
        assertTrue(run("submit", reload(batch)).isSuccess());
        assertTrue(run("audit", reload(batch)).isSuccess());

        // After audit the batch bill and every change record are in status C.
        assertEquals("C", reload(batch).getString("billstatus"));
        for (DynamicObject x : all("mps_xorderpoolmodel")) {
            assertEquals("C", x.getString("billstatus"));
        }
    }

    @Test
    void bizvalidCancelsTheSourceOrdersOfCancelRows() {
        run("save", batch);
        assertTrue(run("bizvalid", reload(batch)).isSuccess());

        assertEquals("E", reload(src2).getString("billstatus"));
        // src1 sits on a modify row, so bizvalid leaves it in status C.
        assertEquals("C", reload(src1).getString("billstatus"));
    }

    @Test
    void submitOfABillNeverSavedFailsAndKeepsItsStatus() {
        // Stored straight in draft status A, without a save operation, so no change records exist
        // for this bill.
        batch.set("billstatus", "A");
        stored(batch);

        OperationResult result = run("submit", reload(batch));

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("批量变更单[BX-1]"), result.getMessage());
        assertTrue(result.getMessage().contains("请先保存批量变更单以生成变更模型单"), result.getMessage());
        // The bill is still A, so the failed submit did not change its status.
        assertEquals("A", reload(batch).getString("billstatus"));
    }

    @Test
    void auditFailsWhenTheChangeRecordsRefuseIt() {
        run("save", batch);
        run("submit", reload(batch));
        DynamicObject[] records = all("mps_xorderpoolmodel");
        // The records are unsubmitted on their own, outside the batch bill, which leaves them in a
        // state in which they refuse the audit.
        assertTrue(run("unsubmit", records).isSuccess());

        OperationResult result = run("audit", reload(batch));

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("同步审核操作失败："), result.getMessage());
        assertTrue(result.getMessage().contains(records[0].getString("billno")), result.getMessage());
        // The batch bill stays submitted (B) when the synced audit of its records fails.
        assertEquals("B", reload(batch).getString("billstatus"));
    }
}
