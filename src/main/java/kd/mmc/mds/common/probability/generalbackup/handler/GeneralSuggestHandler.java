/*
 * Builds the general stock-up suggestion bill for one calculation log. Time-based forecast rows
 * are loaded with their ATA chapter ids joined into one string, then an AlgoX job adds constant
 * columns and joins summed equivalent forecasts unless the definition is special. The job applies
 * material-group parameters and the last adjust reason through two co-group functions. Inside one
 * transaction the result replaces any suggestion for the log: a header is saved, then entry and
 * ATA rows go in by batched SQL. Timing and material count are then stored on the log, if there is
 * one.
 */
package kd.mmc.mds.common.probability.generalbackup.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.probability.model.GeneralBackupContext;
import kd.mmc.mds.common.probability.model.GeneralBackupDef;
import kd.mmc.mds.common.probability.util.ProbabilityDBHelper;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;
import kd.mmc.mds.mservice.algox.GeneralSuggestHandlerCoGroupFunction;
import kd.mmc.mds.mservice.algox.GeneralSuggestLastAdjreasonCoGroupFunction;

/**
 * 生成通用备货建议
 */
public class GeneralSuggestHandler extends AbstractGeneralBackupCalcHandler {
    /**
     * Set from the context at the start of each handlerRequest call and read later in that call to
     * pick the special or non-special path.
     */
    GeneralBackupDef def;
    private static final Log logger = LogFactory.getLog(GeneralSuggestHandler.class);

