/*
 * Tests of order status configuration on mps_orderstatuscfg. Save applies the consistency rules
 * and reports the first clash with both row numbers. Submit builds one default scene configuration
 * (mps_scenecustomcfg) with one data card per status sequence. A submit with nothing changed
 * leaves the cards alone, and a changed row rebuilds them. setUp stores three order statuses along
 * with the view form and the application that the scene configuration is expected to point at.
 */
package kd.mmc.mps.opplugin.orderpool;

import static kd.mmc.mps.opplugin.orderpool.TestHost.all;
import static kd.mmc.mps.opplugin.orderpool.TestHost.bill;
import static kd.mmc.mps.opplugin.orderpool.TestHost.reload;
import static kd.mmc.mps.opplugin.orderpool.TestHost.row;
import static kd.mmc.mps.opplugin.orderpool.TestHost.run;
import static kd.mmc.mps.opplugin.orderpool.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

class OrderStatusCfgOpTest {

    private static final String ENTITY = "mps_orderstatuscfg";

    private long s1;
    private long s2;
    private long s3;

    @BeforeEach
    void setUp() {
        TestHost.reset();
        s1 = (Long) stored("mps_orderstatus", "number", "S1").getPkValue();
        s2 = (Long) stored("mps_orderstatus", "number", "S2").getPkValue();
        s3 = (Long) stored("mps_orderstatus", "number", "S3").getPkValue();
        stored("bos_formmeta", "number", "mps_orderfulfillview");
        stored("bos_devportal_bizapp", "number", "mps");
    }

    /** A configuration row: status sequence, order status, description, then the three view settings. */
    private static void cfgRow(DynamicObject cfg, int seq, long status, String desc, String... views) {
        // views must hold at least three values, in the order fulfil, promise and process; fewer
        // fails on the array index.
        row(cfg, "entryentity", "statusseq", seq, "orderstatus", status, "fulfillviewdesc", desc,
                "fulfillviewctrl", views[0], "orderpromiseviewctrl", views[1], "orderprocessviewctrl", views[2]);
    }

    private DynamicObject consistentCfg() {
        DynamicObject cfg = bill(ENTITY, "number", "OSC-1", "createorg", 1L, "creator", 100L);
        // Sequence 2 appears twice, as rows 1 and 3, with equal status and views, and the
        // sequences come out of order, yet the cards are expected in sequence order: 待排产, 生产中,
        // 已完工.
        cfgRow(cfg, 2, s2, "生产中", "1", "1", "0");
        cfgRow(cfg, 1, s1, "待排产", "1", "0", "0");
        cfgRow(cfg, 2, s2, "生产中", "1", "1", "0");
        cfgRow(cfg, 3, s3, "已完工", "0", "0", "1");
        return cfg;
    }

    private static String saveMessage(DynamicObject cfg) {
        OperationResult result = run("save", cfg);
        assertFalse(result.isSuccess());
        return result.getMessage();
    }

    @Test
    void saveAcceptsAConsistentConfigurationAndRefusesAClash() {
        assertTrue(run("save", consistentCfg()).isSuccess());

        DynamicObject cfg = bill(ENTITY, "number", "OSC-2");
        cfgRow(cfg, 1, s1, "", "1", "1", "1");
        cfgRow(cfg, 2, s2, "", "1", "1", "1");
        // Row 3 reuses sequence 1 with another status, so it is compared with row 1, the
        // sequence's first row, and the message names rows 1 and 3.
        cfgRow(cfg, 1, s3, "", "1", "1", "1");
        assertEquals("第1行与第3行的状态顺序相同，订单状态必须相同。", saveMessage(cfg));
    }

