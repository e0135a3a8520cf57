/*
 * Defines the shared string keys plus the query and export column definitions for three data sets:
 * samples, records and results. A static initializer runs once when the class loads. It joins
 * fixed field lists into comma-separated select strings (sampleFields, recordFields, resultFields)
 * and sort strings (sampleOrder, recordOrder, resultOrder). Each of the three getters builds a new
 * list of ExportField descriptors on every call. A descriptor pairs a field key with a localized
 * caption, a type code and a format. The export keys mostly match entries of the matching select
 * string, so a row read with that string carries most of the columns its export list names.
 */
package kd.mmc.mds.common.probability.constant;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mds.common.export.model.ExportField;

/**
 * Has only static members, so callers use it without creating an instance.
 */
public class ProbabilityConst {
	/**
	 * These three values are dotted paths ending in .id, unlike the plain key strings that follow
	 * them.
	 */
	public static final String PROBABILITY_SCHEME_ID="probabilitycaldef.id";
	public static final String PROBABILITY_LOG_ID="probabilitylog.id";
	public static final String PROBABILITY_CURORG_ID="curorg.id";
	public static final String CLEAR_PROBABILITY = "clearProbability";
	public static final String PROBABILITY_CAL_DEF = "ProbabilityCalDef";
	
	public static final String PROBABILITY_EXPORT_URL_KEY = "probability_export_url_key";
	public static final String PROBABILITY_CACHE_REGION = "probability_cache_region";
	/**
	 * These six strings are not final. The static initializer sets them once at class load, and
	 * any later assignment replaces the value for every reader.
	 */
	public static String sampleFields;
	public static String recordFields;
	public static String resultFields;
	public static String sampleOrder;
	public static String recordOrder;
	public static String resultOrder;
	
	public static List<ExportField> sampleExportFields;
	public static List<ExportField> recordExportFields;
	public static List<ExportField> resultExportFields;
	
