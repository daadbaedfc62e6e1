/*
 * Stand-in of the host platform's API: the type of a record or of an entry row, as the entity
 * metadata files declare it. A field's type is text, integer, long, decimal, boolean, date or the
 * number of the referenced entity. A type made without fields (a query row) takes any field.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private static final Set<String> VALUE_TYPES =
            new HashSet<>(Arrays.asList("text", "integer", "long", "decimal", "boolean", "date"));

    private final String name;
    private final Map<String, String> fields;
    private final Map<String, DynamicObjectType> entries;

    public DynamicObjectType(String name, Map<String, String> fields, Map<String, DynamicObjectType> entries) {
        this.name = name;
        this.fields = fields;
        this.entries = entries == null ? Collections.<String, DynamicObjectType>emptyMap() : entries;
    }

    public String getName() {
        return name;
    }

    public List<IDataEntityProperty> getProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        properties.add(() -> "id");
        if (fields != null) {
            for (String field : fields.keySet()) {
                properties.add(() -> field);
            }
        }
        for (String entry : entries.keySet()) {
            properties.add(() -> entry);
        }
        return properties;
    }

    /** Whether the type takes the key: "id", a declared field or entry, or any key on a query row. */
    public boolean hasProperty(String key) {
        return fields == null || "id".equals(key) || fields.containsKey(key) || entries.containsKey(key);
    }

    /** The declared field type, "long" for id, null for an entry or a query row's field. */
    public String getFieldType(String key) {
        return "id".equals(key) ? "long" : fields == null ? null : fields.get(key);
    }

    /** The entity number a reference field points at, else null. */
    public String getReference(String key) {
        String type = getFieldType(key);
        return type == null || VALUE_TYPES.contains(type) ? null : type;
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entries;
    }
}
