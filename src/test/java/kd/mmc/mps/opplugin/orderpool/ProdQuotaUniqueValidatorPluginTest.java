/*
 * Tests of production quota validation on mps_prodquota. Within one scene type, no two quotas may
 * share the same condition-dimension values (here the product series), and a stored quota counts
 * only when it is not a draft. Scene type, condition and supply org together may not repeat across
 * quotas. Within a quota, each priority's supply orgs must be unique and their rates must add up
 * to 100. Refused bills are not saved.
 */
package kd.mmc.mps.opplugin.orderpool;

import static kd.mmc.mps.opplugin.orderpool.TestHost.bill;
import static kd.mmc.mps.opplugin.orderpool.TestHost.row;
import static kd.mmc.mps.opplugin.orderpool.TestHost.run;
import static kd.mmc.mps.opplugin.orderpool.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class ProdQuotaUniqueValidatorPluginTest {

    private static final String ENTITY = "mps_prodquota";
    private static final String CONDITION_DUPLICATE = "相同场景类型中条件维度值完全相同的数据不能重复";
    private static final String ORG_DUPLICATE = "相同场景类型、条件维度和供应组织的数据不能重复";

    private Object sceneType;

    @BeforeEach
    void setUp() {
        TestHost.reset();
        // The scene type's data dimension is bd_productseries, so productseries is the condition
        // the duplicate rules compare.
        Object dimension = stored("bos_entityobject", "number", "bd_productseries").getPkValue();
        sceneType = stored("mps_scenetype", "number", "ST-1", "datadimension", dimension).getPkValue();
    }

    /** A quota of the scene type for a product series, with (priority, rate, org) rows. */
    private DynamicObject quota(long series, int[]... rows) {
        DynamicObject quota = bill(ENTITY, "scenetype", sceneType, "productseries", series, "enable", true);
        for (int[] r : rows) {
            row(quota, "mps_prodquota_entry", "priority", r[0], "supplyrate", r[1], "supplyorg", (long) r[2]);
        }
        return quota;
    }

    /**
     * Collects every error and validation message of a result, so a test can look for several
     * rules at once.
     */
    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }

    @Test
    void saveRefusesASecondQuotaForTheSameSceneTypeAndCondition() {
        // Both quotas are for series 521 in one call: one is saved and the other is refused.
        OperationResult result = run("save", quota(521, new int[]{1, 100, 1}), quota(521, new int[]{1, 100, 2}));

        assertFalse(result.isSuccess());
        assertEquals(1, TestHost.all(ENTITY).length);
        assertTrue(messages(result).contains(CONDITION_DUPLICATE), result.getMessage());
    }

    @Test
    void aStoredSubmittedQuotaBlocksItsConditionButNotItselfAndADraftBlocksNothing() {
        DynamicObject submitted = quota(521, new int[]{1, 100, 1});
        submitted.set("status", "B");
        stored(submitted);
        DynamicObject draft = quota(522, new int[]{1, 100, 1});
        draft.set("status", "A");
        stored(draft);

        // Only the condition message is expected: the new quota's org 2 differs from the stored
        // org 1, so the org rule does not fire.
        assertEquals(Collections.singletonList(CONDITION_DUPLICATE),
                messages(run("save", quota(521, new int[]{1, 100, 2}))));
        // Resaving the submitted quota passes, so the check leaves out the bill's own stored
        // record.
        assertTrue(run("save", TestHost.reload(submitted)).isSuccess());
        // The stored quota on 522 is a draft (A), so a new 522 quota is accepted.
        assertTrue(run("save", quota(522, new int[]{1, 100, 2})).isSuccess());
    }

    @Test
    void submitChecksOrgsAndRatesOfEachPriority() {
        // Priority 1 adds 60 and 40 to 100, and priority 2 has 100 alone, so submit passes.
        DynamicObject ok = quota(521, new int[]{1, 60, 1}, new int[]{1, 40, 2}, new int[]{2, 100, 3});
        ok.set("status", "A");
        stored(ok);
        assertTrue(run("submit", TestHost.reload(ok)).isSuccess());

        // Priority 1 sums to 50 and priority 2 to 30 + 50 = 80, with org 2 twice; each broken rule
        // gets its own message.
        List<String> messages = messages(run("save", quota(522, new int[]{1, 50, 1}, new int[]{2, 30, 2},
                new int[]{2, 50, 2})));
        assertTrue(messages.contains("同一优先级下供应组织不能重复"), messages.toString());
        assertTrue(messages.contains("优先级1的供应比例之和必须为100,当前合计为50"), messages.toString());
        assertTrue(messages.contains("优先级2的供应比例之和必须为100,当前合计为80"), messages.toString());
    }

    @Test
    void sceneTypeConditionAndOrgMayNotRepeatAcrossQuotas() {
        // One org under two priorities of one quota is allowed.
        OperationResult oneOrgTwoPriorities = run("save", quota(525, new int[]{1, 100, 1}, new int[]{2, 100, 1}));
        assertTrue(oneOrgTwoPriorities.isSuccess(), messages(oneOrgTwoPriorities).toString());

        List<String> inCall = messages(run("save", quota(523, new int[]{1, 100, 1}), quota(523, new int[]{1, 100, 1})));
        assertTrue(inCall.contains(ORG_DUPLICATE), inCall.toString());

        DynamicObject audited = quota(524, new int[]{1, 100, 3});
        audited.set("status", "C");
        stored(audited);
        // The stored quota is audited (C) with the same series and org, so the new one repeats
        // scene type, condition and org.
        List<String> againstStored = messages(run("save", quota(524, new int[]{1, 100, 3})));
        assertTrue(againstStored.contains(ORG_DUPLICATE), againstStored.toString());
    }
}
