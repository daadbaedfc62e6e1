/*
 * Stand-in of the host platform's API: loads and creates records on the in-memory store. Field
 * selections are not followed: whole records come back.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters) {
        return MemoryStore.find(entityNumber, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityNumber, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = MemoryStore.find(entityNumber, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemoryStore.get(type.getName(), pk);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject record = MemoryStore.get(type.getName(), pk);
            if (record != null) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }
}
