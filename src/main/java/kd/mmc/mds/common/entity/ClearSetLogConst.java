/*
 * Holds constant keys for the master plan data clean-up and delay-sync log forms, the scheduler
 * task form and their properties, plus a database route named pur. There is no behaviour here,
 * only static final values.
 */
package kd.mmc.mds.common.entity;

import kd.bos.db.DBRoute;

public class ClearSetLogConst {

  /**
   * MdsPlanDataRptConst declares another DBRoute with the same name, pur, as a separate object.
   */
  public static final DBRoute pur = new DBRoute("pur");

  public static final String MDS_CLEARSETLOG = "mds_clearsetlog"; // 主计划数据清理任务表单
  public static final String MDS_SYNCPLANLOG = "mds_syncplanlog"; // 数据延期同步日志
  public static final String SCH_TASKDEFINE = "sch_taskdefine"; // 调度定时任务表单;
  public static final String CLEARMDSPLANDATATASK = "ClearMdsPlanDataTask"; // 主计划数据清理动态表单插件

  public static final String PROP_NUMBER = "number"; // 编号
  public static final String PROP_NAME = "name"; // 名称
  public static final String PROP_ENABLE = "enable"; // 状态
  public static final String PROP_STATUS = "status"; // 数据状态

  /**
   * PROP_CREATOR, PROP_STARTDATE, PROP_ENDDATE and PROP_SUMMIN are plain property keys, used as
   * exact literals.
   */
  public static final String PROP_CREATOR = "creator";
  public static final String PROP_SYNCRESULT = "syncresult"; // 同步结果
  public static final String PROP_STARTDATE = "startdate";
  public static final String PROP_ENDDATE = "enddate";
  public static final String PROP_SUMMIN = "summin";

  public static final String PROP_ERRORINFO = "errorinfo"; // 生成失败原因

  public static final String PROP_PREDTIME = "predtime";
  public static final String PROP_RUNNINGTYPE = "runningtype";
  public static final String PROP_REPEAT = "repeat";

  public static final String ENTRYENTITY = "entryentity";

  public static final String PROP_FCVRNNUM = "fcvrnnum";
}