    @Test
    void saveNamesEachKindOfInconsistency() {
        // Each triple differs from the first row's 1, 1, 1 in exactly one view, in the checker's
        // comparison order, so each message names only that view.
        String[][] views = {{"0", "1", "1"}, {"1", "0", "1"}, {"1", "1", "0"}};
        String[] messages = {"订单履约视图配置", "订单承诺视图配置", "订单处理视图配置"};
        for (int i = 0; i < views.length; i++) {
            DynamicObject cfg = bill(ENTITY, "number", "OSC-" + i);
            cfgRow(cfg, 1, s1, "", "1", "1", "1");
            cfgRow(cfg, 1, s1, "", views[i]);
            assertEquals("第1行与第2行的状态顺序相同，" + messages[i] + "必须相同。", saveMessage(cfg));
        }

        DynamicObject repeated = bill(ENTITY, "number", "OSC-3");
        cfgRow(repeated, 1, s1, "", "1", "1", "1");
        cfgRow(repeated, 2, s2, "", "1", "1", "1");
        // Row 3 starts a new sequence with S1, which sequence 1 already holds, so the repeat is
        // reported between rows 1 and 3.
        cfgRow(repeated, 3, s1, "", "1", "1", "1");
        assertEquals("第1行与第3行的状态顺序不同，订单状态不能重复。", saveMessage(repeated));
    }

    /**
     * Fails unless exactly one scene configuration exists, so repeated submits must reuse it
     * rather than add another.
     */
    private static DynamicObjectCollection cards() {
        DynamicObject[] sceneCfgs = all("mps_scenecustomcfg");
        assertEquals(1, sceneCfgs.length);
        return sceneCfgs[0].getDynamicObjectCollection("datacardentry");
    }

    private static List<Object> cardIds() {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject card : cards()) {
            ids.add(card.getPkValue());
        }
        return ids;
    }

    @Test
    void submitCreatesTheDefaultSceneConfigurationWithOneCardPerSequence() {
        DynamicObject cfg = consistentCfg();
        // Stored in draft status A without a save, so the submit alone has to build the scene
        // configuration.
        cfg.set("status", "A");
        stored(cfg);

        assertTrue(run("submit", reload(cfg)).isSuccess());

        DynamicObject sceneCfg = all("mps_scenecustomcfg")[0];
        // The number is mps_orderpool_ plus the createorg id 1, and masterid points at the record
        // itself.
        assertEquals("mps_orderpool_1", sceneCfg.getString("number"));
        assertEquals(1L, sceneCfg.getLong("createorg"));
        assertEquals(sceneCfg.getPkValue(), sceneCfg.get("masterid"));
        assertTrue(sceneCfg.getBoolean("enable") && sceneCfg.getBoolean("isdefault"));
        assertEquals("mps", sceneCfg.getString("belongapp.number"));
        assertEquals(1, sceneCfg.getDynamicObjectCollection("naventry").size());
        assertEquals("mps_orderfulfillview",
                sceneCfg.getDynamicObjectCollection("naventry").get(0).getString("navtargetform.number"));
        DynamicObjectCollection cards = cards();
        assertEquals(3, cards.size());
        String[] names = {"待排产", "生产中", "已完工"};
        // Expected background colour and icon codes per card position.
        String[][] colourAndIcon = {{"1", "1"}, {"4", "2"}, {"2", "13"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], cards.get(i).getString("datacardname"));
            // Each card's filter carries the quoted status number, S1 to S3, of its sequence.
            assertTrue(cards.get(i).getString("datacardfilter_tag").contains("\"S" + (i + 1) + "\""));
            assertEquals(colourAndIcon[i][0], cards.get(i).getString("datacardbgcolor"));
            assertEquals(colourAndIcon[i][1], cards.get(i).getString("datacardicon"));
        }
    }

    @Test
    void submitLeavesMatchingCardsAloneAndRebuildsChangedOnes() {
        DynamicObject cfg = consistentCfg();
        run("save", cfg);
        run("submit", reload(cfg));
        List<Object> firstIds = cardIds();

        run("unsubmit", reload(cfg));
        assertTrue(run("submit", reload(cfg)).isSuccess());
        // With nothing changed, the second submit keeps the same card pks.
        assertEquals(firstIds, cardIds());

        run("unsubmit", reload(cfg));
        DynamicObject changed = reload(cfg);
        // Entry index 3 is the fourth row, sequence 3; its new description becomes the name of the
        // third card, and the cards get new pks.
        changed.getDynamicObjectCollection("entryentity").get(3).set("fulfillviewdesc", "完工");
        assertTrue(run("submit", changed).isSuccess());
        assertNotEquals(firstIds, cardIds());
        assertEquals("完工", cards().get(2).getString("datacardname"));
    }
}
