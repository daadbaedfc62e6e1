/*
 * Stand-in of the host platform's API: a record or entry row. Reference fields hold the referenced
 * id; reading one gives the referenced record from the store. A dotted key such as createorg.id
 * walks references. Values are converted to the field's declared type when set.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntryTypes().entrySet()) {
            values.put(entry.getKey(), new DynamicObjectCollection(entry.getValue()));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        Object value = values.get(checked(key));
        String reference = type.getReference(key);
        // This stub looks up a reference field's record in the store by its id on every read, so
        // the result follows the store as it is now; the platform keeps the referenced object
        // itself in the field.
        return reference == null || value == null ? value : MemoryStore.reference(reference, (Long) value);
    }

    public void set(String key, Object value) {
        values.put(checked(key), convert(type.getFieldType(key), value));
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        BigDecimal value = getBigDecimal(key);
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String key) {
        BigDecimal value = getBigDecimal(key);
        return value == null ? 0 : value.intValue();
    }

    public BigDecimal getBigDecimal(String key) {
        String value = getString(key);
        return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim());
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && toBoolean(value.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /** A deep copy, entry rows included; the store hands out and keeps copies. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
            } else {
                copy.values.put(entry.getKey(), value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
        }
        return copy;
    }

    private String checked(String key) {
        if (!type.hasProperty(key)) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no field " + key);
        }
        return key;
    }

    private static Object convert(String fieldType, Object value) {
        if (fieldType == null || value == null || value instanceof DynamicObjectCollection) {
            return value;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String text = value.toString().trim();
        if ("text".equals(fieldType)) {
            return value.toString();
        }
        if (text.isEmpty()) {
            return null;
        }
        switch (fieldType) {
            case "integer":
                return new BigDecimal(text).intValue();
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(text);
            case "boolean":
                return value instanceof Boolean ? value : toBoolean(text);
            case "date":
                return value instanceof Date ? value : parseDate(text);
            default:
                // long, and the id a reference holds: 0 is no reference
                long id = new BigDecimal(text).longValue();
                return id == 0L && !"long".equals(fieldType) ? null : Long.valueOf(id);
        }
    }

    private static boolean toBoolean(String text) {
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (yyyy-MM-dd): " + text, e);
        }
    }
}
