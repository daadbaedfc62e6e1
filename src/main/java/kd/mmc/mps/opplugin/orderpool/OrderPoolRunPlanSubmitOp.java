/*
 * Does the same schedule handling as the run plan save plugin, but on submit and before the submit
 * transaction starts. For each run plan, autoconfirmafterpromise selects whether to publish the
 * auto-confirm schedule or to unpublish it and persist the schedule ids. Any failure is logged per
 * plan and does not block the submit.
 */
package kd.mmc.mps.opplugin.orderpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.common.util.AutoConfirmScheduleUtils;

/**
 * 执行方案提交操作插件
 * 功能：提交方案时处理自动确认时间调度计划
 */
public class OrderPoolRunPlanSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(OrderPoolRunPlanSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Same four fields as on save; AutoConfirmScheduleUtils reads them from each run plan.
        e.getFieldKeys().add("autoconfirmafterpromise");
        e.getFieldKeys().add("autoconfirmcycletime");
        e.getFieldKeys().add("autoconfirmjobid");
        e.getFieldKeys().add("autoconfirmplanid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        
        // Running in beforeExecuteOperationTransaction means the schedule is changed before the
        // submit transaction begins.
        for (DynamicObject runPlan : e.getDataEntities()) {
            handleAutoConfirmSchedule(runPlan);
        }
    }

    /**
     * 处理自动确认时间调度计划
     * 根据自动确认参数（autoconfirmafterpromise）启用或停用调度计划
     */
    private void handleAutoConfirmSchedule(DynamicObject runPlan) {
        // Each plan gets its own try, so one plan's failure neither skips the rest nor aborts the
        // submit.
        try {
            boolean autoConfirm = runPlan.getBoolean("autoconfirmafterpromise");
            if (autoConfirm) {
                // 启用调度计划
                AutoConfirmScheduleUtils.publishAutoConfirmSchedule(runPlan);
            } else {
                // 停用调度计划
                AutoConfirmScheduleUtils.unPublishAutoConfirmSchedule(runPlan);
                // 保存调度计划ID
                AutoConfirmScheduleUtils.persistScheduleIds(runPlan);
            }
        } catch (Exception ex) {
            log.error("处理自动确认调度计划失败", ex);
            // 异常只记录日志，不中断提交操作
        }
    }
}
