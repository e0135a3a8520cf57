/*
 * Holds the keys used by the master plan data report: snapshot version fields, version number,
 * material plan, input person, a colour property, the material entity and list, plus a DBRoute
 * named pur.
 */
package kd.mmc.mds.common.entity;

import kd.bos.db.DBRoute;

/** 主计划数据 */
public class MdsPlanDataRptConst {

  public static final String FASTPHOTOVERSION = "fastphotoversion";
  /**
   * The constant named STARTDATE holds a literal ending in starttime, so match fields on the
   * value, not on the constant's name.
   */
  public static final String FASTPHOTOVERSION_STARTDATE = "fastphotoversion_starttime";
  public static final String FASTPHOTOVERSION_ENDTIME = "fastphotoversion_endtime";
  public static final String FCVRNNUM = "fcvrnnum";
  public static final String MATERIALPLAN = "materialplan";
  public static final String INPUTPERSON = "inputperson";
  public static final DBRoute pur = new DBRoute("pur");
  public static final String PROP_MASTERID = "masterid";
  public static final String PROP_ID = "id";
  public static final String PROP_COLOR = "hihn_color";
  public static final String BD_MATERIAL = "bd_material";
  public static final String REPORTLISTAP = "reportlistap";
}
