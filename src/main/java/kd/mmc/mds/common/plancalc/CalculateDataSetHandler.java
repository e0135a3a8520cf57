/*
 * Runs a plan calculation for one record as an AlgoX job and writes the result into
 * t_mds_fcdatadtlent for the data record of its target version. calculate loads the source rows
 * and adds extra alias columns, which setoffFieldSetting may choose. It can remap fdatenode, then
 * either aggregates and applies quota data or keeps a fixed column list, and can union in the
 * target version's existing rows. writeToPreVersion sums the rows by key, assigns fid and
 * fentryid, and commits the session before reading the result back. It then replaces the stored
 * entries in one transaction, using buildInsertSql and insertToFcdatatsentry on the static pur
 * route.
 */
package kd.mmc.mds.common.plancalc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.ext.MdsDataRelFnFieldExt;
import kd.mmc.mds.common.plancalc.ext.MdsDataRelFnFieldExtDefaultImpl;
import kd.mmc.mds.common.plancalc.quota.QuotaDataHandler;
import kd.mmc.mds.common.plancalc.source.SourceDataSetBuilder;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.mservice.algox.AddEntryidMapFunction;
import kd.mmc.mds.mservice.algox.MonthTransformMapFunction;
import kd.mmc.mds.mservice.algox.WeekTransformMapFunction;

/**
 * AlgoX处理
 */
public class CalculateDataSetHandler {
	
	/** The log. */
	private static final Log log = LogFactory.getLog(CalculateDataSetHandler.class);
	
	/** The pur. */
	private static final DBRoute pur = new DBRoute("pur");
	
	/** The select fields. */
	private static final String selectFields[] = { "id","materialid","datenode","fcqty","prodorg","baseunit",
			"precisionaccount","precision"};


