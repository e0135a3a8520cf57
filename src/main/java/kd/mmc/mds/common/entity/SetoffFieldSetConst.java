/*
 * Names the setoff field-setting entity and its entry fields (target field key and name, source
 * type, source field key and name). It also keeps a fixed set of field keys, filled once when the
 * class loads. The shared base keys are inherited from MdsBaseDataConst.
 */
package kd.mmc.mds.common.entity;

import java.util.HashSet;
import java.util.Set;

public class SetoffFieldSetConst extends MdsBaseDataConst {

  public static final String ENTITY_NAME = "mds_setofffieldset";

  // 字段
  public static final String EFFECT = "effect";
  public static final String ENTRY_ENTITY = "entryentity";
  public static final String TARGET_FIELD_KEY = "targetfieldkey";
  public static final String TARGET_FIELD_NAME = "targetfieldname";
  public static final String SOURCE_TYPE = "sourcetype";
  public static final String SRC_FIELD_KEY = "srcfieldkey";
  public static final String SRC_FIELD_NAME = "srcfieldname";

  /**
   * Membership checks are exact and case-sensitive, and a HashSet has no fixed order, so no code
   * may rely on iteration order. Adding or removing a key here changes the result for every caller
   * that checks this set.
   */
  public static final Set<String> FIXED_FIELDS = new HashSet<String>();

  static {
    FIXED_FIELDS.add("billno");
    FIXED_FIELDS.add("billstatus");
    FIXED_FIELDS.add("creator");
    FIXED_FIELDS.add("modifier");
    FIXED_FIELDS.add("auditor");
    FIXED_FIELDS.add("auditdate");
    FIXED_FIELDS.add("modifytime");
    FIXED_FIELDS.add("createtime");
    FIXED_FIELDS.add("org");
    FIXED_FIELDS.add("sno");
    FIXED_FIELDS.add("billid");
    FIXED_FIELDS.add("billentryid");
    FIXED_FIELDS.add("materialid");
    FIXED_FIELDS.add("okdate");
    FIXED_FIELDS.add("finishdate");
    FIXED_FIELDS.add("fordate");
    FIXED_FIELDS.add("setoffdate");
    FIXED_FIELDS.add("qty");
    FIXED_FIELDS.add("setoffqty");
    FIXED_FIELDS.add("setoffverid");
    FIXED_FIELDS.add("unitid");
    FIXED_FIELDS.add("rowno");
    FIXED_FIELDS.add("forecastqty");
    FIXED_FIELDS.add("remainqty");
    FIXED_FIELDS.add("epddate");
    FIXED_FIELDS.add("saleorg");
    FIXED_FIELDS.add("rpddate");
    FIXED_FIELDS.add("outstockqty");
    FIXED_FIELDS.add("orderremainqty");
    FIXED_FIELDS.add("billtype");
    FIXED_FIELDS.add("sendgoodsdate");
    FIXED_FIELDS.add("toolid");
    FIXED_FIELDS.add("setid");
    FIXED_FIELDS.add("orderstatus");
    FIXED_FIELDS.add("planid");
    FIXED_FIELDS.add("planentryid");
    FIXED_FIELDS.add("kqdate");
    FIXED_FIELDS.add("execqty");
    FIXED_FIELDS.add("manufactureid");
    FIXED_FIELDS.add("srcmaterialid");
    FIXED_FIELDS.add("hwremainqty");
    FIXED_FIELDS.add("salremainqty");
    FIXED_FIELDS.add("isqtysetoff");
    FIXED_FIELDS.add("setofflogid");
    FIXED_FIELDS.add("trackid");
    FIXED_FIELDS.add("configid");
    FIXED_FIELDS.add("project");
    FIXED_FIELDS.add("planscope");
    FIXED_FIELDS.add("auxproperty");
    FIXED_FIELDS.add("proconfigid");
    FIXED_FIELDS.add("proproject");
    FIXED_FIELDS.add("proplanscope");
    FIXED_FIELDS.add("proauxproperty");
    FIXED_FIELDS.add("demandoffset");
    FIXED_FIELDS.add("reqmanufactureid");
  }
}
