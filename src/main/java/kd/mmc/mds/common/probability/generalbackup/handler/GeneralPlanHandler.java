/*
 * Fills mds_generalplan for the current log from a data fetch set. The plan list is fetched,
 * stamped with database fields and an org, and counted by bill, aircraft type, customer and check
 * type. It is then stored in place of this log's earlier rows. The plan timing and the four counts
 * are written onto the shared general log.
 */
package kd.mmc.mds.common.probability.generalbackup.handler;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.algorithm.db.DataSetSaver;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.datafetch.DataFetchUtil;
import kd.mmc.mds.common.probability.model.GeneralBackupContext;
import kd.mmc.mds.common.probability.model.GeneralBackupDef;
import kd.mmc.mds.common.probability.util.ProbabilityDBHelper;

/**
 * description: generate general plan handler
 */
public class GeneralPlanHandler extends AbstractGeneralBackupCalcHandler {

    @Override
    public void handlerRequest(GeneralBackupContext ctx) {
        // Plan timing always starts here; it is not merged with an earlier start time.
        Date starttime = new Date();
        GeneralBackupDef def = ctx.getDef();

        //数据接入方案
        Long datafetchsetId = def.getGeneralplanId();
        // With no data fetch set the handler returns without an error message and without touching
        // the log.
        if (datafetchsetId == null || datafetchsetId <= 0) {
            //数据接入方案为空值
            return;
        }
        //判断实体
        String targetEntityName = DataFetchUtil.getTargetEntityName(datafetchsetId);
        // Other target entities stop the step with an error message on the context, before any
        // data is fetched.
        if (!supportEntity(targetEntityName)) {
            //不支持的实体字段映射。
            ctx.setErrMsg(ResManager.loadKDString("\u4e0d\u652f\u6301\u7684\u5b9e\u4f53\u5b57\u6bb5\u6620\u5c04\u3002", "GeneralPlanHandler_1", "mmc-mds-common"));
            return;
        }

        //备货清单
        DataSet dataSet = DataFetchUtil.fetchDataBySetId(datafetchsetId);

        //设置数据库字段
        dataSet = ProbabilityDBHelper.addToDBFieldBySample(dataSet, ctx.getLogId());
        //设置组织
        Field orgField = dataSet.getRowMeta().getField("org", false);
        // An org column from the context's org id is added only when the fetched data has none.
        if (orgField == null) {
            dataSet = dataSet.addField(String.valueOf(ctx.getOrgId()), "org");
        }


        //备货清单数
        int plancount = 0;
        //飞机类型数
        int actypecount = 0;
        //客户数
        int customercount = 0;
        //检查类型数
        int checktypecount = 0;

        //按单据编号计数
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "billno")) {
            // Each count works on dataSet.copy(), leaving the original dataSet for the save below.
            plancount = dataSet.copy().count("billno", true);
        }
        //按飞机机型计数
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "actype")) {
            // Rows with actype 0 or below are filtered out before counting; billno above is
            // counted without a filter.
            actypecount = dataSet.copy().filter("actype > 0").count("actype", true);
        }
        //客户计数
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "customer")) {
            customercount = dataSet.copy().filter("customer > 0").count("customer", true);
        }

        //检查类型数
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "checktype")) {
            checktypecount = dataSet.copy().filter("checktype > 0").count("checktype", true);
        }


        // Delete-then-save under one transaction, with rollback on any failure, so this log's
        // earlier plan rows survive a failed save.
        try (TXHandle h = TX.required()) {
            try {
                DeleteServiceHelper.delete("mds_generalplan", new QFilter[]{new QFilter("logid", "=", ctx.getLogId())});
                DataSetSaver saver = new DataSetSaver("mds_generalplan");
                saver.init();
                saver.saveByDynamicObject(dataSet);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }

        //结束时间
        Date endDate = new Date();
        // Milliseconds to seconds at two decimals, half-up; 2004 ms gives 2.00.
        BigDecimal seconds = BigDecimal.valueOf(endDate.getTime() - starttime.getTime()).divide(BigDecimal.valueOf(1000), 2, BigDecimal.ROUND_HALF_UP);

        //保存日志，记录结束时间
        DynamicObject generallog = ctx.getGeneralLog();
        generallog.set("planstarttime", starttime);
        generallog.set("planendtime", endDate);
        generallog.set("plansumtime", seconds);
        // A count stays 0 when its column is absent from the fetched data.
        generallog.set("plancount", plancount);
        generallog.set("actypecount", actypecount);
        generallog.set("customercount", customercount);
        generallog.set("checktypecount", checktypecount);
        SaveServiceHelper.save(new DynamicObject[]{generallog});
    }

    @Override
    public String getHandlerName() {
        String handlerName = ResManager.loadKDString("\u751f\u6210\u901a\u7528\u5907\u8d27\u8ba1\u5212\u6e05\u5355", "GeneralPlanHandler_0", "mmc-mds-common");
        return handlerName;
    }

    /**
     * Exact, case-sensitive match against three entity names; a null name returns false.
     */
    private boolean supportEntity(String targetEntityName) {
        return "mds_sample".equals(targetEntityName)
                || "mds_mroplan".equals(targetEntityName)
                || "mds_generalplan".equals(targetEntityName);
    }


}
