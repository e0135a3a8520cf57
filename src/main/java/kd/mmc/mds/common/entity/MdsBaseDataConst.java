/*
 * Collects the property keys that master-data entities share, such as id, number, name, org,
 * status and the creator and modifier stamps. SetOffDimConst and SetoffFieldSetConst extend it, so
 * their callers can reach these keys along with their own.
 */
package kd.mmc.mds.common.entity;

/**
 * 主数据基本属性
 *
 */
public class MdsBaseDataConst {

  public static final String ID = "id";
  public static final String NUMBER = "number";
  public static final String NAME = "name";
  public static final String CREATE_ORG = "createorg";
  public static final String CTRL_STRATEGY = "ctrlstrategy";

  public static final String ORG = "org";
  public static final String MASTER_ID = "masterid";
  public static final String STATUS = "status";
  public static final String ENABLE = "enable";
  public static final String CREATOR = "creator";
  public static final String CREATE_TIME = "createtime";
  public static final String MODIFIER = "modifier";
  public static final String MODIFY_TIME = "modifytime";
}