	static {
		// Each block builds a list in query order and collapses it with String.join(","), which
		// puts no spaces between entries. The sample list holds 23 entries, and its first two
		// become "case when use='1' then 'Y' else 'N' end as use,logid.number".
		List<String> sampleFieldsList = new LinkedList<>();
		// The CASE turns the stored flag into text. A value of '1' gives 'Y', and any other value,
		// including null (where the comparison is not true), falls to ELSE and gives 'N'. The
		// alias keeps the column name use, which the export key "use" refers to.
		sampleFieldsList.add("case when use='1' then 'Y' else 'N' end as use");
		sampleFieldsList.add("logid.number");
		sampleFieldsList.add("customer.name");
		sampleFieldsList.add("actype.number");
		sampleFieldsList.add("actype.modelone");
		sampleFieldsList.add("actype.modelmpdone");
		sampleFieldsList.add("actype.modeltwo");
		sampleFieldsList.add("actype.modeltrd");
		sampleFieldsList.add("checktype.name");
		sampleFieldsList.add("checktypedesc");
		sampleFieldsList.add("acreg.name");
		sampleFieldsList.add("project.number");
		// Dotted entries read a property through a reference. project.prjstate.name below chains
		// two references before reaching name.
		sampleFieldsList.add("project.createtime");
		sampleFieldsList.add("actualintime");
		sampleFieldsList.add("actualleavetime");
		sampleFieldsList.add("project.prjstate.name");
		sampleFieldsList.add("analysisdim");
		sampleFieldsList.add("backupproject.number");
		sampleFieldsList.add("billno");
		sampleFieldsList.add("cabinconfig.number");
		sampleFieldsList.add("cabinconfig.name");
		sampleFieldsList.add("polarisstatus.number");
		sampleFieldsList.add("polarisstatus.name");
		// After this join, sampleFields is the single comma-separated select list for sample rows.
		sampleFields = String.join(",", sampleFieldsList);
		
		// The record list repeats the sample list's first twelve entries and adds material, unit,
		// quantity and document columns, for 34 entries in all.
		List<String> recordFieldsList = new LinkedList<>();
		recordFieldsList.add("case when use='1' then 'Y' else 'N' end as use");
		recordFieldsList.add("logid.number");
		recordFieldsList.add("customer.name");
		recordFieldsList.add("actype.number");
		recordFieldsList.add("actype.modelone");
		recordFieldsList.add("actype.modelmpdone");
		recordFieldsList.add("actype.modeltwo");
		recordFieldsList.add("actype.modeltrd");
		recordFieldsList.add("checktype.name");
		recordFieldsList.add("checktypedesc");
		recordFieldsList.add("acreg.name");
		recordFieldsList.add("project.number");
		recordFieldsList.add("cardtype.number");
		recordFieldsList.add("materialtype.name");
		recordFieldsList.add("material.number");
		recordFieldsList.add("material.name");
		recordFieldsList.add("unit.name");
		// unit.precision is selected alongside unit.name. The record export list names this same
		// text as the format of its quantity columns.
		recordFieldsList.add("unit.precision");
		recordFieldsList.add("qty");
		recordFieldsList.add("beforematerial.number");
		recordFieldsList.add("beforematerial.name");
		recordFieldsList.add("beforeunit.name");
		recordFieldsList.add("beforeunit.precision");
		// This is the same Y/N CASE pattern as use, applied to the materialchange flag and aliased
		// back to materialchange.
		recordFieldsList.add("case when materialchange='1' then 'Y' else 'N' end as materialchange");
		recordFieldsList.add("usedate");
		recordFieldsList.add("analysisdim");
		recordFieldsList.add("backupproject.number");
		recordFieldsList.add("planno");
		recordFieldsList.add("biztype.name");
		recordFieldsList.add("billno");
		recordFieldsList.add("billqty");
		recordFieldsList.add("atachapterno.number");
		recordFieldsList.add("createtime");
		recordFieldsList.add("card.number");
		// recordFields is now the 34-entry select string.
		recordFields = String.join(",", recordFieldsList);
		
		// The result list has no CASE expressions and no use column. It selects id directly, for
		// 28 entries.
		List<String> resultFieldsList = new LinkedList<>();
		resultFieldsList.add("logid.number");
		resultFieldsList.add("id");
		resultFieldsList.add("materialtype.name");
		resultFieldsList.add("material.number");
		resultFieldsList.add("material.name");
		resultFieldsList.add("unit.name");
		resultFieldsList.add("unit.precision");
		resultFieldsList.add("usemonthcount");
		resultFieldsList.add("level");
		resultFieldsList.add("avgqty");
		resultFieldsList.add("maxqty");
		resultFieldsList.add("minqty");
		resultFieldsList.add("useprobability");
		resultFieldsList.add("suggestqty");
		resultFieldsList.add("avgdelivery");
		resultFieldsList.add("lastdelivery");
		resultFieldsList.add("lastamount");
		resultFieldsList.add("suggestamount");
		resultFieldsList.add("createtime");
		resultFieldsList.add("creator.name");
		resultFieldsList.add("analysisdim");
		resultFieldsList.add("countdim");
		resultFieldsList.add("backupproject.number");
		resultFieldsList.add("card.number");
		resultFieldsList.add("material.modelnum");
		resultFieldsList.add("lifecontrol");
		resultFieldsList.add("conmtypename");
		resultFieldsList.add("supplyresp");
		// resultFields is now the 28-entry select string.
		resultFields = String.join(",", resultFieldsList);
		
		// Sort keys name the reference fields themselves (logid, customer) rather than the .number
		// or .name sub-properties used in the select lists.
		List<String> sampleOrderList = new LinkedList<>();
		// "use desc" sorts on use in descending order. The other keys give no direction, so SQL's
		// default ascending order applies to them. The joined result is "use
		// desc,logid,customer,actype,checktype,acreg,project".
		sampleOrderList.add("use desc");
		sampleOrderList.add("logid");
		sampleOrderList.add("customer");
		sampleOrderList.add("actype");
		sampleOrderList.add("checktype");
		sampleOrderList.add("acreg");
		sampleOrderList.add("project");
		sampleOrder = String.join(",",sampleOrderList);
		
		
		// The record sort starts with the same seven keys as the sample sort and then adds
		// material, unit and quantity keys, for sixteen keys in all.
		List<String> recordOrderList = new LinkedList<>();
		recordOrderList.add("use desc");
		recordOrderList.add("logid");
		recordOrderList.add("customer");
		recordOrderList.add("actype");
		recordOrderList.add("checktype");
		recordOrderList.add("acreg");
		recordOrderList.add("project");
		recordOrderList.add("cardtype");
		recordOrderList.add("materialtype");
		recordOrderList.add("material");
		recordOrderList.add("unit");
		recordOrderList.add("beforematerial");
		recordOrderList.add("beforeunit");
		recordOrderList.add("materialchange");
		recordOrderList.add("unitchange");
		recordOrderList.add("qty");
		recordOrder = String.join(",",recordOrderList);
		
		// The result sort has no "use desc" key because the result select string has no use
		// column. It joins to "logid,customer,actype,checktype,materialtype,material,unit".
		List<String> resultOrderList = new LinkedList<>();
		resultOrderList.add("logid");
		resultOrderList.add("customer");
		resultOrderList.add("actype");
		resultOrderList.add("checktype");
		resultOrderList.add("materialtype");
		resultOrderList.add("material");
		resultOrderList.add("unit");
		resultOrder = String.join(",",resultOrderList);
	}
	