	/** 开始计算 **/
	public static void calculate(Object id, String entityName, String changeWay,boolean isquota) {
		log.info("CalculateDataSetHandler-AlgoX计算开始");
		
		// The loaded record's predversion supplies the target version, its cycle settings and the
		// filter used by getPredversionDataSetX, so it must be set.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id,entityName);
		
		JobSession session = AlgoX.createSession("MdsCalculateJobSession","MdsCalculateJobSessionTitle");

		/** 获取各个业务数据 并分别获取来源数据 **/
		log.info("CalculateDataSetHandler-AlgoX来源数据查询");

		// verType is "1" only for mds_rplancal and "0" for every other entity; it selects the
		// field mappings PlanDataFieldsSetter returns.
		String verType = "0";
		if ("mds_rplancal".equals(entityName)) {
			verType = "1";
		}
		Map<String, String> backFieldRelAlias = PlanDataFieldsSetter.getBackFieldRelAlias(verType);
		
			List<String> calcFields = PlanDataFieldsSetter.getCalcFields(verType);
			List<String> selectFieldsList = Arrays.asList(selectFields);

			DynamicObject setDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
			String sourcetype = setDynamicObject.getString("sourcetype");
			
			// addFields keeps the calc fields not already in selectFields; for example, calc
			// fields id, materialid and X leave only X.
			List<String> addFields = calcFields.stream().filter(f -> {
				return !selectFieldsList.contains(f);
			}).collect(Collectors.toList());
			
			
			// For this source type, setoffFieldSetting clears addFields and refills it, so the
			// filtered calc fields are discarded.
			if ("mds_setoffsetting".equals(sourcetype)) {
				//如果是预测平准化，增加扩展字段目标数据规则的字段
				setoffFieldSetting(verType, addFields);
			}

			// Each extra field becomes an expression like " detailentity.X as alias". Both streams
			// walk the same map with the same filter, so extAlias holds the aliases of extFields
			// in matching order.
			List<String> extFields = backFieldRelAlias.entrySet().stream()
					.filter(f -> {
							return addFields.contains(f.getKey());
							})
					.map(o -> " detailentity.".concat(o.getKey()).concat(" as ").concat(o.getValue()))
					.collect(Collectors.toList());

			List<String> extAlias = backFieldRelAlias.entrySet().stream()
					.filter(f -> {
							return addFields.contains(f.getKey());
							})
					.map(Map.Entry::getValue).collect(Collectors.toList());

			DataSetX dataSetX = SourceDataSetBuilder.load(session, id, entityName, extFields, extAlias);
			
			DynamicObject fcvrnnum = dynamicObject.getDynamicObject("predversion");
			DynamicObject mdsData = QueryServiceHelper.queryOne("mds_data", "id",
					new QFilter[] { new QFilter("fcvrnnum", "=", fcvrnnum.getPkValue())});

			// Throws before any AlgoX output is committed when no mds_data row exists for the
			// target version.
			if (mdsData == null) {

				throw new KDBizException(ResManager.loadKDString("目标版本对应数据为空。",
						"CalculateDataSetHandler_0", "mmc-mds-common", new Object[0]));
			}
			
			// 判断方案类型
			String cycletype = fcvrnnum.getString("cytype");
			// Only cytype "1" or "3" remaps fdatenode, passing dayofweek to the map function; any
			// other value leaves date nodes as loaded.
			if ("1".equals(cycletype)) {
				// 周
				String dayofweek = fcvrnnum.getString("dayofweek");
				log.info("CalculateDataSetHandler-AlgoX周汇聚");
				dataSetX = dataSetX.map(new WeekTransformMapFunction(dataSetX.getRowMeta(), "fdatenode", dayofweek));
			} else if ("3".equals(cycletype)) {
				// 月
				String dayofweek = fcvrnnum.getString("dayofweek");
				log.info("CalculateDataSetHandler-AlgoX月汇聚");
				dataSetX = dataSetX.map(new MonthTransformMapFunction(dataSetX.getRowMeta(), "fdatenode", dayofweek));
			}

			// Grouping sums ffcqty and keeps the largest id per key, and fprodorg is not a key. It
			// is therefore added back as the constant 0L before the quota join.
			if (isquota) {
				log.info("CalculateDataSetHandler-AlgoX配额");
				// 默认分组字段
				List<String> fixedQuotaField = Arrays.asList("fmaterialid","fbaseunitid","fprecision","fprecisionaccount","fdatenode");
				List<String> quotaFields = new ArrayList<String>(16);
				quotaFields.addAll(fixedQuotaField);
				quotaFields.addAll(extAlias);
				Grouper grouper = dataSetX.groupBy(quotaFields.toArray(new String[0]));
				
				// 求和数量，获取id和配额组织
				dataSetX = grouper.sum("ffcqty").max("id");
				dataSetX = dataSetX.addFields(new Field[] {new Field("fprodorg", DataType.LongType)}, new Object[]{0L});

				// 配额关联
				DataSetX quoDataSetX = QuotaDataHandler.loadMaterialQuotaDataSetX(session);
				
				// 计算配额数据
				dataSetX = QuotaDataHandler.calculateQuotaData(dataSetX, quoDataSetX, dynamicObject, extAlias);
			} else {
				
				// 默认字段
				List<String> fixedField = Arrays.asList("id","fmaterialid","fbaseunitid","fdatenode","ffcqty","fprodorg");
				// The kept columns are the fixed ones plus the extension aliases, the same names
				// the later union and write grouping refer to.
				List<String> listField = new ArrayList<String>(16);
				listField.addAll(fixedField);
				listField.addAll(extAlias);
				dataSetX = dataSetX.select(listField.toArray(new String[0]));
			}
				
			// 方案只选择仅更新增加时，方案关联版本数据需要增加该方案以外的数据
			if ("1".equals(changeWay)) {
				log.info("CalculateDataSetHandler-AlgoX仅更新增加");
				// This passes extFields, the select expressions, not the aliases, so the query
				// projects the same alias columns as the calculated rows.
				dataSetX = getPredversionDataSetX(session, dataSetX, dynamicObject, extFields);

			}

			//将数据入库
			writeToPreVersion(session, dataSetX,mdsData.getLong("id"),extAlias);

		log.info("CalculateDataSetHandler-AlgoX计算结束");
	}
	
