/*
 * Tests of order pool operations on mps_orderpoolmodel. Save renumbers lots of the form
 * FB-<seq>-<nn> that are already taken, either in store or by an earlier bill of the same call,
 * and fills an empty planner from the material plan. Submit copies the four product dimensions
 * from each bill's material.
 */
package kd.mmc.mps.opplugin.orderpool;

import static kd.mmc.mps.opplugin.orderpool.TestHost.bill;
import static kd.mmc.mps.opplugin.orderpool.TestHost.reload;
import static kd.mmc.mps.opplugin.orderpool.TestHost.run;
import static kd.mmc.mps.opplugin.orderpool.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class OrderPoolModelOpTest {

    private static final String ENTITY = "mps_orderpoolmodel";

    @BeforeEach
    void setUp() {
        TestHost.reset();
    }

    /**
     * An unsaved order with the given order number, order sequence and lot.
     */
    private static DynamicObject order(String orderNo, String orderSeq, String lot) {
        return bill(ENTITY, "orderno", orderNo, "orderseq", orderSeq, "lot", lot);
    }

    @Test
    void saveRenumbersLotsTakenInStoreOrEarlierInTheCall() {
        stored(order("O1", "A", "FB-A-01"));
        stored(order("O1", "A", "FB-A-03"));
        // A lot of order O2. Had it counted, first would become FB-A-08; first gets FB-A-04, so
        // only lots of the same order number and sequence count.
        stored(order("O2", "A", "FB-A-07"));
        DynamicObject first = order("O1", "A", "FB-A-03");
        DynamicObject second = order("O1", "A", "FB-A-03");
        DynamicObject free = order("O1", "A", "FB-A-02");
        DynamicObject otherForm = order("O1", "A", "LOT-03");
        DynamicObject noSeq = order("O1", null, "FB-A-03");

        // Trace for O1/A: 01 and 03 are stored, so first (03) moves to the next free number, 04,
        // and second (also 03) then finds 04 taken by first and gets 05. free keeps 02, which
        // nobody holds; otherForm is not in the FB form; noSeq has no sequence; those three keep
        // their lots.
        assertTrue(run("save", first, second, free, otherForm, noSeq).isSuccess());

        assertEquals("FB-A-04", reload(first).getString("lot"));
        assertEquals("FB-A-05", reload(second).getString("lot"));
        assertEquals("FB-A-02", reload(free).getString("lot"));
        assertEquals("LOT-03", reload(otherForm).getString("lot"));
        assertEquals("FB-A-03", reload(noSeq).getString("lot"));
    }

    @Test
    void aStoredLotCountsInALaterCallButNotForItsOwnBill() {
        DynamicObject first = order("O1", "B", "FB-B-01");
        run("save", first);

        DynamicObject second = order("O1", "B", "FB-B-01");
        run("save", second);
        // Resaving first must not count its own stored FB-B-01 as taken, so it keeps 01, while
        // second, saved in a later call, moved to 02.
        run("save", reload(first));

        assertEquals("FB-B-02", reload(second).getString("lot"));
        assertEquals("FB-B-01", reload(first).getString("lot"));
    }

    @Test
    void saveFillsAnEmptyPlannerFromTheMaterialPlanTheSupplyOrgSees() {
        // A material plan for material 11 with operator 101, created by org 2.
        stored("mpdm_materialplan", "masterid", 11L, "operator", 101L, "createorg", 2L);
        DynamicObject empty = bill(ENTITY, "material", 11L, "supplyorg", 2L);
        DynamicObject planned = bill(ENTITY, "material", 11L, "supplyorg", 2L, "planner", 102L);
        DynamicObject otherOrg = bill(ENTITY, "material", 11L, "supplyorg", 1L);

        // empty gets 101 from the plan; planned keeps its own 102; otherOrg, with supply org 1,
        // gets no planner from org 2's plan.
        assertTrue(run("save", empty, planned, otherOrg).isSuccess());

        assertEquals(101L, reload(empty).getLong("planner"));
        assertEquals(102L, reload(planned).getLong("planner"));
        assertNull(reload(otherOrg).get("planner"));
    }

    @Test
    void submitTakesTheProductDimensionsFromTheMaterial() {
        stored("bd_material", "number", "M-1", "productline", 501L, "productfamily", 511L,
                "productseries", 521L, "productmodel", 531L);
        DynamicObject material = TestHost.all("bd_material")[0];
        DynamicObject order = stored(ENTITY, "billstatus", "A", "material", material.getPkValue());
        // No material but a product line of its own; submit leaves its dimensions untouched.
        DynamicObject noMaterial = stored(ENTITY, "billstatus", "A", "productline", 509L);

        assertTrue(run("submit", reload(order), reload(noMaterial)).isSuccess());

        DynamicObject after = reload(order);
        assertEquals(501L, after.getLong("productline"));
        assertEquals(511L, after.getLong("productfamily"));
        assertEquals(521L, after.getLong("productseries"));
        assertEquals(531L, after.getLong("productmodel"));
        assertEquals(509L, reload(noMaterial).getLong("productline"));
    }
}
