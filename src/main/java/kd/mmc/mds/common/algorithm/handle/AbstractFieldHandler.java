package kd.mmc.mds.common.algorithm.handle;

import kd.bos.algo.DataSet;

/**
 * Base of the field handlers. Algorithm creates a handler by class name with the public no-arg
 * constructor, then sets the common group, dimension, field id and expression before process.
 */
public abstract class AbstractFieldHandler {
    private String[] commonGroup;
    private String[] dimension;
    private String[] fieldId;
    private String[] expr;

    public abstract DataSet process(DataSet dataSet);

    public abstract String[] getCalcField();

    public abstract String[] getJoinField();

    public boolean isJoinCommon() {
        return true;
    }

    public String[] getCommonGroup() {
        return commonGroup;
    }

    public void setCommonGroup(String[] commonGroup) {
        this.commonGroup = commonGroup;
    }

    public String[] getDimension() {
        return dimension;
    }

    public void setDimension(String[] dimension) {
        this.dimension = dimension;
    }

    public String[] getFieldId() {
        return fieldId;
    }

    public void setFieldId(String[] fieldId) {
        this.fieldId = fieldId;
    }

    public String[] getExpr() {
        return expr;
    }

    public void setExpr(String[] expr) {
        this.expr = expr;
    }
}