	/**
	 * 预测平准化字段设置.
	 *
	 * @param verType the ver type
	 * @param addFields the add fields
	 */
	private static void setoffFieldSetting(String verType,List<String> addFields) {
		// This mutates the caller's list in place, so the caller must pass a modifiable list.
		addFields.clear();
		Map<String,String> mdsDataRelFn = new HashMap<>(16);
		// Extensions registered under this point can supply the alias maps; the default
		// implementation is used otherwise.
		PluginProxy<MdsDataRelFnFieldExt> pluginProxy = PluginProxy.create(new MdsDataRelFnFieldExtDefaultImpl(), MdsDataRelFnFieldExt.class,
				"MDS_PLANCALC_MDSDATARELFN_EXT", null);
		List<Map<String, String>> results = pluginProxy
				.callReplaceIfPresent(MdsDataRelFnFieldExt::getMdsDataRelFnExtMap);
		// The maps are merged in order, so a later map overwrites an earlier one on a duplicate
		// alias, and null maps are skipped.
		if (results != null && !results.isEmpty()) {
			for (Map<String, String> map : results) {
				if (map != null) {
					mdsDataRelFn.putAll(map);
				}
			}
		}
		//获取需参与计算的模型上字段
		Map<String, String> fieldRelAliasFields = PlanDataFieldsSetter.getBackFieldRelAlias(verType);
		// This inverts field→alias into alias→field. Collectors.toMap throws IllegalStateException
		// if two fields share one alias.
		Map<String, String> extAliasRelFields = fieldRelAliasFields.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
		// Keys of the merged extension map are aliases; only aliases with a known field add that
		// field, and unknown aliases are ignored.
		for (String alias : mdsDataRelFn.keySet()) {
			String field = extAliasRelFields.get(alias);
			if (StringUtils.isNotEmpty(field)) {
				addFields.add(field);
			}
		}
	}

	/**
	 * 汇总到目标版本.
	 *
	 * @param session the session
	 * @param dataSetX the data set X
	 * @param preVersionDataId the pre version data id
	 * @param extAlias the ext alias
	 */
	public static void writeToPreVersion(JobSession session, DataSetX dataSetX, Long preVersionDataId,List<String> extAlias) {
		log.info("CalculateDataSetHandler-AlgoX入库开始");
		//求和数量，再补充fid和fentryid
		List<String> fixedField = Arrays.asList("fmaterialid","fbaseunitid","fprodorg","fdatenode");
		List<String> writeFields = new ArrayList<String>(16);
		writeFields.addAll(fixedField);
		writeFields.addAll(extAlias);
		Grouper grouper = dataSetX.groupBy(writeFields.toArray(new String[0]));
		dataSetX = grouper.sum("ffcqty");
		
		// Every row gets the target data id as fid; fentryid starts at 0 and is filled by
		// AddEntryidMapFunction.
		Field fields[] = new Field[] {new Field("fid", DataType.LongType), new Field("fentryid", DataType.LongType)};
		Object objects[] = new Object[] {preVersionDataId, 0L};
		
		dataSetX = dataSetX.addFields(fields, objects);
		dataSetX = dataSetX.map(new AddEntryidMapFunction(dataSetX.getRowMeta(),"fentryid"));
		
		DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());

		// The id is taken before output so the committed result can be read back by it.
		String outputId = output.getId();
		dataSetX.output(output);

		try {
			// The job runs on commit, waiting up to 30 minutes, and readDataSet is valid only
			// afterwards.
			session.commit(30, TimeUnit.MINUTES);
		} catch (Exception e) {
			throw e;
		}

