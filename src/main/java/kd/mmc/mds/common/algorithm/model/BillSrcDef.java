/*
 * Holds a source bill's settings: bill number, a key map, all fields, the maximal dimension set
 * and per-field FieldConfig entries. Fields start null, and the accessors store and return
 * references directly, so the caller shares the collections. Unlike BillDestDef, it keeps no table
 * name.
 */
package kd.mmc.mds.common.algorithm.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据源模型：需要数据源的实体
 * 
 */
public class BillSrcDef {

    private String billNumber;

    private Map<String, String> keyRelFieldName;

    //数据源所有的 字段
    private Set<String> allField;

    //数据源 最多维度
    private Set<String> maxDimension;

    // 所有字段输出元数据
    private List<FieldConfig> fieldConfList;

    public Set<String> getAllField() {
        return allField;
    }

    public void setAllField(Set<String> allField) {
        this.allField = allField;
    }

    public Set<String> getMaxDimension() {
        return maxDimension;
    }

    public void setMaxDimension(Set<String> maxDimension) {
        this.maxDimension = maxDimension;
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

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }
}
