/*
 * Stand-in of the host platform's API: one filter row: a field, a compare type and its values.
 */
package kd.bos.entity.filter;

import java.util.List;

public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private List<FilterValue> value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
