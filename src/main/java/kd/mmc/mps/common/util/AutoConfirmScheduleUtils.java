/*
 * Keeps the auto-confirm schedule of an order pool run plan. Publishing makes sure a schedule job
 * (sch_job) and a schedule plan (sch_schedule) exist for the run plan, creating them when
 * autoconfirmjobid or autoconfirmplanid names none, enables the plan with the run plan's
 * autoconfirmcycletime, and stores both ids on the run plan. Unpublishing disables the plan the
 * run plan names, if any. persistScheduleIds writes the run plan's two ids to its stored record.
 */
package kd.mmc.mps.common.util;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 执行方案自动确认调度工具：发布、停用调度计划，并保存调度作业/计划ID
 */
public class AutoConfirmScheduleUtils {

    private static final Log log = LogFactory.getLog(AutoConfirmScheduleUtils.class);

    private static final String RUNPLAN_ENTITY = "mps_orderpoolrunplan";
    private static final String JOB_ENTITY = "sch_job";
    private static final String PLAN_ENTITY = "sch_schedule";

    // 执行方案字段
    private static final String CYCLE_TIME = "autoconfirmcycletime";
    private static final String JOB_ID = "autoconfirmjobid";
    private static final String PLAN_ID = "autoconfirmplanid";

    /**
     * 发布调度计划：调度作业与计划不存在时新建，启用计划并按周期执行，ID 回写执行方案。
     */
    public static void publishAutoConfirmSchedule(DynamicObject runPlan) {
        Object runPlanId = runPlan.getPkValue();
        String name = ResManager.loadKDString("订单池自动确认", "AutoConfirmScheduleUtils_0", "mmc-mps-opplugin");

        // The job names the run plan it confirms, so the job can find it when the plan fires.
        DynamicObject job = loadOrNew(JOB_ENTITY, runPlan.getLong(JOB_ID));
        job.set("number", "mps_autoconfirm_" + runPlanId);
        job.set("name", name);
        job.set("params", SerializationUtils.toJsonString(Collections.singletonMap("runPlanId", runPlanId)));
        SaveServiceHelper.save(new DynamicObject[]{job});

        DynamicObject plan = loadOrNew(PLAN_ENTITY, runPlan.getLong(PLAN_ID));
        plan.set("number", "mps_autoconfirm_" + runPlanId);
        plan.set("name", name);
        plan.set("job", job.getPkValue());
        plan.set("cycletime", runPlan.getInt(CYCLE_TIME));
        plan.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{plan});

        runPlan.set(JOB_ID, job.getPkValue());
        runPlan.set(PLAN_ID, plan.getPkValue());
        persistScheduleIds(runPlan);
        log.info("发布自动确认调度计划：runPlan={}, job={}, plan={}", runPlanId, job.getPkValue(), plan.getPkValue());
    }

    /**
     * 停用调度计划：执行方案未关联计划时不处理。
     */
    public static void unPublishAutoConfirmSchedule(DynamicObject runPlan) {
        long planId = runPlan.getLong(PLAN_ID);
        if (planId == 0L) {
            return;
        }
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(PLAN_ENTITY, "enable",
                new QFilter[]{new QFilter("id", "=", planId)});
        if (plan == null) {
            return;
        }
        plan.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        log.info("停用自动确认调度计划：runPlan={}, plan={}", runPlan.getPkValue(), planId);
    }

    /**
     * 将执行方案上的调度作业ID、调度计划ID写入已保存的执行方案。
     */
    public static void persistScheduleIds(DynamicObject runPlan) {
        // Only the stored record's two ids change; a run plan not stored yet has nothing to update.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(RUNPLAN_ENTITY, JOB_ID + "," + PLAN_ID,
                new QFilter[]{new QFilter("id", "=", runPlan.getPkValue())});
        if (stored == null) {
            return;
        }
        stored.set(JOB_ID, runPlan.getLong(JOB_ID));
        stored.set(PLAN_ID, runPlan.getLong(PLAN_ID));
        SaveServiceHelper.update(new DynamicObject[]{stored});
    }

    private static DynamicObject loadOrNew(String entity, long id) {
        DynamicObject found = id == 0L ? null
                : BusinessDataServiceHelper.loadSingle(entity, "*", new QFilter[]{new QFilter("id", "=", id)});
        return found != null ? found : BusinessDataServiceHelper.newDynamicObject(entity);
    }
}
