// Stands in for the platform: a filter grid control.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private String entityNumber;
    private List<Map<String, Object>> filterColumns;
    private FilterCondition value;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public FilterCondition getValue() {
        return value;
    }

    public void SetValue(FilterCondition value) {
        this.value = value;
    }
}
