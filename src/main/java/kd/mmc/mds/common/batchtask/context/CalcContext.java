/*
 * Serializable message body that carries one child subtask between nodes: calculation name and id,
 * the child's id, the business class to instantiate, its parameters and a message builder. The
 * same object is sent out as work and sent back as the completion report.
 */
package kd.mmc.mds.common.batchtask.context;

import java.io.Serializable;
import java.util.Map;

public class CalcContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private String calcName;
    private String calcId;
    private Long childId; 
    private String bizClazzName;
    /**
     * Raw map passed unchanged to BatchTaskEvent.execute; it is set to null before the context is
     * published back as a completion.
     */
    private Map params;

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    /**
     * Starts as an empty builder, so getMsg returns non-null unless setMsg is given null.
     */
    private StringBuilder msg = new StringBuilder();

    public Long getChildId() {
        return childId;
    }

    public void setChildId(Long childId) {
        this.childId = childId;
    }

    public StringBuilder getMsg() {
        return msg;
    }

    public void setMsg(StringBuilder msg) {
        this.msg = msg;
    }

    public String getCalcName() {
        return calcName;
    }

    public void setCalcName(String calcName) {
        this.calcName = calcName;
    }

    public String getCalcId() {
        return calcId;
    }

    public void setCalcId(String calcId) {
        this.calcId = calcId;
    }

    public String getBizClazzName() {
        return bizClazzName;
    }

    public void setBizClazzName(String bizClazzName) {
        this.bizClazzName = bizClazzName;
    }

}
