/*
 * Tests that order pool run plan operations keep the auto-confirm schedule in step with the
 * autoconfirmafterpromise flag. Save with the flag on publishes an enabled schedule plan that runs
 * at the run plan's cycle time and is linked to its job. Save with the flag off disables that same
 * plan and keeps both ids. Submit publishes too, and the ids reach the stored run plan.
 */
package kd.mmc.mps.opplugin.orderpool;

import static kd.mmc.mps.opplugin.orderpool.TestHost.bill;
import static kd.mmc.mps.opplugin.orderpool.TestHost.reload;
import static kd.mmc.mps.opplugin.orderpool.TestHost.run;
import static kd.mmc.mps.opplugin.orderpool.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class OrderPoolRunPlanOpTest {

    @BeforeEach
    void setUp() {
        TestHost.reset();
    }

    /**
     * Loads the sch_schedule record named by the run plan's autoconfirmplanid and fails unless
     * exactly one exists.
     */
    private static DynamicObject schedulePlanOf(DynamicObject runPlan) {
        DynamicObject[] plans = TestHost.all("sch_schedule", new QFilter("id", "=", runPlan.getLong("autoconfirmplanid")));
        assertEquals(1, plans.length);
        return plans[0];
    }

    @Test
    void saveWithTheFlagOnPublishesTheScheduleAndWithItOffDisablesIt() {
        DynamicObject runPlan = bill("mps_orderpoolrunplan", "number", "RP-1",
                "autoconfirmafterpromise", true, "autoconfirmcycletime", 30);

        assertTrue(run("save", runPlan).isSuccess());

        DynamicObject published = reload(runPlan);
        assertNotEquals(0L, published.getLong("autoconfirmjobid"));
        DynamicObject plan = schedulePlanOf(published);
        assertTrue(plan.getBoolean("enable"));
        assertEquals(30, plan.getInt("cycletime"));
        assertEquals(published.getLong("autoconfirmjobid"), plan.getLong("job"));

        published.set("autoconfirmafterpromise", false);
        assertTrue(run("save", published).isSuccess());

        DynamicObject unpublished = reload(runPlan);
        // Unpublishing keeps both ids on the run plan, so a later publish loads and reuses the
        // same job and plan instead of creating new ones.
        assertEquals(published.getLong("autoconfirmplanid"), unpublished.getLong("autoconfirmplanid"));
        assertEquals(published.getLong("autoconfirmjobid"), unpublished.getLong("autoconfirmjobid"));
        assertFalse(schedulePlanOf(unpublished).getBoolean("enable"));
    }

    @Test
    void submitPublishesTheScheduleBeforeItsWrite() {
        DynamicObject runPlan = stored("mps_orderpoolrunplan", "number", "RP-1", "billstatus", "A",
                "autoconfirmafterpromise", true, "autoconfirmcycletime", 15);

        // Submit of a stored draft: the status must move to B, and the plan is found through the
        // ids read back from the reloaded run plan, so they have to be written to the stored
        // record as well.
        assertTrue(run("submit", reload(runPlan)).isSuccess());

        DynamicObject submitted = reload(runPlan);
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals(15, schedulePlanOf(submitted).getInt("cycletime"));
        assertTrue(schedulePlanOf(submitted).getBoolean("enable"));
    }
}
