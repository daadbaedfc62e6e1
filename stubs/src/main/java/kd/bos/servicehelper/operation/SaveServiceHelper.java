/*
 * Stand-in of the host platform's API: writes records to the in-memory store, running no
 * operation.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return MemoryStore.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        MemoryStore.save(dataEntities);
    }
}
