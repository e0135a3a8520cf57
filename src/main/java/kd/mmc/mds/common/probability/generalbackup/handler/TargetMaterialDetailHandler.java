/*
 * Builds the target-material detail rows for one general-backup run and stores them under the
 * run's log id. Historical usage results come first, with their ATA chapter numbers merged in, and
 * pass through the probability conversion in an AlgoX session. A non-special definition then joins
 * general-plan time windows onto each row, while a special one gets default time fields instead.
 * The session result is copied into the context, extended with org and storage fields, and written
 * after existing rows for the log are deleted. handlerRequest needs def, logId, orgId and
 * generalLog already set on the context, and returns early, touching neither context nor database,
 * when history or plan data is missing.
 */
package kd.mmc.mds.common.probability.generalbackup.handler;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.algorithm.db.DataSetSaver;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.probability.model.GeneralBackupContext;
import kd.mmc.mds.common.probability.model.GeneralBackupDef;
import kd.mmc.mds.common.probability.util.ProbabilityDBHelper;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

//生成目标件清单
public class TargetMaterialDetailHandler extends AbstractGeneralBackupCalcHandler {

    /**
     * Reassigned from the context at the start of every handlerRequest call, so it reflects only
     * the latest run.
     */
    GeneralBackupDef def;

    @Override
    public void handlerRequest(GeneralBackupContext ctx) {
        // Captured before any loading so the recorded duration covers the whole handler, queries
        // included.
        Date starttime = new Date();
        this.def = ctx.getDef();
        long logId = ctx.getLogId();
        // Null only when logId is not positive, because loadHisUseDetail skips the queries in that
        // case.
        DataSet useDetail = loadHisUseDetail(logId);
        if (useDetail == null) {
            //没有历史使用数据，直接跳过
            return;
        }
        JobSession session = AlgoX.createSession(TargetMaterialDetailHandler.class.getName(),
                TargetMaterialDetailHandler.class.getName() + "_handlerRequest");
        //历史使用数据数据转换
        DataSetInput datasetInput = new DataSetInput(useDetail);
        // The session reads the loaded DataSet as its input; nothing runs until the commit below.
        DataSetX dataSetX = session.fromInput(datasetInput);
        dataSetX = ProbabilityUtil.transProbabilityRecordMaterialInventoryInfo(session, dataSetX);
        // The special flag from the definition decides whether time windows come from the general
        // plan or are filled with defaults.
        if (!def.isSpecial()) {
            DataSet generalPlan = ProbabilityUtil.loadGeneralPlan(logId);
            if (generalPlan == null) {
                //无通用件计划，不进行数据处理
                return;
            }
            //按客户、机型、检修类型计算离开到达时间
            generalPlan = generalPlan.groupBy(new String[]{"customer", "actype", "checktype"})
                    .max("actualleavetime", "actualleavetime")
                    .min("actualintime", "actualintime")
                    .min("actualintime", "reqtime")
                    .finish();
            // After grouping, each customer, aircraft type and check type has one row: in-times of
            // the 3rd and 5th and leave-times of the 8th and 10th give actualintime and reqtime
            // the 3rd and actualleavetime the 10th.
            DataSetInput generalPlanDataSetInput = new DataSetInput(generalPlan);
            DataSetX generalPlanDataSetX = session.fromInput(generalPlanDataSetInput);
            //数据关联
            JoinDataSetX joinDataSetX = dataSetX.join(generalPlanDataSetX)
                    .on("customer", "customer")
                    .on("actype", "actype")
                    .on("checktype", "checktype");
            // Keeps every usage column from the left side and adds only the three time columns
            // from the grouped plan.
            dataSetX = joinDataSetX.select(MdsAlgoUtils.getAllField(dataSetX.getRowMeta()), new String[]{"actualleavetime", "actualintime", "reqtime"});
            // Rows that went through the plan join are marked true, and special rows get false in
            // the other branch.
            dataSetX = dataSetX.addFields(new Field[]{new Field("targetflag", DataType.BooleanType)}, new Object[]{true});
        } else {
            //特殊通用件，补充默认字段
            dataSetX = dataSetX.addFields(new Field[]{new Field("targetflag", DataType.BooleanType), new Field("actualleavetime", DataType.DateType), new Field("actualintime", DataType.DateType), new Field("reqtime", DataType.DateType)}, new Object[]{false, null, null, new Date()});
        }
        // The output is registered before the commit, and its id is kept so the result can be read
        // back once the job finishes.
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        String outputId = output.getId();
        dataSetX.output(output);

        try {
            // Runs the session job and waits up to two hours for it.
            session.commit(2, TimeUnit.HOURS);
        } catch (Exception e) {
            throw e;
        }

        DataSet dataSet = session.readDataSet(outputId);
        // A copy goes into the context so that the transformations and the save below, which
        // consume dataSet, leave the context's rows unread.
        ctx.setTargetMaterialDetailDataSet(dataSet.copy());


        // org is added only when the conversion did not already produce it, and it holds the
        // context's org id as a string.
        if (!MdsAlgoUtils.existField(dataSet.getRowMeta(), "org")) {
            dataSet = dataSet.addField(String.valueOf(ctx.getOrgId()), "org");
        }
        dataSet = ProbabilityDBHelper.addToDBFieldByProbabilityResult(dataSet, logId);
        // Delete and save share one transaction, and any failure marks it for rollback so the old
        // rows for this log come back instead of being lost; rerunning the same log replaces its
        // rows.
        try (TXHandle h = TX.required()) {
            try {
                //保存到目标件清单明细表
                DeleteServiceHelper.delete("mds_targetmaterial", new QFilter[]{new QFilter("logid", "=", ctx.getLogId())});
                DataSetSaver saver = new DataSetSaver("mds_targetmaterial");
                saver.init();
                saver.saveByDynamicObject(dataSet);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }

        Date endDate = new Date();
        // Elapsed milliseconds become seconds with two decimals rounded half up, so 12345 ms gives
        // 12.35.
        BigDecimal seconds = BigDecimal.valueOf(endDate.getTime() - starttime.getTime()).divide(BigDecimal.valueOf(1000L), 2, BigDecimal.ROUND_HALF_UP);
        //更新开始时间和结束时间
        DynamicObject generallog = ctx.getGeneralLog();
        // The general log from the context must be non-null, or these calls fail after the detail
        // rows are already saved.
        generallog.set("targetstarttime", starttime);
        generallog.set("targetendtime", endDate);
        generallog.set("targetsumtime", seconds);
        SaveServiceHelper.save(new DynamicObject[]{generallog});
    }

    //加载历史使用清单
    private DataSet loadHisUseDetail(long logId) {
        // Stays null when logId is not positive, which tells the caller to skip the handler.
        DataSet dataSet = null;
        if (logId > 0L) {
            DynamicObject generallog = BusinessDataServiceHelper.loadSingle(logId, "mds_generallog");
            // Usage rows are filtered by the history-use calculation log that the general log
            // references, not by this log's own id.
            long hisUseCalcLogId = generallog.getLong("hisusecalclog.id");
            List<String> fields = getHisUseSelectFields();
            // The array is taken before "id" is appended, so id is queried for the join but left
            // out of the final columns.
            String[] fieldArr = fields.toArray(new String[0]);
            fields.add("id");
            QFilter qFilter = new QFilter("logid.id", "=", hisUseCalcLogId);
            DataSet mainDataSet = QueryServiceHelper.queryDataSet("TargetMaterialDetailHandler", "mds_hisuseresult", String.join(",", fields), new QFilter[]{qFilter}, null);
            // ATA chapter numbers are multi-valued, so they are queried separately and yield one
            // row per value for each id.
            DataSet ataDataSet = QueryServiceHelper.queryDataSet("TargetMaterialDetailHandler", "mds_hisuseresult", "id,atachapterno.fbasedataid as atachapterno", new QFilter[]{qFilter}, null);
            // Collapses the chapter numbers of each id into one concatenated value so the join
            // below stays one row per usage row.
            ataDataSet = ataDataSet.groupBy(new String[]{"id"}).groupConcat("atachapterno", "atachapterno").finish();
            // A left join keeps usage rows that have no chapter numbers.
            dataSet = mainDataSet.leftJoin(ataDataSet).on("id", "id").select(fieldArr, new String[]{"atachapterno"}).finish();
        }

        return dataSet;
    }

    //返回历史使用清单所选字段
    private List<String> getHisUseSelectFields() {
        // Must be a mutable list because the caller appends "id" to it after copying it to an
        // array.
        List<String> list = new LinkedList<>();
        list.add("customer");
        list.add("actype");
        list.add("checktype");
        list.add("material");
        list.add("materialtype");
        list.add("unit");
        list.add("qty");
        list.add("qty12m");
        list.add("insupplyqty");
        list.add("custosupplyqty");
        list.add("usemonthcount");
        list.add("averageqty");
        list.add("averageqty12m");
        list.add("averagedayqty");
        list.add("averageyearqty");
        list.add("monthstandadev");
        list.add("standadev12m");
        list.add("daystandadev");
        list.add("daystandadev12m");
        list.add("ordercountall");
        list.add("ordercount1");
        list.add("ordercount2");
        list.add("ordercount3");
        list.add("ordercount4");
        list.add("ordercount5");
        list.add("ordercount6");
        list.add("ordercount7");
        list.add("ordercount8");
        list.add("ordercount9");
        list.add("ordercount10");
        list.add("ordercount11");
        list.add("ordercount12");
        list.add("qcode");
        list.add("quarter1");
        list.add("quarter2");
        list.add("quarter3");
        list.add("quarter4");
        list.add("mqty1");
        list.add("mqty2 ");
        list.add("mqty3");
        list.add("mqty4");
        list.add("mqty5");
        list.add("mqty6");
        list.add("mqty7");
        list.add("mqty8");
        list.add("mqty9");
        list.add("mqty10");
        list.add("mqty11");
        list.add("mqty12");
        list.add("isgeneral");
        list.add("avgdelivery");
        list.add("longcycle");
        list.add("islongcyclemater");
        list.add("beforematerialnumber");
        list.add("beforematerialname");
        list.add("beforeunitname");
        list.add("supplyresp");
        list.add("materialchange");
        list.add("conmtypename");
        list.add("conmtypenumber");
        list.add("conmtypeid");
        return list;
    }

    @Override
    public String getHandlerName() {
        // Returns the name loaded through ResManager under this resource key, with the Chinese
        // text as its default.
        String handlerName = ResManager.loadKDString("生成目标件清单明细。", "TargetMaterialDetailHandler_0", "mmc-mds-common", new Object[0]);
        return handlerName;
    }
}
