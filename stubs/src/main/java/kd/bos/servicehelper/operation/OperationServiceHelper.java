/*
 * Stand-in of the host platform's API: runs an operation on records the way the host does. The
 * plug-ins the metadata registers for the entity and operation get their events in order;
 * validator errors and a status that does not allow the operation leave that record out and fail
 * the result. The status field (billstatus, else status): save gives a new record A, submit A to
 * B, unsubmit B to A, audit B to C, unaudit C to A; other operations change no status. Then the
 * records are saved. A plug-in's exception fails the result with its message and puts the store
 * back as it was before the operation.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {

    /** operation key, status it needs, status it gives */
    private static final String[][] STATUS_RULES = {
            {"submit", "A", "B"}, {"unsubmit", "B", "A"}, {"audit", "B", "C"}, {"unaudit", "C", "A"}};

    /**
     * The option argument is never read here, so option variables that the host hands to plug-ins
     * and validators through the operation do not reach them in this stub.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<AbstractOperationServicePlugIn> plugIns = createPlugIns(type.getOperationPlugIns(operationKey));
        String statusField = type.hasProperty("billstatus") ? "billstatus" : type.hasProperty("status") ? "status" : null;
        String[] rule = rule(operationKey);
        OperationResult result = new OperationResult();
        Object snapshot = MemoryStore.snapshot();
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onPreparePropertys(prepare);
            }
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onAddValidators(addValidators);
            }

            Set<DynamicObject> refused = validate(addValidators.getValidators(), dataEntities, result);
            List<DynamicObject> passed = new ArrayList<>();
            for (DynamicObject record : dataEntities) {
                String status = statusField == null ? null : record.getString(statusField);
                if (rule != null && statusField != null && !rule[1].equals(status)) {
                    result.addError(String.format("%s: status %s does not allow %s", label(record), status, operationKey));
                } else if (!refused.contains(record)) {
                    passed.add(record);
                }
            }
            if (passed.isEmpty()) {
                return result;
            }
            DynamicObject[] records = passed.toArray(new DynamicObject[0]);

            BeforeOperationArgs before = new BeforeOperationArgs(records);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(before);
            }
            for (DynamicObject record : records) {
                String status = statusField == null ? null : record.getString(statusField);
                if (rule != null && statusField != null) {
                    record.set(statusField, rule[2]);
                } else if ("save".equals(operationKey) && statusField != null && (status == null || status.isEmpty())) {
                    record.set(statusField, "A");
                }
            }
            MemoryStore.save(records);
            // The host also raises beginOperationTransaction and afterExecuteOperationTransaction
            // on its plug-ins, but this stub never calls them. A plug-in that overrides only those
            // events therefore does nothing here.
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, records);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(end);
            }
        } catch (RuntimeException e) {
            MemoryStore.restore(snapshot);
            result.addError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return result;
    }

    private static Set<DynamicObject> validate(List<AbstractValidator> validators, DynamicObject[] records,
            OperationResult result) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[records.length];
        for (int i = 0; i < records.length; i++) {
            entities[i] = new ExtendedDataEntity(records[i]);
        }
        Set<DynamicObject> refused = new LinkedHashSet<>();
        for (AbstractValidator validator : validators) {
            validator.setDataEntities(entities);
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> errors : validator.getErrors().entrySet()) {
                refused.add(errors.getKey().getDataEntity());
                for (String message : errors.getValue()) {
                    result.addError(message);
                }
            }
        }
        return refused;
    }

    private static String[] rule(String operationKey) {
        for (String[] rule : STATUS_RULES) {
            if (rule[0].equals(operationKey)) {
                return rule;
            }
        }
        return null;
    }

    private static String label(DynamicObject record) {
        DynamicObjectType type = record.getDynamicObjectType();
        String label = type.hasProperty("billno") ? record.getString("billno")
                : type.hasProperty("number") ? record.getString("number") : null;
        return label != null ? label : String.valueOf(record.getPkValue());
    }

    private static List<AbstractOperationServicePlugIn> createPlugIns(List<String> classNames) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>(classNames.size());
        for (String className : classNames) {
            try {
                plugIns.add((AbstractOperationServicePlugIn) Class.forName(className, true,
                        Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        return plugIns;
    }
}
