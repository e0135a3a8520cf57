/*
 * Builds an AlgorithmDef for one id by loading its mds_algorithmdef record from the cache, then
 * filling a source-bill definition and a destination-bill definition from that record. Each side
 * takes a bill number from the record and asks BillReader for three things: that bill's header
 * field-name-to-alias map, the ordered field configurations of the matching entry, and the union
 * of their grouping dimensions. Only the destination side also records the table alias. The source
 * side is read first, and both sides are built before either is set.
 */
package kd.mmc.mds.common.algorithm.reader;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.algorithm.model.AlgorithmDef;
import kd.mmc.mds.common.algorithm.model.BillDestDef;
import kd.mmc.mds.common.algorithm.model.BillSrcDef;
import kd.mmc.mds.common.algorithm.model.FieldConfig;

public class AlgorithmDefReader {
	/**
	 * 通过算法定义 ID 返回算法定义对象
	 *
	 * @param algorithmDefId
	 *            算法定义 ID
	 * @return 算法定义对象
	 */
	public static AlgorithmDef read(Long algorithmDefId) {

		AlgorithmDef algorithmDef = new AlgorithmDef(algorithmDefId);
		// A missing record stops the read with a business exception, so read either returns a
		// definition with both sides set or throws.
		DynamicObject mds_algorithmdef = BusinessDataServiceHelper.loadSingleFromCache(algorithmDefId,
				"mds_algorithmdef");
		if (mds_algorithmdef == null) {
			throw new KDBizException(
					ResManager.loadKDString("算法定义未找到。", "AlgorithmDefReader_0", "mmc-mds-common", new Object[0]));
		}
		BillSrcDef billSrcDef = readSrcBill(mds_algorithmdef);
		BillDestDef billDestDef = readDestBill(mds_algorithmdef);
		algorithmDef.setDestDef(billDestDef);
		algorithmDef.setSrcDef(billSrcDef);
		return algorithmDef;
	}

	private static BillDestDef readDestBill(DynamicObject mds_algorithmdef) {

		BillDestDef billDestDef = new BillDestDef();

		// The number is read through the destbill reference and names the entity whose metadata
		// and table alias are used below.
		String destBillNumber = mds_algorithmdef.getString("destbill.number");

		Map<String, String> destKeyRelFieldName = BillReader.getKeyRelFieldName(destBillNumber);
		List<FieldConfig> fieldConfList = BillReader.getDestFieldConfig(mds_algorithmdef.getLong("id"));

		Set<String> maxDimension = BillReader.getMaxDimension(fieldConfList);
		String tableName = BillReader.getTableName(destBillNumber);

		// allField starts with only the header field names from the key map; the entry fields in
		// fieldConfList are not added here.
		Set<String> allField = new HashSet<>(16);
		allField.addAll(destKeyRelFieldName.keySet());

		billDestDef.setKeyRelFieldName(destKeyRelFieldName);
		billDestDef.setAllField(allField);
		billDestDef.setFieldConfList(fieldConfList);
		billDestDef.setMaxDimension(maxDimension);
		billDestDef.setTableName(tableName);
		billDestDef.setBillNumber(destBillNumber);
		return billDestDef;
	}

	private static BillSrcDef readSrcBill(DynamicObject mds_algorithmdef) {

		BillSrcDef billSrcDef = new BillSrcDef();
		String srcBillNumber = mds_algorithmdef.getString("srcbill.number");

		Map<String, String> srcKeyRelFieldName = BillReader.getKeyRelFieldName(srcBillNumber);
		List<FieldConfig> fieldConfList = BillReader.getSrcFieldConfig(mds_algorithmdef.getLong("id"));

		Set<String> maxDimension = BillReader.getMaxDimension(fieldConfList);

		Set<String> allField = new HashSet<>(16);
		allField.addAll(srcKeyRelFieldName.keySet());

		billSrcDef.setBillNumber(srcBillNumber);
		billSrcDef.setKeyRelFieldName(srcKeyRelFieldName);
		billSrcDef.setAllField(allField);
		billSrcDef.setFieldConfList(fieldConfList);
		billSrcDef.setMaxDimension(maxDimension);
		return billSrcDef;
	}

}
