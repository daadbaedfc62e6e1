/*
 * Keeps the auto-confirm schedule of each run plan in line with its autoconfirmafterpromise flag
 * after the save transaction ends. When the flag is set, the schedule is published. Otherwise it
 * is unpublished and the schedule ids are persisted. A failure on one plan is logged and neither
 * stops the other plans nor fails the save.
 */
package kd.mmc.mps.opplugin.orderpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.common.util.AutoConfirmScheduleUtils;

/**
 * 执行方案保存操作插件
 * 功能：保存方案时处理自动确认时间调度计划
 */
public class OrderPoolRunPlanSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(OrderPoolRunPlanSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The flag, cycle time and job and plan ids are loaded so that AutoConfirmScheduleUtils
        // can read them from each run plan.
        e.getFieldKeys().add("autoconfirmafterpromise");
        e.getFieldKeys().add("autoconfirmcycletime");
        e.getFieldKeys().add("autoconfirmjobid");
        e.getFieldKeys().add("autoconfirmplanid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        
        // This runs in endOperationTransaction, so the schedule is changed only once the
        // transaction has ended.
        for (DynamicObject runPlan : e.getDataEntities()) {
            handleAutoConfirmSchedule(runPlan);
        }
    }

    /**
     * 处理自动确认时间调度计划
     */
    private void handleAutoConfirmSchedule(DynamicObject runPlan) {
        // The try covers a single plan, so an exception from one plan's scheduling still lets the
        // loop go on to the next.
        try {
            boolean autoConfirm = runPlan.getBoolean("autoconfirmafterpromise");
            if (autoConfirm) {
                // 发布调度计划
                AutoConfirmScheduleUtils.publishAutoConfirmSchedule(runPlan);
            } else {
                // 停用调度计划
                AutoConfirmScheduleUtils.unPublishAutoConfirmSchedule(runPlan);
                // 保存调度计划ID
                AutoConfirmScheduleUtils.persistScheduleIds(runPlan);
            }
        } catch (Exception ex) {
            // The exception is swallowed after logging, so the operation still reports success.
            log.error("处理自动确认调度计划失败", ex);
            // 异常只记录日志，不中断保存操作
        }
    }
}
