/*
 * Stand-in of the host platform's API: a filter on one field, compared as a database would:
 * references by id, numbers by value, booleans as "1"/"0". Operators =, !=, in and like (with %).
 * A field entry.field matches a record when any of its entry rows matches.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    /** Whether the record passes this filter or one of those joined by or. */
    public boolean test(DynamicObject record) {
        for (Object fieldValue : values(record, property)) {
            if (compare(norm(fieldValue))) {
                return true;
            }
        }
        for (QFilter other : ors) {
            if (other.test(record)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(String field) {
        if (field == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return field.equals(norm(value));
            case "!=":
                return !field.equals(norm(value));
            case "in":
                Collection<?> candidates = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
                for (Object candidate : candidates) {
                    if (field.equals(norm(candidate))) {
                        return true;
                    }
                }
                return false;
            case "like":
                // Only % acts as a wildcard here, so an underscore matches itself. The host's like
                // goes to SQL LIKE, where _ stands for any one character.
                String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q");
                return Pattern.matches(regex, field);
            default:
                // Operators such as >, <, >=, <= or not in throw here, while the host's filter
                // accepts them.
                throw new IllegalArgumentException("operator not supported by the stand-in: " + cp);
        }
    }

    private static List<Object> values(DynamicObject record, String path) {
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object head = record.get(path.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                List<Object> values = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) head) {
                    values.addAll(values(row, path.substring(dot + 1)));
                }
                return values;
            }
        }
        return Collections.singletonList(record.get(path));
    }

    private static String norm(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }
}
