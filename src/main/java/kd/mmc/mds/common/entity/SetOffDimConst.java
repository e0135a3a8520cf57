/*
 * Names the setoff-dimension entity and its fields, including a field-setting entry that pairs
 * requirement field keys and names with pro field keys and names. The base keys such as id and
 * number are inherited from MdsBaseDataConst.
 */
package kd.mmc.mds.common.entity;

public class SetOffDimConst extends MdsBaseDataConst {

  public static final String ENTITY_NAME = "mds_setoffdim";

  // 字段
  public static final String SYS_PRESET = "syspreset";
  public static final String FIELD_SETTING_ENTRY = "fieldsettingentry";
  public static final String FIELD_NAME = "fieldname";
  public static final String REQ_FIELD_KEY = "reqfieldkey";
  public static final String REQ_FIELD_NAME = "reqfieldname";
  public static final String PRO_FIELD_KEY = "profieldkey";
  public static final String PRO_FIELD_NAME = "profieldname";
  public static final String ENABLE_STATUS = "enablestatus";
  public static final String FIXED_DIM = "fixeddim";
}