    @Override
    public void handlerRequest(GeneralBackupContext ctx) {
        Date starttime = new Date();
        DynamicObject generalLog = ctx.getGeneralLog();
        def = ctx.getDef();
        long logId = ctx.getLogId();
        // Null means the log id was not positive, so nothing is calculated or written.
        DataSet target4TimeDataSet = loadTarget4Time(logId);
        if (target4TimeDataSet == null) {
            return;
        }

        JobSession session = AlgoX.createSession(GeneralSuggestHandler.class.getName(),
                TargetMaterialDetailHandler.class.getName() + "_handlerRequest");
        // 参与运算
        DataSetInput dataSetInput = new DataSetInput(target4TimeDataSet);
        DataSetX dataSetX = session.fromInput(dataSetInput);
        // Each added column holds the same constant in every row, so the row meta has these
        // columns before the co-group functions and the insert read them.
        dataSetX = dataSetX.addFields(new Field[] {new Field("stockupmode", DataType.StringType)}, new Object[] {"G"});
        dataSetX = dataSetX.addFields(new Field[] {new Field("specialreq", DataType.BigDecimalType)}, new Object[] {BigDecimal.ZERO});
        dataSetX = dataSetX.addFields(new Field[] {new Field("calmethod", DataType.StringType)}, new Object[] {"5"});// 计算方法
        dataSetX = dataSetX.addFields(new Field[] {new Field("calstocklevel", DataType.BigDecimalType)}, new Object[] {BigDecimal.ZERO});// 建议库存水平
        dataSetX = dataSetX.addFields(new Field[] {new Field("suggestqty", DataType.BigDecimalType)}, new Object[] {BigDecimal.ZERO});

        if(!def.isSpecial()){ // 非特殊等效需求加入预测需求
            DataSet target4EqDataSet = loadTarget4Eq(logId);
            if (target4EqDataSet == null) {
                return;
            }
            DataSetInput target4EqDataSetInput = new DataSetInput(target4EqDataSet);
            DataSetX target4EqDataSetX = session.fromInput(target4EqDataSetInput);
            // The forecast side is summed per key in loadTarget4Eq, so each row matches at most
            // once; rows with no match keep a null forecastqty, which getValArr writes as 0.0.
            dataSetX = dataSetX.leftJoin(target4EqDataSetX).on("materialtype", "materialtype").on("material", "material").on("unit", "unit").select(MdsAlgoUtils.getAllField(dataSetX.getRowMeta()),new String[]{"forecastqty"});
        }else{ // 特殊等效需求不加入预测需求，默认设置为0，为了后面判断
            dataSetX = dataSetX.addFields(new Field[] {new Field("forecastqty", DataType.BigDecimalType)}, new Object[] {BigDecimal.ZERO});
        }

        // 参数
        DynamicObject defaultParams = ProbabilityUtil
                .loadDefaultMaterialParam("materialgroup,inventorylevelhigh,inventorylevellow");
        // 按物料分组加载物料参数
        DataSet materialparam = ProbabilityUtil.loadMaterialParam(
                "materialgroup as materialtype,inventorylevelhigh,inventorylevellow", def.getMaterialGroupIdList());
        DataSetInput paramDataSetInput = new DataSetInput(materialparam);
        DataSetX paramDataSetDataSetX = session.fromInput(paramDataSetInput);
        // Rows and parameters are grouped by material group; the default parameters and the
        // special flag are passed to the function with both row metas.
        dataSetX = dataSetX.coGroup(paramDataSetDataSetX,
                new GeneralSuggestHandlerCoGroupFunction(dataSetX.getRowMeta(), paramDataSetDataSetX.getRowMeta(),
                        defaultParams,def.isSpecial()))
                .on("materialtype", "materialtype");

        // Reads entries flagged with an adjust reason from every suggestion bill, not just this
        // log, newest first.
        QFilter filter3 = new QFilter("entryentity.adjreasonflag", "=", true);
        DataSet generalSuggest = QueryServiceHelper.queryDataSet("ProbabilityUtil", "mds_generalsuggest",
                "entryentity.material as  material,entryentity.adjreason as adjreason,entryentity.adjreasonflag as adjreasonflag", new QFilter[] { filter3 },
                "createtime desc");
        DataSetInput generalSuggestDataSetInput = new DataSetInput(generalSuggest);
        DataSetX generalSuggestDataX = session.fromInput(generalSuggestDataSetInput);
        // Added before the co-group so the row meta handed to the function already contains
        // lastadjreason.
        dataSetX = dataSetX.addFields(new Field[] {new Field("lastadjreason", DataType.StringType)}, new Object[] {""});
        dataSetX = dataSetX.coGroup(generalSuggestDataX, new GeneralSuggestLastAdjreasonCoGroupFunction(dataSetX.getRowMeta(),generalSuggestDataX.getRowMeta())).on("material",
                "material");

        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        String outputId = output.getId();
        dataSetX.output(output);
        try {
            // Waits up to two hours for the job; any failure propagates and nothing is written.
            session.commit(2, TimeUnit.HOURS);
        } catch (Exception e) {
            throw e;
        }

        DataSet dataSet = session.readDataSet(outputId);
        // Counted on a copy so dataSet can still be iterated for the insert; the true argument
        // asks for distinct materials.
        int materialCount = dataSet.copy().count("material", true);

        // 写入数据库
        // 结果中没有组织字段时补充组织
        if (!MdsAlgoUtils.existField(dataSet.getRowMeta(), "org")) {
            dataSet = dataSet.addField(String.valueOf(ctx.getOrgId()), "org");
        }

        dataSet = ProbabilityDBHelper.addToDBFieldByProbabilityResult(dataSet, logId);
        // Any Throwable below marks the transaction for rollback, so the delete, header save and
        // entry inserts succeed or fail together.
        TXHandle h = TX.required();
        try {
            Date curTime = new Date();
            
            // Removes the previous suggestion for this log, so rerunning the same log leaves one
            // bill.
            DeleteServiceHelper.delete("mds_generalsuggest", new QFilter[]{new QFilter("logid", "=", ctx.getLogId())});
            DynamicObject generalsuggest = BusinessDataServiceHelper.newDynamicObject("mds_generalsuggest");
            generalsuggest.set("logid", ctx.getLogId());
            generalsuggest.set("billstatus", "A");
            //有日志时取日志编号作为单据编号
            if(generalLog!=null){
            	generalsuggest.set("billno", generalLog.get("number"));
            }else{
            	generalsuggest.set("billno", ctx.getLogId());
            }
            generalsuggest.set("creator", RequestContext.get().getCurrUserId());
            generalsuggest.set("createtime", curTime);
            generalsuggest.set("modifier", RequestContext.get().getCurrUserId());
            generalsuggest.set("modifytime", curTime);
            
            SaveServiceHelper.save(new DynamicObject[]{generalsuggest});
            
            // The 18 placeholders follow the order built by getValArr; fid is the saved header's
            // primary key.
            String sql = "insert into t_mds_generalsug_entry "
            		+ "(FSeq,FEntryID,fmaterialtype,fmaterial,funit,ftargetstock,fforecastqty,fcalstocklevel,fspecialreq,fcalmethod,fsuggestqty,flastadjreason,fislongcyclemater,factualintime,factualleavetime,freqtime,fstockupmode,fid)"
            		+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Each ATA row links a new id to the entry id and to one ATA chapter id.
            String atachapternoSql = "insert into t_mds_generalsuggest_ata (fpkid,fentryid,fbasedataid) values(?,?,?)";
            List<Object[]> sqlParams = new LinkedList<Object[]>();
            List<Object[]> atachapternoParams = new LinkedList<Object[]>();
            int size = 0;
            int seq = 0;
            for (Row row : dataSet) {
                size++;
                seq++;
				// seq starts at 1 and keeps counting across batch flushes, so entry sequence
				// numbers stay unique within the bill.
				Object[] val = getValArr(row,seq,generalsuggest.getPkValue());
                sqlParams.add(val);           
                String atachapternoStr = row.getString("atachapterno");
                if (StringUtils.isNotEmpty(atachapternoStr)){
                    // The set drops repeated ids and the empty strings left by adjacent commas;
                    // for example "12,,12,7" gives {"12", "7"}.
                    Set<String> atachapternoIds = new HashSet<>(Arrays.asList(atachapternoStr.split(",")));
                    atachapternoIds.remove("");
                    for (String id : atachapternoIds) {
                        long atachapternoId = 0;
                        try {
                            // An id that fails to parse is logged and a link row is still added
                            // with 0 as the base data id.
                            atachapternoId = Long.parseLong(id);
                        } catch (Exception e) {
                            logger.error(e);
                        }
                        Object[] atachapternoVal = new Object[]{ID.genLongId(), row.get("id"), atachapternoId};
                        atachapternoParams.add(atachapternoVal);
                    }
                }
                // Flushes every 100000 entry rows; ATA rows are flushed at the same moment, so
                // their batch can be larger.
                if (size >= 100000) {
                    dbExecuteBatch(sql, sqlParams);
                    sqlParams.clear();
                    dbExecuteBatch(atachapternoSql, atachapternoParams);
                    atachapternoParams.clear();
                    size = 0;
                }
            }
            // Sends whatever is left after the last full batch of 100000.
            if (sqlParams.size() > 0) {
                dbExecuteBatch(sql, sqlParams);
                dbExecuteBatch(atachapternoSql,atachapternoParams);
            }
        } catch (Throwable e) {
            h.markRollback();
            throw e;
        } finally {
            h.close();
        }
        Date endDate = new Date();
        // Elapsed milliseconds become seconds with two decimals, half up; 12345 ms gives 12.35.
        BigDecimal seconds = BigDecimal.valueOf(endDate.getTime() - starttime.getTime()).divide(BigDecimal.valueOf(1000L), 2, BigDecimal.ROUND_HALF_UP);
        DynamicObject generallog = ctx.getGeneralLog();
        // Without a log object the suggestion is still written, but no timing or count is
        // recorded.
        if (generallog == null) {
            return;
        }
        generallog.set("stocknocount", materialCount);
        generallog.set("sugstarttime", starttime);
        generallog.set("sugendtime", endDate);
        generallog.set("sugsumtime", seconds);
        SaveServiceHelper.save(new DynamicObject[] {generallog});
    }

