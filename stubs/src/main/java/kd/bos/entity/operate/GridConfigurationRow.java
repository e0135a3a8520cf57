// Stands in for the platform: one column setting of a grid (field key and freeze).
package kd.bos.entity.operate;

public class GridConfigurationRow {
    private String fieldKey;
    private boolean freeze;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
