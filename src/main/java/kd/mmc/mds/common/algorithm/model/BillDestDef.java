/*
 * Holds a target bill's settings: bill number, table name, field set, maximal dimension set, a key
 * map and per-field FieldConfig entries. Every field starts null. The getters return the stored
 * collection itself, so a caller that changes a returned set, map or list changes this object as
 * well.
 */
package kd.mmc.mds.common.algorithm.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 需要进行算法的目标实体（可能含有多个分组+维度）
 * 
 */
public class BillDestDef {

    private Map<String, String> keyRelFieldName;

    private String tableName;

    private Set<String> allField;

    private Set<String> maxDimension;

    // 所有字段输出元数据
    private List<FieldConfig> fieldConfList;

    private String billNumber;

    public Set<String> getAllField() {
        return allField;
    }

    public void setAllField(Set<String> allField) {
        this.allField = allField;
    }

    public Map<String, String> getKeyRelFieldName() {
        return keyRelFieldName;
    }

    public void setKeyRelFieldName(Map<String, String> keyRelFieldName) {
        this.keyRelFieldName = keyRelFieldName;
    }

    public List<FieldConfig> getFieldConfList() {
        return fieldConfList;
    }

    public void setFieldConfList(List<FieldConfig> fieldConfList) {
        this.fieldConfList = fieldConfList;
    }

    public Set<String> getMaxDimension() {
        return maxDimension;
    }

    public void setMaxDimension(Set<String> maxDimension) {
        this.maxDimension = maxDimension;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

}