	/**
	 * Builds one insert parameter row in the column order of the entry SQL. Nulls are replaced per
	 * column: ids become 0L, quantities 0.0, calmethod "5", lastadjreason a single space,
	 * islongcyclemater "0" and stockupmode "G". The three time values are passed through
	 * unchanged, null included.
	 */
	private Object[] getValArr(Row row,int seq,Object id) {
		List<Object> valList = new ArrayList<Object>(16);
		valList.add(seq);
		valList.add(row.get("id")==null?0L:row.get("id"));
		valList.add(row.get("materialtype")==null?0L:row.get("materialtype"));
		valList.add(row.get("material")==null?0L:row.get("material"));
		valList.add(row.get("unit")==null?0L:row.get("unit"));
		valList.add(row.get("targetstock")==null?0.0:row.get("targetstock"));
		valList.add(row.get("forecastqty")==null?0.0:row.get("forecastqty"));
		valList.add(row.get("calstocklevel")==null?0.0:row.get("calstocklevel"));
		valList.add(row.get("specialreq")==null?0.0:row.get("specialreq"));
		valList.add(row.get("calmethod")==null?"5":row.get("calmethod"));
		valList.add(row.get("suggestqty")==null?0.0:row.get("suggestqty"));
		valList.add(row.get("lastadjreason")==null?" ":row.get("lastadjreason"));
		valList.add(row.get("islongcyclemater")==null?"0":row.get("islongcyclemater"));
		valList.add(row.get("actualintime"));
		valList.add(row.get("actualleavetime"));
		valList.add(row.get("reqtime"));
		//备货方式
		valList.add(row.get("stockupmode")==null? "G":row.get("stockupmode") );
		//主键id
		valList.add(id);
		return valList.toArray(new Object[0]);
	}

