/*
 * Turns the equipment-based target material rows held in the context into forecast rows. In one
 * AlgoX job it adds zeroed forecastqty and stockfactor columns and co-groups the rows with
 * material-group parameters on materialtype. The result then replaces this log's rows in
 * mds_forecastbyeq, and the timing fields on the shared general log are updated. targetstarttime
 * is only filled when still empty, so the recorded duration runs from whichever step set it first.
 */
package kd.mmc.mds.common.probability.generalbackup.handler;

import java.math.BigDecimal;
import java.util.Date;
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
import kd.mmc.mds.mservice.algox.ForecastByEqHandlerCoGroupFunction;

/**
 * description: generate forecast by equipment handler
 */
public class ForecastByEqHandler extends AbstractGeneralBackupCalcHandler {

    @Override
    public void handlerRequest(GeneralBackupContext ctx) {
        //记录开始时间
        Date curStartTime = new Date();
        // Used to stamp the result rows; the delete below reads ctx.getLogId() again to get the
        // same value.
        long logId = ctx.getLogId();
        GeneralBackupDef def = ctx.getDef();
        DataSet materialEqDataSet = ctx.getTargetMaterialEqDataSet();
        // With no equipment target data the method returns before opening a session, so neither
        // the table nor the log timing is touched.
        if(materialEqDataSet == null){
            return;
        }

        JobSession session = AlgoX.createSession(ForecastByEqHandler.class.getName(), ForecastByEqHandler.class.getName() + "_handlerRequest");

        //读取数据
        DataSetInput dataSetInput = new DataSetInput(materialEqDataSet);
        DataSetX dataSetX = session.fromInput(dataSetInput);

        //参数查询字段
        DynamicObject defaultParams = ProbabilityUtil.loadDefaultMaterialParam(
                "materialgroup,acstockfactor");
        // Parameters are limited to the definition's material groups, and materialgroup is aliased
        // to materialtype so it matches the co-group key. The defaults loaded just above are
        // handed to the co-group function.
        DataSet materialparam = ProbabilityUtil.loadMaterialParam(
                "materialgroup as materialtype,acstockfactor",  def.getMaterialGroupIdList());
        //读取数据
        DataSetInput paramDataSetInput = new DataSetInput(materialparam);
        DataSetX paramDataSetDataSetX = session.fromInput(paramDataSetInput);

        //预处理（结果字段）
        dataSetX = dataSetX.addFields(
                new Field[]{new Field("forecastqty", DataType.BigDecimalType), new Field("stockfactor", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

        //预处理
        dataSetX = dataSetX.coGroup(paramDataSetDataSetX,
                new ForecastByEqHandlerCoGroupFunction(dataSetX.getRowMeta(),
                        paramDataSetDataSetX.getRowMeta(), defaultParams)) //分组
                .on("materialtype", "materialtype");
        //输出
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        // The output id is taken before the job runs because it is the only way to read the result
        // back after commit.
        String outputId = output.getId();
        // This only registers the sink; nothing is computed until the session is committed.
        dataSetX.output(output);
        //提交
        try {
            // Runs the job and waits up to two hours; any failure propagates before the table is
            // deleted or written.
            session.commit(2, TimeUnit.HOURS);
        } catch (Exception e) {
            throw e;
        }

        //还原数据
        DataSet dataSet = session.readDataSet(outputId);
        // An org column is added from the context's org id, as a string, only when the job result
        // lacks one.
        if(!MdsAlgoUtils.existField(dataSet.getRowMeta(),"org")){
            dataSet = dataSet.addField(String.valueOf(ctx.getOrgId()),"org");
        }

        //设置数据库字段
        dataSet = ProbabilityDBHelper.addToDBFieldByProbabilityResult(dataSet, logId);

        // 写表mds_forecastbyeq
        try (TXHandle h = TX.required()) {
            // Delete and save share one transaction, and any failure marks it for rollback, so the
            // earlier rows for this log survive a failed save. Deleting first means a rerun with
            // the same log id replaces rows instead of duplicating them.
            try {
                DeleteServiceHelper.delete("mds_forecastbyeq", new QFilter[]{new QFilter("logid", "=", ctx.getLogId())});
                DataSetSaver saver = new DataSetSaver("mds_forecastbyeq");
                saver.init();
                saver.saveByDynamicObject(dataSet);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }

        // 保存日志，记录结束时间
        DynamicObject generallog = ctx.getGeneralLog();
        // A start time set earlier on the log is kept; only an empty one takes this handler's own
        // start time.
        Date starttime = generallog.getDate("targetstarttime");
        if(starttime == null){
            starttime = curStartTime;
            generallog.set("targetstarttime", starttime);
        }
        Date endDate = new Date();
        // Elapsed milliseconds to seconds at two decimals, half-up; 90500 ms gives 90.50.
        BigDecimal seconds = BigDecimal.valueOf(endDate.getTime() - starttime.getTime()).divide(BigDecimal.valueOf(1000), 2, BigDecimal.ROUND_HALF_UP);
        generallog.set("targetendtime", endDate);
        generallog.set("targetsumtime", seconds);
        // The log object is shared through the context, so later handlers see these field values
        // too.
        SaveServiceHelper.save(new DynamicObject[]{generallog});
    }

    @Override
    public String getHandlerName() {
        // The name comes from the mmc-mds-common resource under key ForecastByEqHandler_0, and the
        // escaped literal is the fallback text.
        String handlerName = ResManager.loadKDString("\u57fa\u4e8e\u672a\u6765\u8bbe\u5907\u7684\u9884\u6d4b", "ForecastByEqHandler_0", "mmc-mds-common");
        return handlerName;
    }

}
