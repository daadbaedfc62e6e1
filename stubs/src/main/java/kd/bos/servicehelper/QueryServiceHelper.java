/*
 * Stand-in of the host platform's API: queries that give flat rows of the named fields, references
 * as their ids.
 */
package kd.bos.servicehelper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(
                new DynamicObjectType(entityNumber, null, Collections.<String, DynamicObjectType>emptyMap()));
        // This gives one row for each record, even when entry fields are selected. A host query
        // that selects entry fields gives one row for each entry row.
        for (DynamicObject record : MemoryStore.find(entityNumber, filters)) {
            DynamicObject row = rows.addNew();
            for (String field : selectFields.split(",")) {
                if (!field.trim().isEmpty()) {
                    Object value = record.get(field.trim());
                    row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        return rows;
    }
}