	/**
	 * Builds and returns a new list on every call, so each caller gets its own list. The local
	 * variable has the same name as the static field, so only the local is filled and the field is
	 * not touched.
	 */
	public static List<ExportField> getSampleExportFields() {
		// 16 is only the initial capacity. The list ends with 23 entries and grows as they are
		// added.
		List<ExportField> sampleExportFields = new ArrayList<>(16);
		// The arguments are the field key, a caption looked up by resource key in the
		// mmc-mds-common group with the Chinese text as its default, a type code and a format.
		// Code "1" is always paired with an empty format.
		sampleExportFields.add(new ExportField("use",ResManager.loadKDString("是否选择", "ExportField_0", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("logid.number",ResManager.loadKDString("计算号", "ExportField_1", "mmc-mds-common"),"1",""));
		// Entries come in a different sequence from sampleFields. Here analysisdim and
		// backupproject.number follow logid.number, so the order of this list does not follow the
		// select string.
		sampleExportFields.add(new ExportField("analysisdim",ResManager.loadKDString("分析维度", "ExportField_43", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("backupproject.number",ResManager.loadKDString("备货项目", "ExportField_44", "mmc-mds-common"),"1",""));
		// billno takes its caption from resource key ExportField_45. getRecordExportFields uses
		// that same key for planno.
		sampleExportFields.add(new ExportField("billno",ResManager.loadKDString("计划号", "ExportField_45", "mmc-mds-common"),"1",""));
		
		sampleExportFields.add(new ExportField("customer.name",ResManager.loadKDString("客户", "ExportField_2", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("actype.number",ResManager.loadKDString("检修设备类型", "ExportField_3_1", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("actype.modelone",ResManager.loadKDString("型号L1", "ExportField_39", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("actype.modelmpdone",ResManager.loadKDString("型号L1-MPD", "ExportField_40", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("actype.modeltwo",ResManager.loadKDString("型号L2", "ExportField_41", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("actype.modeltrd",ResManager.loadKDString("型号L3", "ExportField_42", "mmc-mds-common"),"1",""));
		
		sampleExportFields.add(new ExportField("checktype.name",ResManager.loadKDString("检修级别", "ExportField_4_1", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("checktypedesc",ResManager.loadKDString("检修级别名称", "ExportField_5_1", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("acreg.name",ResManager.loadKDString("检修设备", "ExportField_6", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("project.number",ResManager.loadKDString("项目号", "ExportField_7", "mmc-mds-common"),"1",""));
		// Code "2" comes with a date-time pattern. In that pattern HH is the 24-hour clock and mm
		// is minutes, while MM is the month.
		sampleExportFields.add(new ExportField("project.createtime",ResManager.loadKDString("项目创建时间", "ExportField_8", "mmc-mds-common"),"2","yyyy-MM-dd HH:mm:ss"));
		sampleExportFields.add(new ExportField("actualintime",ResManager.loadKDString("进场时间", "ExportField_9", "mmc-mds-common"),"2","yyyy-MM-dd HH:mm:ss"));
		sampleExportFields.add(new ExportField("actualleavetime",ResManager.loadKDString("离场时间", "ExportField_10", "mmc-mds-common"),"2","yyyy-MM-dd HH:mm:ss"));
		sampleExportFields.add(new ExportField("project.prjstate.name",ResManager.loadKDString("项目状态", "ExportField_11", "mmc-mds-common"),"1",""));
		// The four cabin-configuration and status columns come last here, as they do at the end of
		// sampleFields.
		sampleExportFields.add(new ExportField("cabinconfig.number",ResManager.loadKDString("客舱构型编码", "ExportField_46", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("cabinconfig.name",ResManager.loadKDString("客舱构型名称", "ExportField_47", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("polarisstatus.number",ResManager.loadKDString("客舱改装状态编码", "ExportField_48", "mmc-mds-common"),"1",""));
		sampleExportFields.add(new ExportField("polarisstatus.name",ResManager.loadKDString("客舱改装状态名称", "ExportField_49", "mmc-mds-common"),"1",""));
		return sampleExportFields;
	}
	
	/**
	 * Returns 31 entries. It leaves out three selected columns: cardtype.number, unit.precision
	 * and beforeunit.precision. Like the other getters, it fills a local list, not the static
	 * field.
	 */
	public static List<ExportField> getRecordExportFields() {
		List<ExportField> recordExportFields = new ArrayList<>(16);
		recordExportFields.add(new ExportField("use",ResManager.loadKDString("是否选择", "ExportField_0", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("logid.number",ResManager.loadKDString("计算号", "ExportField_1", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("analysisdim",ResManager.loadKDString("分析维度", "ExportField_43", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("backupproject.number",ResManager.loadKDString("备货项目", "ExportField_44", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("customer.name",ResManager.loadKDString("客户", "ExportField_2", "mmc-mds-common"),"1","")); 
		recordExportFields.add(new ExportField("actype.number",ResManager.loadKDString("检修设备类型", "ExportField_3_1", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("actype.modelone",ResManager.loadKDString("型号L1", "ExportField_39", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("actype.modelmpdone",ResManager.loadKDString("型号L1-MPD", "ExportField_40", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("actype.modeltwo",ResManager.loadKDString("型号L2", "ExportField_41", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("actype.modeltrd",ResManager.loadKDString("型号L3", "ExportField_42", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("checktype.name",ResManager.loadKDString("检修级别", "ExportField_4_1", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("checktypedesc",ResManager.loadKDString("检修级别名称", "ExportField_5_1", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("acreg.name",ResManager.loadKDString("检修设备", "ExportField_6", "mmc-mds-common"),"1",""));
		// planno gets the caption under ExportField_45, the same resource key the sample list uses
		// for billno.
		recordExportFields.add(new ExportField("planno",ResManager.loadKDString("计划号", "ExportField_45", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("project.number",ResManager.loadKDString("项目号", "ExportField_7", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("biztype.name",ResManager.loadKDString("业务类型", "ExportField_50", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("card.number",ResManager.loadKDString("工卡号", "ExportField_51", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("materialtype.name",ResManager.loadKDString("物料类型", "ExportField_13", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("material.number",ResManager.loadKDString("物料编码", "ExportField_14", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("material.name",ResManager.loadKDString("物料名称", "ExportField_15", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("unit.name",ResManager.loadKDString("计量单位", "ExportField_16", "mmc-mds-common"),"1",""));
		// Here billno uses resource key ExportField_52 instead of the ExportField_45 it has in the
		// sample list.
		recordExportFields.add(new ExportField("billno",ResManager.loadKDString("单据编号", "ExportField_52", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("usedate",ResManager.loadKDString("单据时间", "ExportField_53", "mmc-mds-common"),"2","yyyy-MM-dd HH:mm:ss"));
		// Code "3" marks a numeric column. Both billqty and qty give "unit.precision" as their
		// format, which is the same text as a column selected in recordFields. They do not give
		// beforeunit.precision.
		recordExportFields.add(new ExportField("billqty",ResManager.loadKDString("单据数量", "ExportField_54", "mmc-mds-common"),"3","unit.precision"));
		recordExportFields.add(new ExportField("qty",ResManager.loadKDString("转换数量", "ExportField_55", "mmc-mds-common"),"3","unit.precision"));
		recordExportFields.add(new ExportField("beforematerial.number",ResManager.loadKDString("转换前物料编码", "ExportField_18", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("beforematerial.name",ResManager.loadKDString("转换前物料名称", "ExportField_56", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("beforeunit.name",ResManager.loadKDString("转换前计量单位", "ExportField_19", "mmc-mds-common"),"1",""));
		// The key matches the CASE alias in recordFields, so this column holds the 'Y' or 'N' text
		// rather than the raw flag.
		recordExportFields.add(new ExportField("materialchange",ResManager.loadKDString("是否物料转换", "ExportField_20", "mmc-mds-common"),"1",""));
		recordExportFields.add(new ExportField("atachapterno.number",ResManager.loadKDString("章节号", "ExportField_57", "mmc-mds-common"),"1",""));
		// createtime here takes resource key ExportField_58, while the result list captions its
		// createtime with ExportField_36.
		recordExportFields.add(new ExportField("createtime",ResManager.loadKDString("创建时间", "ExportField_58", "mmc-mds-common"),"2","yyyy-MM-dd HH:mm:ss"));
		return recordExportFields;
	}
	
	/**
	 * Returns 27 entries. The selected id and unit.precision columns have no entry. Fields for
	 * dimensions and materials come first, then the numeric figures, then creation data.
	 */
	public static List<ExportField> getResultExportFields() {
		List<ExportField> resultExportFields = new ArrayList<>(16);
		resultExportFields.add(new ExportField("logid.number",ResManager.loadKDString("计算号", "ExportField_1", "mmc-mds-common"),"1",""));
		resultExportFields.add(new ExportField("analysisdim",ResManager.loadKDString("分析维度", "ExportField_43", "mmc-mds-common"),"1",""));
		resultExportFields.add(new ExportField("countdim",ResManager.loadKDString("统计维度", "ExportField_59", "mmc-mds-common"),"1",""));
		resultExportFields.add(new ExportField("backupproject.number",ResManager.loadKDString("备货项目", "ExportField_44", "mmc-mds-common"),"1",""));
		resultExportFields.add(new ExportField("card.number",ResManager.loadKDString("工卡号", "ExportField_51", "mmc-mds-common"),"1",""));
		resultExportFields.add(new ExportField("materialtype.name",ResManager.loadKDString("物料类型", "ExportField_13", "mmc-mds-common"),"1",""));
		resultExportFields.add(new ExportField("material.number",ResManager.loadKDString("物料编码", "ExportField_14", "mmc-mds-common"),"1",""));
		resultExportFields.add(new ExportField("material.name",ResManager.loadKDString("物料名称", "ExportField_15", "mmc-mds-common"),"1",""));
		resultExportFields.add(new ExportField("material.modelnum",ResManager.loadKDString("规格型号", "ExportField_60", "mmc-mds-common"),"1",""));
		resultExportFields.add(new ExportField("unit.name",ResManager.loadKDString("计量单位", "ExportField_16", "mmc-mds-common"),"1",""));
		resultExportFields.add(new ExportField("conmtypename",ResManager.loadKDString("合同类型", "ExportField_61", "mmc-mds-common"),"1",""));
		resultExportFields.add(new ExportField("lifecontrol",ResManager.loadKDString("是否保质期", "ExportField_62", "mmc-mds-common"),"1",""));
		
		// In java.text.DecimalFormat syntax, "#,##0" shows whole numbers with grouping separators,
		// so 1234 would read as 1,234.
		resultExportFields.add(new ExportField("usemonthcount",ResManager.loadKDString("有使用的月数", "ExportField_22", "mmc-mds-common"),"3","#,##0"));
		resultExportFields.add(new ExportField("level",ResManager.loadKDString("频率等级", "ExportField_23", "mmc-mds-common"),"1",""));
		// avgqty, maxqty, minqty and suggestqty give the same "unit.precision" format text as the
		// record quantities.
		resultExportFields.add(new ExportField("avgqty",ResManager.loadKDString("平均用量", "ExportField_24", "mmc-mds-common"),"3","unit.precision"));
		resultExportFields.add(new ExportField("maxqty",ResManager.loadKDString("最大用量", "ExportField_25", "mmc-mds-common"),"3","unit.precision"));
		resultExportFields.add(new ExportField("minqty",ResManager.loadKDString("最小用量", "ExportField_26", "mmc-mds-common"),"3","unit.precision"));
		// In DecimalFormat syntax the % suffix multiplies by 100, so a stored 0.1234 would read as
		// 12.34%. Under this pattern, a value already in percent would show a hundred times too
		// large.
		resultExportFields.add(new ExportField("useprobability",ResManager.loadKDString("概率", "ExportField_27", "mmc-mds-common"),"3","0.00%"));
		resultExportFields.add(new ExportField("suggestqty",ResManager.loadKDString("建议数量", "ExportField_28", "mmc-mds-common"),"3","unit.precision"));
		resultExportFields.add(new ExportField("avgdelivery",ResManager.loadKDString("三年平均交期", "ExportField_29", "mmc-mds-common"),"3","unit.precision"));
		resultExportFields.add(new ExportField("lastdelivery",ResManager.loadKDString("最近一次交期", "ExportField_30", "mmc-mds-common"),"3","unit.precision"));
		resultExportFields.add(new ExportField("lastamount",ResManager.loadKDString("最新采购单价（RMB）", "ExportField_31", "mmc-mds-common"),"3","unit.precision"));
		resultExportFields.add(new ExportField("suggestamount",ResManager.loadKDString("建议采购金额", "ExportField_32", "mmc-mds-common"),"3","unit.precision"));
		// The key atanumber carries resource key ExportField_57, which the record list uses for
		// atachapterno.number.
		resultExportFields.add(new ExportField("atanumber",ResManager.loadKDString("章节号", "ExportField_57", "mmc-mds-common"),"1",""));
		resultExportFields.add(new ExportField("supplyresp",ResManager.loadKDString("供货责任", "ExportField_63", "mmc-mds-common"),"1",""));
		// createtime and creator.name close the list and come after all the numeric columns.
		resultExportFields.add(new ExportField("createtime",ResManager.loadKDString("创建时间", "ExportField_36", "mmc-mds-common"),"2","yyyy-MM-dd HH:mm:ss"));
		resultExportFields.add(new ExportField("creator.name",ResManager.loadKDString("创建人", "ExportField_37", "mmc-mds-common"),"1",""));

		// The caller receives the list as built, with its 27 entries in the order they were added.
		return resultExportFields;
	}
}