		DataSet dataSet = session.readDataSet(outputId);
		try {
		int columnSize;
		// Counting works on a copy so the original DataSet can still be iterated for the insert.
		try (DataSet countDataSet = dataSet.copy()) {
			columnSize = countDataSet.count("fdatenode",true);
		}
		// For example, a count of 151 throws here, before the delete, so stored entries stay
		// unchanged.
		if(columnSize > 150) {
			throw new KDBizException(ResManager.loadKDString("分录时间节点超过150列。",
					"CalculateDataSetHandler_1", "mmc-mds-common", new Object[0]));
		}
		
		// The SQL is built from the read-back metadata, so its column order matches the values
		// insertToFcdatatsentry reads.
		String insertSql = buildInsertSql(dataSet.getRowMeta());
		// The delete and all inserts share one transaction; any Throwable marks rollback, so the
		// old entries remain.
		try (TXHandle h1 = TX.required()) {
			try {
				log.info("CalculateDataSetHandler-AlgoX开始清除后台表数据");
				String clearSql = "delete from t_mds_fcdatadtlent where fid=?";
				// Every existing entry for this fid is removed first, so a rerun replaces the data
				// rather than adding to it.
				DB.execute(pur, clearSql, new Object[] { preVersionDataId });
				log.info("CalculateDataSetHandler-AlgoX清除后台表数据结束");

				log.info("CalculateDataSetHandler-AlgoX开始插入后台表数据");
				insertToFcdatatsentry(dataSet, insertSql);
				log.info("CalculateDataSetHandler-AlgoX插入后台表数据结束");
			} catch (Throwable e) {
				h1.markRollback();
				throw e;
			}
		}
		} finally {
			// The read-back DataSet is closed even when the count check or the insert throws.
			dataSet.close();
		}
	}


	/**
	 * 获取方案以外的汇总数据.
	 *
	 * @param session the session
	 * @param dataSetX the data set X
	 * @param dynamicObject the dynamic object
	 * @param extFields the ext fields
	 * @return the predversion data set X
	 */
	public static DataSetX getPredversionDataSetX(JobSession session, DataSetX dataSetX, DynamicObject dynamicObject,List<String> extFields) {
		// Only target-version rows with a nonzero material and a non-null date node are taken.
		Object predversionId = dynamicObject.getDynamicObject("predversion").getPkValue();
		QFilter qFilterPre = new QFilter("fcvrnnum", "=", predversionId);
		qFilterPre.and(new QFilter("detailentity.materialid","!=",0L));
		qFilterPre.and(new QFilter("detailentity.datenode","is not null",null));
		// The aliases mirror the column names built in calculate so the union lines up with the
		// calculated rows.
		String sql = "id,detailentity.materialid as fmaterialid,detailentity.baseunit as fbaseunitid,"
				+ "detailentity.datenode as fdatenode,detailentity.fcqty as ffcqty,detailentity.prodorg as fprodorg";
		if (extFields != null && !extFields.isEmpty()) {
			String extFieldSql = String.join(",", extFields);
			sql = sql.concat(",").concat(extFieldSql);
		}
		DataSet predversionDataSet = QueryServiceHelper.queryDataSet("predversionData", "mds_data", sql,
				new QFilter[] { qFilterPre }, null);
		DataSetInput dataSetInput = new DataSetInput(predversionDataSet, predversionDataSet.getRowMeta());
		DataSetX predversionDatasetx = session.fromInput(dataSetInput);
		// The existing rows are combined with the new ones, and matching keys are summed later by
		// writeToPreVersion's grouping.
		dataSetX = predversionDatasetx.union(dataSetX);
		return dataSetX;
	}
	
	/**
	 * Builds the insert sql.
	 *
	 * @param rowMeta the row meta
	 * @return the string
	 */
	private static String buildInsertSql(RowMeta rowMeta) {
		// For example, fields fmaterialid and fid give "insert into t_mds_fcdatadtlent
		// (fmaterialid,fid) values (?,?)".
		String sql = "insert into t_mds_fcdatadtlent (%s) values (%s)";

		StringBuilder fieldSql = new StringBuilder();
		StringBuilder paramsSql = new StringBuilder();

		Field[] fields = rowMeta.getFields();

		for (Field field : fields) {
			if (fieldSql.length() > 0) {
				fieldSql.append(",");
				paramsSql.append(",");
			}
			fieldSql.append(field.getName());
			paramsSql.append("?");
		}

		return String.format(sql, fieldSql, paramsSql);
	}

	/**
	 * Insert to fcdatatsentry.
	 *
	 * @param dataSet the data set
	 * @param insertSql the insert sql
	 */
	private static void insertToFcdatatsentry(DataSet dataSet, String insertSql) {

		RowMeta meta = dataSet.getRowMeta();
		Field[] fields = meta.getFields();

		List<Object[]> paramsList = new ArrayList<>(16);

		for (Row row : dataSet) {
			List<Object> params = new ArrayList<>(16);
			for (Field field : fields) {
				// Values are read by alias in the same field order used for the column names in
				// the insert SQL.
				params.add(row.get(field.getAlias()));
			}

			paramsList.add(params.toArray(new Object[0]));

			// Rows are flushed every 10000, so 25000 rows go out as two full batches and a final
			// 5000.
			if (paramsList.size() >= 10000) {
				dBexecuteBatch(pur, insertSql, paramsList);
				paramsList.clear();
			}
		}

		// Sends the leftover partial batch; nothing is sent when the row count is an exact
		// multiple of 10000 or zero.
		if (paramsList.size() > 0) {
			DB.executeBatch(pur, insertSql, paramsList);
		}
	}

	/**
	 * Forwards the batch to DB.executeBatch on the given route.
	 */
	private static void dBexecuteBatch(DBRoute pur, String insertSql, List<Object[]> paramsList) {
		DB.executeBatch(pur, insertSql, paramsList);
	}
}
