/*
 * Carries the shared state of one general-backup calculation from handler to handler: the
 * definition, log id, org id, the general log record and the DataSets produced along the way.
 * TargetMaterialDetailHandler reads the definition, log id, org id and general log, writes its
 * detail rows here, and saves timings back to the general log. A step that reads a DataSet set by
 * an earlier step depends on that step having run first.
 */
package kd.mmc.mds.common.probability.model;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

public class GeneralBackupContext {

    private GeneralBackupDef def;
    private long logId;
    /**
     * Holds nothing until setErrMsg is called, so readers get null when no message has been
     * stored.
     */
    private String errMsg;
    private long orgId;
    //目标件
    private DataSet targetMaterialDetailDataSet;
    //目标件时间解析
    private DataSet targetMaterialTimeDataSet;
    //目标件机型解析
    private DataSet targetMaterialEqDataSet;

    /**
     * Held as a single record that handlers update and save themselves, so each one sees the
     * changes earlier handlers made.
     */
    private DynamicObject generalLog;

    public DynamicObject getGeneralLog() {
        return generalLog;
    }

    public void setGeneralLog(DynamicObject generalLog) {
        this.generalLog = generalLog;
    }

    public DataSet getTargetMaterialTimeDataSet() {
        return targetMaterialTimeDataSet;
    }

    public void setTargetMaterialTimeDataSet(DataSet targetMaterialTimeDataSet) {
        this.targetMaterialTimeDataSet = targetMaterialTimeDataSet;
    }

    public DataSet getTargetMaterialEqDataSet() {
        return targetMaterialEqDataSet;
    }

    public void setTargetMaterialEqDataSet(DataSet targetMaterialEqDataSet) {
        this.targetMaterialEqDataSet = targetMaterialEqDataSet;
    }

    public DataSet getTargetMaterialDetailDataSet() {
        return targetMaterialDetailDataSet;
    }

    public void setTargetMaterialDetailDataSet(DataSet targetMaterialDetailDataSet) {
        this.targetMaterialDetailDataSet = targetMaterialDetailDataSet;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public GeneralBackupDef getDef() {
        return def;
    }

    public void setDef(GeneralBackupDef def) {
        this.def = def;
    }

    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
