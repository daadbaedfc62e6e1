/*
 * Plays the host for the tests: an empty store with org 1 and user 100 in the request context,
 * records made and stored through the host's data services, and operations run through
 * OperationServiceHelper.executeOperate as the platform runs them.
 */
package kd.mmc.mps.opplugin.orderpool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

final class TestHost {

    private TestHost() {
    }

    static void reset() {
        MemoryStore.reset();
        RequestContext.get().setOrgId(1L);
        RequestContext.get().setCurrUserId(100L);
    }

    /** A new, unsaved record with the given field/value pairs. */
    static DynamicObject bill(String entity, Object... fieldsAndValues) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), fieldsAndValues);
    }

    /** Adds an entry row with the given field/value pairs. */
    static DynamicObject row(DynamicObject bill, String entry, Object... fieldsAndValues) {
        return fill(bill.getDynamicObjectCollection(entry).addNew(), fieldsAndValues);
    }

    /** Stores the record as it is, running no operation. */
    static DynamicObject stored(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    static DynamicObject stored(String entity, Object... fieldsAndValues) {
        return stored(bill(entity, fieldsAndValues));
    }

    static OperationResult run(String op, DynamicObject... records) {
        return OperationServiceHelper.executeOperate(op, records[0].getDynamicObjectType().getName(), records,
                OperateOption.create());
    }

    /** The record as now stored. */
    static DynamicObject reload(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDynamicObjectType());
    }

    static DynamicObject[] all(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "*", filters);
    }

    static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static DynamicObject fill(DynamicObject record, Object... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            record.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return record;
    }
}
