/*
 * Holds the field names used when reading sale order data and related split-planning data, and
 * looks up bill-type parameters. The select list built by createSaleOrderSynColumns gives entry
 * fields aliases equal to the CO_ constants. Rows queried with that list can therefore be read by
 * those constant names. getBillTypeParameter resolves an entity's bill-type parameter form before
 * querying system parameters.
 */
package kd.mmc.mds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mds.common.helper.MetaDataHelper;

public class ColumnUtils {
	/**
	 * Each CO_ value matches a header field or an alias in createSaleOrderSynColumns. A renamed
	 * value must be changed in that select string too.
	 */
	public static final String CO_ORG = "org";
	public static final String CO_PRICE = "price";
	public static final String CO_BIZTYPE = "biztype";
	public static final String CO_OWNERTYPE = "ownertype";
	public static final String CO_AUXPTY = "auxpty";
	public static final String CO_BIZDATE = "bizdate";
	public static final String CO_BILLNO = "billno";
	public static final String CO_BILLTYPE = "billtype";
	public static final String CO_BILLSTATUS = "billstatus";
	public static final String CO_OWNER = "owner";
	public static final String CO_AUXUNIT = "auxunit";
	public static final String CO_AUXQTY = "auxqty";
	public static final String CO_MATERIAL = "material";
	public static final String CO_MATERIALVERSION = "materialversion";
	public static final String CO_DISCOUNTRATE = "discountrate";
	public static final String CO_OPERATOR = "operator";
	public static final String CO_DEPT = "dept";
	public static final String CO_CUSTOMER = "customer";
	/**
	 * The alias keeps the entry-level prefix, so this value differs from CO_ORG, which names the
	 * header org.
	 */
	public static final String CO_STOCKORG ="e_stockorg";
	public static final String CO_WAREHOUSE = "warehouse";
	public static final String CO_QTY = "qty";
	public static final String CO_UNIT = "unit";
	public static final String CO_DISCOUNTAMOUNT = "discountamount";
	public static final String CO_PROJECT = "project";
	public static final String CO_LOTNUMBER = "lotnumber";
	public static final String CO_ROWNO = "rowno";
	public static final String CO_PRICEANDTAX = "priceandtax";
	public static final String CO_AMOUNTANDTAX = "amountandtax";
	public static final String CO_TAXRATE = "taxrateid";
	/**
	 * This value is read from the delivery sub-entry nested under the bill entry, not from the
	 * bill entry itself.
	 */
	public static final String CO_PLANDATE = "d_plandate";


	/**
	 * Same value as CO_QTY; both read the same query column.
	 */
	public static final String QTY = "qty";
	public static final String SPLITQTY = "sqty"; //本次拆分数量
	public static final String PCTIME = "pctime"; //提前期
	public static final String RSTIME = "rstime"; //应开始日期
	public static final String RCTIME = "rctime"; //需取整
	public static final String PSTIME = "pstime"; //产能状态
	public static final String ORIGQTY = "oqty"; //需求数量
	public static final String LEAVEQTY = "lqty"; //剩余未拆分数量
	public static final String REQTYPE = "reqtype";//来源方式
	public static final String SUPORG = "suporg"; //来源组织

	/**
	 * Builds one comma-separated select list. Header fields are named directly, and entry fields
	 * are written as "billentry.x alias". For example, billentry.seq comes back as rowno and
	 * billentry.materialmasterid as material. The final invqty column has no matching constant in
	 * this class.
	 */
	public static String createSaleOrderSynColumns() {
		StringBuilder sb = new StringBuilder();
		sb.append("billno, billtype, biztype, bizdate, org,");
		sb.append("operator, dept, customer, billentry.materialmasterid material,");
		sb.append("billentry.materialversion materialversion, billentry.auxpty auxpty, ");
		sb.append("billentry.ownertype ownertype, billentry.owner owner, billentry.e_stockorg e_stockorg, ");
		sb.append("billentry.warehouse warehouse, billentry.qty qty, billentry.auxqty auxqty,");
		sb.append("billentry.auxunit auxunit, billentry.unit unit, ");
		sb.append("billentry.price price, billentry.taxrateid taxrateid, ");
		sb.append("billentry.priceandtax priceandtax, billentry.discountrate discountrate, ");
		sb.append("billentry.discountamount discountamount, billentry.amountandtax amountandtax, ");
		sb.append("billentry.project project, billentry.lotnumber lotnumber, ");
		sb.append("billentry.seq rowno, billentry.orderdeliverentry.d_plandate d_plandate , billentry.invqty invqty");
		return sb.toString();
	}
	
	/**
	 * 基于单据类型获取参数
	 * 
	 * @param formId
	 * @param billTypeId
	 * @return
	 */
	public static DynamicObject getBillTypeParameter(final String formId, final long billTypeId) {
		// The form's main entity metadata decides whether a bill-type parameter form exists.
		final MainEntity entity = MetaDataHelper.getMainEntity(formId);
		// Only bill entities declare a bill-type parameter form. Any other entity type falls
		// through to return null.
		if (entity instanceof BillEntity) {
			// This is the form id of the parameter form attached to the bill type, which is needed
			// to query the stored parameters.
			final String paramFormId = ((BillEntity) entity).getBillTypePara();
			final DynamicObject billTypeParam = (DynamicObject) SystemParamServiceHelper
					.getBillTypeParameter(formId, paramFormId, billTypeId);
			return billTypeParam;
		}
		// Callers must handle null when formId is not a bill entity.
		return null;
	}


	/**
	 * All members are static, so the private constructor blocks instantiation.
	 */
	private ColumnUtils(){}

}