    @Override
    public String getHandlerName() {
        // Localized display name loaded from the module's resources by key.
        String handlerName = ResManager.loadKDString("生成通用备货建议", "GeneralSuggestHandler_0", "mmc-mds-common", new Object[0]);
        return handlerName;
    }

    private static String[] loadTarget4EqFieldArr = new String[] {"materialtype", "material", "unit", "forecastqty",};
    private DataSet loadTarget4Eq(long logId) {
        DataSet dataSet = null;
        if (logId > 0) {
            QFilter qFilter = new QFilter("logid.id", "=", logId);
            DataSet mainDataSet = QueryServiceHelper.queryDataSet("GeneralSuggestHandler", "mds_forecastbyeq",
                    String.join(",", loadTarget4EqFieldArr), new QFilter[] {qFilter}, null);
            // One row per material group, material and unit, with forecastqty summed.
            dataSet = mainDataSet.groupBy(new String[] {"materialtype", "material", "unit"}).sum("forecastqty").finish();
        }
        return dataSet;
    }

    private DataSet loadTarget4Time(long logId) {
        DataSet dataSet = null;
        if (logId > 0) {
            List<String> fields = getTarget4TimeSelectFields();
            String[] fieldArr = fields.toArray(new String[0]);
            // fieldArr is copied before id is appended, so id is queried and used as the join key
            // but is not selected into the returned set.
            fields.add("id");
            QFilter qFilter = new QFilter("logid.id", "=", logId);
            DataSet mainDataSet = QueryServiceHelper.queryDataSet("GeneralSuggestHandler", "mds_forecastbytime",
                String.join(",", fields), new QFilter[]{qFilter}, null);
            DataSet ataDataSet = QueryServiceHelper.queryDataSet("GeneralSuggestHandler", "mds_forecastbytime",
                     "id,atachapterno.fbasedataid as atachapterno", new QFilter[]{qFilter}, null);
            // Concatenates all ATA chapter ids of a forecast row into one string, which
            // handlerRequest later splits on commas.
            ataDataSet = ataDataSet.groupBy(new String[]{"id"}).groupConcat("atachapterno", "atachapterno").finish();
            dataSet = mainDataSet.leftJoin(ataDataSet).on("id", "id")
                    .select(fieldArr, new String[]{"atachapterno"}).finish();
        }
        return dataSet;
    }

    private List<String> getTarget4TimeSelectFields() {
        List<String> list = new LinkedList<String>();
        list.add("materialtype");
        list.add("material");
        list.add("unit");
        list.add("targetstock");
        list.add("islongcyclemater");
        list.add("actualintime");
        list.add("actualleavetime");
        list.add("reqtime");
        return list;
    }

    private void dbExecuteBatch(String updateSeqSql, List<Object[]> updateList) {
        // Every batch, for entries and ATA links alike, is executed on the scm route.
        DB.executeBatch(DBRoute.of("scm"), updateSeqSql, updateList);
    }

}
