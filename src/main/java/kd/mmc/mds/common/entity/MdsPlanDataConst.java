/*
 * Gathers the string keys used by the master plan data forms: permission item IDs, operation and
 * toolbar keys, form and entity numbers, property names, scheduling-task field names and plugin
 * class names. There is no logic here, and several keys of different meaning share the same
 * literal value.
 */
package kd.mmc.mds.common.entity;

/** 主计划数据 */
public class MdsPlanDataConst {
  /**
   * These fixed identifier strings are matched as exact literals; build no code on their contents.
   */
  public static final String ITEM_ADMINUPDATE = "1GW3227G5+6G";
  public static final String ITEM_ADMINIMPORT = "1GW3E74=L7KZ";
  public static final String ITEM_INPUTUPDATE = "1GW33NF++SX6";
  public static final String ITEM_INPUTIMPORT = "1GW3GN1RD4RH";
  public static final String ITEM_ADMINEXPORT = "1HGW9TY+HZ1L";
  public static final String ITEM_INPUTEXPORT = "1HGWA6UEYS5/";
  public static final String ADMINUPDATE = "adminupdate";
  public static final String ADMINIMPORT = "adminimport";
  public static final String INPUTUPDATE = "inputupdate";
  public static final String INPUTIMPORT = "inputimport";
  public static final String ADMINEXPORT = "adminexport";
  public static final String INPUTEXPORT = "inputexport";
  public static final String INPUTEXPORTNEW = "inputexportnew";
  public static final String NEW = "new";
  public static final String DEL = "delete";
  public static final String VIEW = "view";
  public static final String SUBMIT = "submit";
  public static final String MODIFY = "modify";
  public static final String EXPORTLIST = "exportlist";
  public static final String IMPORTDATA = "importdata";
  public static final String REFRESH = "refresh";
  public static final String BILLLISTAP = "billlistap";
  public static final String TBLSUBMIT = "tblsubmit";
  public static final String BAR_ADMINUPDATE = "bar_adminupdate";
  public static final String BAR_INPUTUPDATE = "bar_inputupdate";
  public static final String IMPORTPLUGIN = "ImportPlugin";
  public static final String LISTOPERATION = "listoperation";
  public static final String BARCLEARSET = "barclearset";
  public static final String CLEARSET = "clearset";
  public static final String MDS_PLANDATA = "mds_plandata";
  public static final String MDS_MDSPLANDATA = "mds_mdsplandata";
  public static final String MDS_MDSPLANDATAMULTI = "mds_mdsplandatamulti";
  public static final String BOS_IMPORTSTART = "bos_importstart";
  public static final String BOS_DATALOCK = "bos_datalock";
  public static final String MDS_CLEAR_SET = "mds_clear_set"; // 清理记录表单编码
  public static final String BILLFORMID = "BillFormId";
  /**
   * Several of these property keys repeat values found in MdsBaseDataConst and ClearSetLogConst
   * (id, number, name, creator, fcvrnnum) but are declared again here, so renaming one does not
   * change the others.
   */
  public static final String PROP_ID = "id";
  public static final String PROP_FCVRNNUM = "fcvrnnum";
  public static final String PROP_CREATOR = "creator";
  public static final String PROP_NUMBER = "number";
  public static final String PROP_NAME = "name";
  public static final String PROP_BILLSTATUS = "billstatus";
  public static final String PROP_OBJECTID = "objectid";
  public static final String PROP_ENTITYKEY = "entitykey";
  public static final String PROP_OPERATIONKEY = "operationkey";
  public static final String OP = "op";
  public static final String RTIMD = "0"; // 定时
  /**
   * These state codes are ints, unlike the string codes around them, so they must be compared with
   * int fields and never with string values.
   */
  public static final int RUNNING = 1; // 1运行 0结束 2 终止
  public static final int SAVE = 0; // 1运行 0结束 2 终止
  public static final int CANCEL = 2; // 1运行 0结束 2 终止
  public static final String CO_REPEAT = "repeat"; // 是否重复
  public static final String CO_REPEATTYPE = "repeattype"; // 重复类型
  /**
   * CO_NUMBER maps to billno, not to number as PROP_NUMBER does.
   */
  public static final String CO_NUMBER = "billno"; // 单据编号
  public static final String CO_LOSEDATE = "losedate"; // 失效时间
  public static final String CO_PREDTIME = "predtime"; // 开始时间
  /**
   * RMONTH and RTDELAY both hold "1", and RWEEK holds the same "0" as RTIMD. These values only
   * have meaning together with the field they are read from: cycle type or running type.
   */
  public static final String RMONTH = "1"; // 月循环
  public static final String RTDELAY = "1"; // 延迟
  public static final String RWEEK = "0"; // 周循环
  public static final String CO_CYCLETYPED = "cycletyped"; // 循环类型
  public static final String CO_DAYSOFMON = "daysofmon"; // 每月几号
  public static final String CO_DAYSOFWEEK = "daysofweek"; // 每周星期几
  public static final String CO_RUNNINGTYPE = "runningtype"; // 定时(0)
  /**
   * These class names are held as strings, so moving or renaming the plugin classes is not caught
   * at compile time; the literals must then be changed by hand.
   */
  public static final String MDSPLANDATAMULTI_IMPORTPLUGIN =
      "kd.mmc.mds.opplugin.FCPlanDataColumnentryMDSMultiImportPlugin"; // 管理员和供应商录入供应计划_多条目插件
  public static final String MDSPLANDATA_CLEARSETTASK =
      "kd.mmc.mds.formplugin.basedata.task.ClearMdsPlanDataTask"; // 管理员和供应商录入供应_清理记表单插件
}
