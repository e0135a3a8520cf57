/*
 * Holds the string keys for the forecast settings model: entity and field identifiers, option keys
 * and an event key, with no behaviour.
 */
package kd.mmc.mds.common.util;

/*
 * 预测设置model的通用参数类
 */
public class FcMdsDataCommonUtil {
	
	//实体编码
	public static final String KEY_MATERIALSEL="materialsel";
	public static final String KEY_DIPLDIM="dipldim";
	/**
	 * The value is detailentity, which differs from the constant's name.
	 */
	public static final String KEY_DETAILENTRY="detailentity";
	public static final String KEY_INPUTENTRY="inputentry";
	//物料参数编码
	public static final String KEY_MATERIAL="material";
	public static final String KEY_PLANDATE="plandate";
	public static final String KEY_FINISHDATE="finishdate";
	/**
	 * Keys are matched as written, so the stored string decides the field: this one is cycletypee,
	 * and KEY_PRODORG is prodorgg.
	 */
	public static final String KEY_CYCLETYPE ="cycletypee";
	public static final String KEY_CYCLES = "cycles";
	public static final String KEY_PRODORG = "prodorgg";
	public static final String KEY_INVALDATE = "invaldate";
	public static final String KEY_REPEAT = "repeat";
	public static final String KEY_MATERIALID = "materialid";
	public static final String KEY_FCVRNNUM = "fcvrnnum";
	public static final String KEY_DATENODE = "datenode";
	public static final String KEY_FCQTY = "fcqty";
	public static final String KEY_QTYSRC = "qtysrc";
	public static final String KEY_BILLSTATUS= "billstatus";
	/**
	 * This value is camelCase, as are the tab, times and workDates keys, unlike the lower-case
	 * field keys.
	 */
	public static final String KEY_SHOWMODE= "showMode";
	public static final String KEY_FIRSTTAB = "firstTab";
	public static final String KEY_SECONDTAB = "secondTab";
	public static final String KEY_TIMES = "times";
	public static final String KEY_WORKDATES = "workDates";
	public static final String KEY_MANUAL="manual";
	//状态%是否允许参与预测选项参数
	public static final String KEY_ENABLE = "enable";
	public static final String KEY_STATUS="status";
	public static final String KEY_ISFAULT="isfault";
	public static final String KEY_SUPORG="suporg";
	public static final String KEY_ADDLINES="addlines";
	public static final String KEY_CYTYPES="cytypes";
	public static final String KEY_PRECISION="precision";
	//事件操作
	public static final String KEY_DEAL="deal";
}
