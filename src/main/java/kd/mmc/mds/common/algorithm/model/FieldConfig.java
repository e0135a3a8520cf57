/*
 * Describes one configured field: its id, a dimension array, a calculate string and a
 * custom-handler flag. The flag defaults to false and the other fields stay null until set.
 */
package kd.mmc.mds.common.algorithm.model;

/**
 * 字段属性，作用于 目标+来源配置
 * 
 */
public class FieldConfig {

    private String[] dimension;

    private String fieldId;

    public String[] getDimension() {
        return dimension;
    }

    public void setDimension(String[] dimension) {
        this.dimension = dimension;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public boolean isCustomFieldHandler() {
        return customFieldHandler;
    }

    public void setCustomFieldHandler(boolean customFieldHandler) {
        this.customFieldHandler = customFieldHandler;
    }

    public String getCalculate() {
        return calculate;
    }

    public void setCalculate(String calculate) {
        this.calculate = calculate;
    }

    private boolean customFieldHandler;

    private String calculate;

}
