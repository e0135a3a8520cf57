/*
 * Reads entity metadata and algorithm-definition entry rows for the algorithm readers. The
 * metadata helpers look up a bill by number in the entity metadata cache to get its table alias,
 * primary key and header field-name-to-alias map. The field-config helpers query the source or
 * destination entry of one mds_algorithmdef record and turn each row into a FieldConfig.
 * getMaxDimension then merges the dimensions of such a list.
 */
package kd.mmc.mds.common.algorithm.reader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.algorithm.model.FieldConfig;

public class BillReader {

	public static String getTableName(String billNumber) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
		return dataEntityType.getAlias();
	}

	public static String[] getBillPK(String billNumber) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);

		// Slot 0 holds the property name and slot 1 its alias; with no primary key both stay null.
		String[] primaryKey = new String[2];
		ISimpleProperty property = dataEntityType.getPrimaryKey();
		if (property != null) {
			primaryKey[0] = property.getName();
			primaryKey[1] = property.getAlias();
		}
		return primaryKey;
	}

	public static Map<String, String> getKeyRelFieldName(final String billNumber) {
		Map<String, String> result = new HashMap<>(16);
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
		Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
		dataEntityType.getProperties();

		for (IDataEntityProperty pro : allFields.values()) {
			// Only properties whose parent entity has exactly the bill's name are kept, so
			// properties owned by a child entity such as an entry have another parent name and are
			// skipped.
			String parentName = pro.getParent().getName();
			if (StringUtils.equals(billNumber, parentName)) {
				String name = pro.getName();
				String alias = pro.getAlias();

				result.put(name, alias);
			}
		}
		// The primary key is put last, so it replaces any earlier entry with the same name;
		// without a primary key, a null key mapped to null is added.
		String[] primaryKey = getBillPK(billNumber);
		if (primaryKey.length > 0) {
			result.put(primaryKey[0], primaryKey[1]);
		}
		return result;
	}

	/**
	 * 获取算法定义中源单分录的 FieldConfig 对象
	 *
	 * @return 对象列表
	 */
	public static List<FieldConfig> getSrcFieldConfig(Long algorithmDefId) {
		List<FieldConfig> fieldConfList = new LinkedList<>();

		// The aliases dimension, fieldid, calmethod and calculate are the column names
		// buildFieldConfig reads, so the destination query uses the same aliases.
		String selectField = "entryentitysrc.caldimensionvalsrc  as dimension,"
				+ "entryentitysrc.fieldidsrc as fieldid ," + "entryentitysrc.calmethodsrc as calmethod,"
				+ "entryentitysrc.calculateexcsrc as calculate";

		// Rows come back ordered by entry sequence, so the list keeps the order configured on the
		// definition.
		DataSet dataSet = getEntryentityDataSet(selectField, "entryentitysrc.seq", algorithmDefId);
		for (Row row : dataSet) {
			FieldConfig fieldConfig = buildFieldConfig(row);
			fieldConfList.add(fieldConfig);
		}
		dataSet.close();
		return fieldConfList;
	}

	public static List<FieldConfig> getDestFieldConfig(Long algorithmDefId) {
		List<FieldConfig> fieldConfList = new LinkedList<>();

		String selectField = "entryentitydest.caldimensionvaldest  as dimension,"
				+ "entryentitydest.fieldiddest as fieldid ," + "entryentitydest.calmethoddest as calmethod,"
				+ "entryentitydest.calculateexcdest as calculate";

		DataSet dataSet = getEntryentityDataSet(selectField, "entryentitydest.seq", algorithmDefId);
		for (Row row : dataSet) {
			FieldConfig fieldConfig = buildFieldConfig(row);
			fieldConfList.add(fieldConfig);
		}
		dataSet.close();
		return fieldConfList;
	}

	private static DataSet getEntryentityDataSet(String selectField, String order, Long algorithmDefId) {
		return QueryServiceHelper.queryDataSet(BillReader.class.getName(), "mds_algorithmdef", selectField,
				new QFilter[] { new QFilter("id", "=", algorithmDefId) }, order);
	}

	private static FieldConfig buildFieldConfig(Row row) {
		FieldConfig fieldConfig = new FieldConfig();
		String dimensionstr = row.getString("dimension");
		String fieldId = row.getString("fieldid");
		String calmethod = row.getString("calmethod");
		String calculate = row.getString("calculate");
		// A null or empty dimension text yields an empty array; "org,material" splits into two
		// names with no trimming, so a space after a comma stays part of the next name.
		String[] dimension = new String[0];
		if (StringUtils.isNotEmpty(dimensionstr)) {
			dimension = dimensionstr.split(",");
		}
		fieldConfig.setDimension(dimension);
		fieldConfig.setFieldId(fieldId);
		// Only a calculation method of "1", in any case, turns on the custom handler; any other
		// value, including null, gives false.
		fieldConfig.setCustomFieldHandler("1".equalsIgnoreCase(calmethod));
		fieldConfig.setCalculate(calculate);
		return fieldConfig;
	}

	/**
	 * 获取最大分组字段集合
	 *
	 * @param fieldConfList
	 *            字段配置列表
	 * @return 分组字段集合
	 */
	public static Set<String> getMaxDimension(List<FieldConfig> fieldConfList) {
		// Duplicates collapse: dimensions {org, material} and {org} give {org, material}, and an
		// empty list gives an empty set.
		Set<String> result = new HashSet<>(16);
		for (FieldConfig config : fieldConfList) {
			result.addAll(Arrays.asList(config.getDimension()));
		}
		return result;
	}

}
