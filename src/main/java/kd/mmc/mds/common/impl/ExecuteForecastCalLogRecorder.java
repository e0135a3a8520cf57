/*
 * Records the step log of a forecast calculation run as entries of the run log's "execlogeentry"
 * collection. Each createStepLog builds the current step entry, times it, and saves the whole run
 * log through saveStepLog. saveStepLog also appends the sub-step entries queued by
 * createSubStepLog and clears base data caches for the run's creating organisation. getLogIdx,
 * getLogEntryStatus and updateStepLog read or change the entry from the latest createStepLog, so
 * one must have run first.
 */
package kd.mmc.mds.common.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;

public class ExecuteForecastCalLogRecorder  implements IMDSExecuteLogRecorder {

  private ORM  orm;
  private DynamicObject runLog;
  private DynamicObject entryLogInfo;
  private ArrayList<DynamicObject> subs = new ArrayList<DynamicObject>();

  private static Log logger = LogFactory.getLog(ExecuteForecastCalLogRecorder.class);
  public ExecuteForecastCalLogRecorder(ORM orm,DynamicObject runLog)
  {
    this.orm = orm;
    this.runLog = runLog;
  }
  //更新
  @Override
  public void updateRunLog(String key,Object value)
  {
    runLog.set(key, value);
  }
  //创建步骤日志行
  @Override
  public void createStepLog(int stepIdx, String stepDesc, long currenttime , DynamicObject bill, boolean issuccess)
  {
    long endtime = System.currentTimeMillis();
    // Elapsed seconds from currenttime to now, kept to 12 significant digits; a start 2500 ms ago
    // gives 2.5.
    BigDecimal seconds = BigDecimal.valueOf(endtime - currenttime).divide(BigDecimal.valueOf(1000L),new MathContext(12));
    entryLogInfo = orm.newDynamicObject("mds_forecastcal." + "execlogeentry");
    entryLogInfo.setParent(runLog);

    entryLogInfo.set("seq",String.valueOf(stepIdx));
    entryLogInfo.set("entrystepseq",String.valueOf(stepIdx));
    entryLogInfo.set("entrystepname", stepDesc);
    entryLogInfo.set("entryresult", issuccess ?
        ResManager.loadKDString("成功", "ExecuteForecastCalLogRecorder_0", "mmc-mds-common", new Object[0]) : ResManager.loadKDString("错误", "ExecuteForecastCalLogRecorder_1", "mmc-mds-common", new Object[0]));
    // On a failure or on the first step, the bill's running log text moves into the entry's detail
    // and is cleared on the bill, so the next step's detail starts from empty text.
    if(!issuccess || stepIdx == 1 ){
      entryLogInfo.set("entrydetailmsg", bill.get("runninglog"));
      bill.set("runninglog", null);
    }
    entryLogInfo.set("entryoperatmin",seconds);

    saveStepLog();
  }

  //获取当前日志索引
  @Override
  public int getLogIdx()
  {
    return entryLogInfo.getInt("entrystepseq");
  }

  //提交日志行
  @Override
  public void saveStepLog()
  {
    DynamicObjectCollection collection = this.runLog.getDynamicObjectCollection("execlogeentry");
    if (collection == null)
    {
      collection = new DynamicObjectCollection(entryLogInfo.getDynamicObjectType(), this.runLog);
      this.runLog.set("execlogeentry", collection);
    }
    if (entryLogInfo != null && !collection.contains(entryLogInfo)) {
      collection.add(entryLogInfo);
    }
    if (!this.subs.isEmpty()) {
      for (DynamicObject sub : this.subs) {
        collection.add(sub);
      }
    }
    // The run log is saved in its own new transaction. A failure is logged and rethrown, so the
    // cache clearing and the sub-entry reset below are skipped.
    try (TXHandle h1 = TX.requiresNew()) {
        SaveServiceHelper.save(new DynamicObject[] { this.runLog });
    }
    catch(Exception ex){
        logger.error(ex);
        throw ex;
    }
    BaseDataServiceHelper.clearCache(this.runLog);
    String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
    String key = "mds_forecastcal" + runLog.getString("createorg");
    BaseDataCtrlCacheMrg.clearCache(type, key);

    // Pending sub entries are dropped after a save so the next save does not add them again. The
    // step entry stays current for getLogIdx, getLogEntryStatus and updateStepLog.
    this.subs.clear();
  }

  //更新某个日志行的某个字段
  @Override
  public void updateStepLog(String key,Object value)
  {
    entryLogInfo.set(key,value);
    // Saves the whole run log outside a new transaction, without adding queued sub entries.
    SaveServiceHelper.save(new DynamicObject[] { this.runLog });
  }

  //创建二级明细
  @Override
  public void createSubStepLog(int stepIdx, String stepDesc,int parentStepLevel) {
    DynamicObject logInfo = this.orm.newDynamicObject("mds_forecastcal." + "execlogeentry");
    logInfo.setParent(this.runLog);
    // Sub entries are numbered parent-child: parent 2 and step 3 give "2-3". They stay queued
    // until the next saveStepLog.
    logInfo.set("entrystepseq",String.valueOf(parentStepLevel) + "-" + String.valueOf(stepIdx));
    logInfo.set("entrystepname", stepDesc);
    this.subs.add(logInfo);
  }

  @Override
  public void updateSubStepLog(int stepIdx, String key,Object value) {
    // stepIdx is the zero-based position in the queued list, not the number passed to
    // createSubStepLog, and it covers only entries queued since the last save.
    DynamicObject logInfo = this.subs.get(stepIdx);
    logInfo.set(key,value);
  }

  //获取执行编辑器开始计算时间
  @Override
  public Date getLogStartDate(){
    return this.runLog.getDate("startdate");
  }

  //获取当前步骤的执行状态
  @Override
  public String getLogEntryStatus()
  {
    return this.entryLogInfo.getString("entryresult");
  }

  @Override
  public void initMDSRunLog() {
    // A run log without an id is saved as new. An existing one has all its step entries removed
    // before saving, so a rerun starts with an empty log.
    if (runLog.getString("id") == null) {
      SaveServiceHelper.save(new DynamicObject[] { runLog });
    } else {
      runLog.getDynamicObjectCollection("execlogeentry").clear();
      SaveServiceHelper.save(new DynamicObject[] { runLog });
    }
  }

}
