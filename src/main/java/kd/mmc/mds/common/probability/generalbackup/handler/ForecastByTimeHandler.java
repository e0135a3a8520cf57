/*
 * Turns the time-based target material rows held in the context into forecast rows in one AlgoX
 * job. The job first keeps a fixed set of seventeen columns and passes them through
 * ProbabilityUtil.transProbabilityRecordMaterialBackup. It then adds eight zeroed result and
 * factor columns and co-groups the rows with material-group parameters on materialtype. The result
 * replaces this log's rows in mds_forecastbytime. targetstarttime on the shared general log is
 * filled only if still empty, while targetendtime and targetsumtime are always overwritten.
 */
package kd.mmc.mds.common.probability.generalbackup.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.algorithm.db.DataSetSaver;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.probability.model.GeneralBackupContext;
import kd.mmc.mds.common.probability.model.GeneralBackupDef;
import kd.mmc.mds.common.probability.util.ProbabilityDBHelper;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;
import kd.mmc.mds.mservice.algox.ForecastByTimeHandlerCoGroupFunction;

/**
 * description: generate forecast by time handler
 */
public class ForecastByTimeHandler extends AbstractGeneralBackupCalcHandler {

    @Override
    public void handlerRequest(GeneralBackupContext ctx) {
        //记录开始时间
        Date curStartTime = new Date();
        // Stamped onto every result row through ProbabilityDBHelper; the delete below reads the
        // same id from ctx again.
        long logId = ctx.getLogId();
        GeneralBackupDef def = ctx.getDef();
        // A null dataset means there are no time-based targets; the handler returns without
        // writing anything, and the log's end time stays as it was.
        DataSet materialTimeDataSet = ctx.getTargetMaterialTimeDataSet();
        if(materialTimeDataSet == null){
            return;
        }

        // The session is named after this class; the result dataset is read from it once commit
        // has run.
        JobSession session = AlgoX.createSession(ForecastByTimeHandler.class.getName(), ForecastByTimeHandler.class.getName() + "_handlerRequest");

        //读取数据
        DataSetInput dataSetInput = new DataSetInput(materialTimeDataSet);
        DataSetX dataSetX = session.fromInput(dataSetInput);

        //字段
        List<String> fieldNameList = new ArrayList<>(16);
        // Every later step sees only the columns in this list, so a column needed after the
        // transform has to be added here.
        fieldNameList.add("materialtype");
        fieldNameList.add("material");
        fieldNameList.add("unit");
        fieldNameList.add("qty");
        fieldNameList.add("ordercountall");
        fieldNameList.add("usemonthcount");
        fieldNameList.add("averageqty");
        fieldNameList.add("averagedayqty");
        fieldNameList.add("daystandadev");
        fieldNameList.add("shelflife");
        fieldNameList.add("qcode");
        fieldNameList.add("isgeneral");
        fieldNameList.add("islongcyclemater");
        fieldNameList.add("actualintime");
        fieldNameList.add("actualleavetime");
        fieldNameList.add("reqtime");
        fieldNameList.add("atachapterno");
        // select keeps exactly the listed columns in list order and drops everything else from the
        // input rows.
        dataSetX = dataSetX.select(fieldNameList.toArray(new String[0]));
        //转中间表
        dataSetX = ProbabilityUtil.transProbabilityRecordMaterialBackup(session, dataSetX);
        //结果字段
        Field[] addFields = {//计算结果
                new Field("safestock", DataType.BigDecimalType),
                new Field("rop", DataType.BigDecimalType),
                new Field("roq", DataType.BigDecimalType),
                new Field("targetstock", DataType.BigDecimalType),
                //系数
                new Field("quarterfactor", DataType.BigDecimalType),
                new Field("stockfactor", DataType.BigDecimalType),
                new Field("servicefactor", DataType.BigDecimalType),
                new Field("deliveryfactor", DataType.BigDecimalType)
        };
        //字段默认值
        Object[] addValues = {
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
        };
        //预处理（结果字段）
        dataSetX = dataSetX.addFields(addFields, addValues);

        //参数查询字段
        DynamicObject defaultParams = ProbabilityUtil.loadDefaultMaterialParam(
                "materialgroup,quarterfactor,stockfactor,servicefactor,deliveryfactor,deliveryfactorno,avgdelivery,delstandadev");
        // Eight parameter columns are loaded per material group, limited to the definition's
        // groups. materialgroup is aliased to materialtype to match the co-group key. The defaults
        // above load the same columns without the alias and go to the co-group function for the
        // fallback values.
        DataSet materialparam = ProbabilityUtil.loadMaterialParam(
                "materialgroup as materialtype,quarterfactor,stockfactor,servicefactor,deliveryfactor,deliveryfactorno,avgdelivery,delstandadev",
                def.getMaterialGroupIdList());
        //读取数据
        DataSetInput paramDataSetInput = new DataSetInput(materialparam);
        // Both inputs must belong to the same session so they can be co-grouped within one job.
        DataSetX paramDataSetDataSetX = session.fromInput(paramDataSetInput);

        //预处理
        dataSetX = dataSetX.coGroup(paramDataSetDataSetX,
                new ForecastByTimeHandlerCoGroupFunction(dataSetX.getRowMeta(),
                        paramDataSetDataSetX.getRowMeta(), defaultParams)) //分组
                .on("materialtype", "materialtype");
        //输出
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        // The output id is kept so readDataSet can find the result after commit.
        String outputId = output.getId();
        dataSetX.output(output);
        //提交
        try {
            // The whole pipeline runs here, with a two-hour wait limit, and any exception
            // propagates before the table is modified.
            session.commit(2, TimeUnit.HOURS);
        } catch (Exception e) {
            throw e;
        }

        //还原数据
        DataSet dataSet = session.readDataSet(outputId);
        // An org column is added from the context's org id, as a string, only when the result
        // lacks one.
        if(!MdsAlgoUtils.existField(dataSet.getRowMeta(),"org")){
            dataSet = dataSet.addField(String.valueOf(ctx.getOrgId()),"org");
        }

        //设置数据库字段
        dataSet = ProbabilityDBHelper.addToDBFieldByProbabilityResult(dataSet, logId);

        //写表mds_forecastbytime
        try (TXHandle h = TX.required()) {
            try {
                // Delete-then-save under one transaction; a failure marks rollback so the previous
                // rows for this log remain, and a rerun replaces rows rather than appending.
                DeleteServiceHelper.delete("mds_forecastbytime", new QFilter[]{new QFilter("logid", "=", ctx.getLogId())});
                DataSetSaver saver = new DataSetSaver("mds_forecastbytime");
                saver.init();
                saver.saveByDynamicObject(dataSet);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }

        //保存日志，记录结束时间
        DynamicObject generallog = ctx.getGeneralLog();
        // The log is shared through the context, so a start time written by an earlier handler
        // wins over this one's.
        Date starttime = generallog.getDate("targetstarttime");
        if(starttime == null){
            starttime = curStartTime;
            generallog.set("targetstarttime", starttime);
        }
        Date endDate = new Date();
        // Milliseconds to seconds at two decimals, half-up; 1235 ms gives 1.24.
        BigDecimal seconds = BigDecimal.valueOf(endDate.getTime() - starttime.getTime()).divide(BigDecimal.valueOf(1000), 2, BigDecimal.ROUND_HALF_UP);
        // The end time and total are overwritten on every run, so the log reflects the last
        // handler to save.
        generallog.set("targetendtime", endDate);
        generallog.set("targetsumtime", seconds);
        SaveServiceHelper.save(new DynamicObject[]{generallog});
    }

    @Override
    public String getHandlerName() {
        // The name comes from the mmc-mds-common resource under key ForecastByTimeHandler_0, and
        // the escaped literal is the fallback.
        String handlerName = ResManager.loadKDString("\u751f\u6210\u57fa\u4e8e\u65f6\u95f4\u7684\u9884\u6d4b\u3002", "ForecastByTimeHandler_0", "mmc-mds-common");
        return handlerName;
    }

}
