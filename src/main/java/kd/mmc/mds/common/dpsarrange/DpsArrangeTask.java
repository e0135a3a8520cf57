/*
 * Runs the scheduled daily production arrangement for one arrangement set. It resolves the set id
 * from the task arguments or, when the run is not a customer run, from an enabled default set with
 * status C. It writes run states B, C or D through the execute log recorder. While holding a
 * modify mutex on the set, it clears the set's old rows in mds_dpstable. It checks that the
 * forecast and daily plans linked by the set's two versions exist and pass the status checkboxes,
 * then loads both plans' detail rows grouped by material. Each forecast material then goes through
 * a fixed handler chain on its own DpsArrangeBO before its result is stored.
 */
package kd.mmc.mds.common.dpsarrange;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.dpsarrange.handler.AbstractDPSArrangeCalcHandler;
import kd.mmc.mds.common.dpsarrange.handler.impl.DPSArrangeBaremarginDataHandler;
import kd.mmc.mds.common.dpsarrange.handler.impl.DPSArrangeBaseDataHandler;
import kd.mmc.mds.common.dpsarrange.handler.impl.DPSArrangeDPSPlanDataHandler;
import kd.mmc.mds.common.dpsarrange.handler.impl.DPSArrangeDeliveryDataHandler;
import kd.mmc.mds.common.dpsarrange.handler.impl.DPSArrangeOtherCalcHandler;
import kd.mmc.mds.common.dpsarrange.handler.impl.DPSArrangeSOPPlanDataHandler;
import kd.mmc.mds.common.dpsarrange.handler.impl.DPSArrangeStockDataHandler;
import kd.mmc.mds.common.dpsarrange.handler.impl.DPSArrangeWorkOrderDataHandler;
import kd.mmc.mds.common.dpsarrange.log.KDCloudMdsExecuteLogRecorder;
import kd.mmc.mds.common.dpsarrange.pojo.CalcDatePOJO;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;
import kd.mmc.mds.common.dpsarrange.pojo.PlanDataEntity;
import kd.mmc.mds.common.dpsarrange.util.DpsArrangeUtil;
import kd.mmc.mds.common.util.CalcuColumns;

/**
 * 日生产计划排产生产任务类
 */
public class DpsArrangeTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DpsArrangeTask.class);
    /**
     * Route to the scm database, used by buildPlanData's raw query on the forecast detail table.
     */
    private static DBRoute pur = new DBRoute("scm");

    @Override
    public void execute(RequestContext ctx, Map<String, Object> arg) throws KDException {
        // Zero means no set was chosen. It stays zero when the argument is missing or is not a
        // Long, so an Integer or String id is ignored and the default-set lookup below decides.
        Long dpsArrangeSetID = 0L;
        DynamicObject dpsarrangeset;
        Object dpsArrangeSetIDObj = arg.get("dpsArrangeSetID");
        Object customerRun = arg.get("customerRun");
        if (dpsArrangeSetIDObj instanceof Long) {
            dpsArrangeSetID = (Long) dpsArrangeSetIDObj;
        }
        // The default set is looked up only when customerRun is not "1" and no id came in. The
        // filter requires enable 1, status C and isfault 1, so a customer run with no id falls
        // straight through to the not-found error.
        if (!"1".equals(customerRun) && dpsArrangeSetID == 0) {
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and("status", "=", "C");
            qFilter.and("isfault", "=", "1");
            dpsarrangeset = BusinessDataServiceHelper.loadSingleFromCache("mds_dpsarrangeset",
                    new QFilter[]{qFilter});
            if (dpsarrangeset != null) {
                dpsArrangeSetID = dpsarrangeset.getLong("id");
            }
        }
        // Without a set (no default set, id 0 or a deleted id) there is nothing to log against:
        // the task ends with the not-found business error before the run log is created.
        if (BusinessDataServiceHelper.loadSingleFromCache(dpsArrangeSetID, "mds_dpsarrangeset") == null) {
            logger.error("找不到日生产计划待排产表定义");
            throw new KDBizException(ResManager.loadKDString("找不到日生产计划待排产表定义。",
                    "DpsArrangeTask_0",
                    "mmc-mds-common", new Object[0]));
        }

        // The start time goes in when the recorder is created, and B is logged before the mutex
        // attempt, so a run that fails to lock is still recorded, as D.
        KDCloudMdsExecuteLogRecorder recorder = new KDCloudMdsExecuteLogRecorder(dpsArrangeSetID, System.currentTimeMillis());
        recorder.updateLog("B", null, null);
        StringBuilder err = new StringBuilder();
        // If the set is already held for modify, the run ends as D with the text the mutex helper
        // left in err, and no table data is touched.
        if (!MutexHelper.require("mds_dpsarrangeset", String.valueOf(dpsArrangeSetID), "modify", true, err)) {
            recorder.updateLog("D", System.currentTimeMillis(), err.toString());
        } else {
            try {
                // The set's previous results are cleared before recalculation, so each successful
                // run writes a full fresh result for this set.
                DpsArrangeUtil.deleteTableData("mds_dpstable", dpsArrangeSetID);
                executeTask("1".equals(customerRun), dpsArrangeSetID);
                recorder.updateLog("C", System.currentTimeMillis(), null);
            } catch (KDException ex) {
                recorder.updateLog("D", System.currentTimeMillis(), ex.getMessage());
                logger.error("计算异常：" + ExceptionUtils.getExceptionStackTraceMessage(ex), ex);
            } catch (Exception e) {
                recorder.updateLog("D", System.currentTimeMillis(), e.getMessage());
                logger.error("计算出错：" + ExceptionUtils.getExceptionStackTraceMessage(e), e);
            } finally {
                // The lock is released only on this branch, where it was acquired, whether the
                // calculation succeeded or threw.
                CalcuColumns.releaseLock("mds_dpsarrangeset", "modify", String.valueOf(dpsArrangeSetID));
            }
        }
    }

    /**
     * @description 日生产计划排产定时任务执行方法
     */
    private void executeTask(boolean isCustomerRun, final Long dpsarrangesetID) {
        // 查询日生产计划待排产表件版本
        final DynamicObject dpsarrangeset = BusinessDataServiceHelper.loadSingleFromCache(dpsarrangesetID, "mds_dpsarrangeset");
        // The set is loaded again here; the null branch repeats execute's not-found error for
        // callers that reach this method another way.
        if (dpsarrangeset != null) {
            DynamicObject sopvrds = dpsarrangeset.getDynamicObject("sopvrds");
            DynamicObject dpsvrds = dpsarrangeset.getDynamicObject("vrds");
            // Both the forecast version (sopvrds) and the daily plan version (vrds) are required;
            // if either is missing, the run fails with the empty-version error.
            if (sopvrds != null && dpsvrds != null) {
                // 勾选"预测计划排产且单据状态只能为已审核"
                final boolean dpsstatuscheckbox = dpsarrangeset.getBoolean("dpsstatuscheckbox");
                final boolean sopstatuscheckbox = dpsarrangeset.getBoolean("sopstatuscheckbox");

                Long sopvrdsPk = sopvrds.getLong("id");
                Long dpsvrdsPk = dpsvrds.getLong("id");

                // One query fetches the mds_data rows for both versions. The loop matches each row
                // by fcvrnnum to set that plan's id and bill status. If several rows share a
                // version, the last one iterated wins. An id of 0 with status A means no row was
                // found.
                QFilter filter = new QFilter("fcvrnnum", "in", new Object[]{sopvrds.getPkValue(), dpsvrds.getPkValue()});
                QFilter[] filters = {filter};
                DynamicObjectCollection mdsdataConllection = QueryServiceHelper.query("mds_data", "id,billstatus,fcvrnnum", filters);
                long sopPlanPk = 0L;
                long dpsplanPk = 0L;
                String sopBillStatus = "A";
                String dpsBillStatus = "A";
                for (DynamicObject dynamicObject : mdsdataConllection) {
                    if (sopvrdsPk.equals(dynamicObject.getLong("fcvrnnum"))) {
                        sopPlanPk = dynamicObject.getLong("id");
                        sopBillStatus = dynamicObject.getString("billstatus");
                    }
                    if (dpsvrdsPk.equals(dynamicObject.getLong("fcvrnnum"))) {
                        dpsplanPk = dynamicObject.getLong("id");
                        dpsBillStatus = dynamicObject.getString("billstatus");
                    }
                }

                // 判断产品预测计划是否存在
                if (sopPlanPk == 0) {
                    throw new KDBizException(ResManager.loadKDString("预测计划不存在，请检查。",
                            "DpsArrangeTask_2",
                            "mmc-mds-common", new Object[0]));
                }
                if (dpsplanPk == 0) {
                    throw new KDBizException(ResManager.loadKDString("日生产计划不存在，请检查。",
                            "DpsArrangeTask_3",
                            "mmc-mds-common", new Object[0]));
                }

                // 判断是否勾选"预测计划排产且单据状态只能为已审核"
                if (dpsstatuscheckbox && !"C".equals(dpsBillStatus)) {
                    throw new KDBizException(ResManager.loadKDString("日生产计划单据未确认，请检查。",
                            "DpsArrangeTask_4",
                            "mmc-mds-common", new Object[0]));
                }

                // 判断预测计划是否勾选"已审核"
                if (sopstatuscheckbox && !"C".equals(sopBillStatus)) {
                    throw new KDBizException(ResManager.loadKDString("预测计划单据未确认，请检查。",
                            "DpsArrangeTask_5",
                            "mmc-mds-common", new Object[0]));
                }

                Date lastupdatetime = new Date();
                // 表件级运算，获取所有相关时间点
                CalcDatePOJO calcDate = DpsArrangeUtil.getCalcDate(lastupdatetime);
                // The forecast window runs from the start of the current month to the end of next
                // month. The daily plan window starts at the same end date but may be extended
                // below.
                Date startDate = calcDate.getCurMonthStart();
                Date endDate = calcDate.getNextMonthEnd();
                Date dpsEndDate = calcDate.getNextMonthEnd();

                // The daily plan window ends at the later of next month's end and current week
                // start plus (weeknum + 1) weeks, so it holds every week row.
                int weeknum = dpsarrangeset.getInt("weeknum");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(calcDate.getCurWeekStart());
                calendar.add(Calendar.DATE, (weeknum + 1) * 7);
                // Example: next month ends Aug 31, the current week starts Jul 28 and weeknum is
                // 6. Adding 49 days gives Sep 15, which is later, so the daily plan is read up to
                // Sep 15. With weeknum 2 the sum is Aug 18, so Aug 31 is kept.
                dpsEndDate = dpsEndDate.compareTo(calendar.getTime()) > 0 ? dpsEndDate : calendar.getTime();

                // 作为计算参数
                List<Date> calcDateList = DpsArrangeUtil.getDPSPlanCalcDateList(calcDate.getCurWeekStart(), weeknum);
                // 查询FC附表
                Map<Long, List<PlanDataEntity>> sopEntity = buildPlanData(sopPlanPk, startDate, endDate);

                // 日生产数据
                Map<Long, List<PlanDataEntity>> dpsEntity = buildPlanData(dpsplanPk, calcDate.getCurWeekStart().before(startDate) ? calcDate.getCurWeekStart() : startDate, dpsEndDate);
                logger.info("DPS arrange运算时间点为：" + calcDate);
                logger.info("DPS arrange周计划时间点：" + calcDateList);
                // Only materials that have forecast rows in the forecast window are processed. A
                // material found only in the daily plan is never visited. The daily plan was read
                // from the earlier of the current week start and the month start, so a week that
                // began last month is still covered.
                calcByMaterialIDSet(sopEntity.keySet(), dpsarrangesetID, sopEntity, dpsEntity, lastupdatetime, calcDate, calcDateList);
            } else {
                throw new KDBizException(ResManager.loadKDString("日生产计划待排产表定义版本为空。",
                        "DpsArrangeTask_1",
                        "mmc-mds-common", new Object[0]));
            }
        } else {
            logger.error("找不到日生产计划待排产表定义");
            throw new KDBizException(ResManager.loadKDString("找不到日生产计划待排产表定义。",
                    "DpsArrangeTask_0",
                    "mmc-mds-common", new Object[0]));
        }

    }

    /**
     * Reads one plan's detail rows with fdatenode between the two dates, both ends inclusive, and
     * groups them into lists by material id. Rows keep the order the database returns them in,
     * since the query has no ORDER BY. The result is empty when nothing matches. The DataSet is
     * closed in finally even if reading a row fails.
     */
    private Map<Long, List<PlanDataEntity>> buildPlanData(Long mdsdataId, Date startDate, Date endDate) {
        Map<Long, List<PlanDataEntity>> result = new HashMap<>(16);
        // The single bound parameter makes "in (?)" behave as an equality test on fid.
        String queryMainSql = "select fmaterialid,fdatenode,ffcqty,fprodorg from T_MDS_FCDATADTLENT where fid in (?) and fdatenode>= ? and fdatenode<= ?";
        DataSet queryMainData = DB.queryDataSet("queryFcData", pur,
                queryMainSql, new Object[]{mdsdataId, startDate, endDate});
        Iterator<Row> iteratorMain = queryMainData.iterator();
        try {

            while (iteratorMain.hasNext()) {
                Row row = iteratorMain.next();
                Long fmaterialid = row.getLong("fmaterialid");
                Date fdatenode = row.getDate("fdatenode");
                BigDecimal ffcqty = row.getBigDecimal("ffcqty");
                Long fprodorg = row.getLong("fprodorg");

                PlanDataEntity dataEntity = new PlanDataEntity();
                dataEntity.setMaterialid(fmaterialid);
                dataEntity.setDatenode(fdatenode);
                dataEntity.setFcqty(ffcqty);
                dataEntity.setProdorg(fprodorg);
                // The list for a material is created the first time that material appears. A null
                // fmaterialid is kept as a null key in the HashMap.
                List<PlanDataEntity> dataEntities = result.get(fmaterialid);
                if (dataEntities == null) {
                    dataEntities = new LinkedList<>();
                    result.put(fmaterialid, dataEntities);
                }
                dataEntities.add(dataEntity);
            }
        } finally {
            queryMainData.close();
        }
        return result;
    }

    /**
     * Materials are calculated one after another. Each one's result is stored before the next
     * starts, so an exception partway through leaves the earlier materials' results in place and
     * skips the rest.
     */
    private void calcByMaterialIDSet(Set<Long> materialIDSet, Long dpsarrangesetID, Map<Long, List<PlanDataEntity>> sopEntity, Map<Long, List<PlanDataEntity>> dpsEntity,
                                     Date lastupdatetime, CalcDatePOJO calcDate, List<Date> calcDateList) {
        for (Long materialId : materialIDSet) {
            calcByMaterialId(materialId, dpsarrangesetID, lastupdatetime, sopEntity, dpsEntity, calcDate, calcDateList);
        }
    }

    /**
     * 按物料执行计算并保存结果
     */
    private void calcByMaterialId(Long materialId, Long dpsarrangesetID, Date lastupdatetime, Map<Long, List<PlanDataEntity>> sopEntity, Map<Long, List<PlanDataEntity>> dpsEntity,
                                  CalcDatePOJO calcDate, List<Date> calcDateList) {
        // 创建单据处理对象
        DpsArrangeBO bo = new DpsArrangeBO();
        // 表件
        bo.setDpsarrangeset(dpsarrangesetID);
        // 物料
        bo.setMitem(materialId);
        // 本次运行时间
        bo.setLastupdatetime(lastupdatetime);
        // The complete plan maps, not just this material's rows, are given to every BO. The
        // handlers share them for the whole run.
        bo.setSopEntity(sopEntity);
        bo.setDpsEntity(dpsEntity);
        bo.setCalcDate(calcDate);
        bo.setCalcDateList(calcDateList);

        // 物料计算过程
        AbstractDPSArrangeCalcHandler handler = getDPSArrangeCalcHandler();
        // The chain starts at the base data handler. The BO is passed along in place, so later
        // handlers see what earlier ones set.
        handler.handlerNext(bo);
        // 运算结果入库
        DpsArrangeUtil.DpsArrangeToDynamicObject(bo);
    }

    /**
     * Builds a new chain for each material, so no handler instance is reused between materials.
     * The order is base data, daily plan breakdown, monthly plan breakdown, stock on hand, open
     * work orders, gross demand and safety stock, delivery quantity, then follow-up figures. The
     * method is protected, so a subclass can supply a different chain.
     */
    protected AbstractDPSArrangeCalcHandler getDPSArrangeCalcHandler() {
        // 基础数据
        AbstractDPSArrangeCalcHandler handler = new DPSArrangeBaseDataHandler();
        // 日生产计划分解
        DPSArrangeDPSPlanDataHandler dpsArrangeDPSPlanDataHandler = new DPSArrangeDPSPlanDataHandler();
        handler.setNextHandler(dpsArrangeDPSPlanDataHandler);
        // 月计划分解
        AbstractDPSArrangeCalcHandler dpsArrangeSOPPlanDataHandler = new DPSArrangeSOPPlanDataHandler();
        dpsArrangeDPSPlanDataHandler.setNextHandler(dpsArrangeSOPPlanDataHandler);
        // 现存量
        AbstractDPSArrangeCalcHandler dpsArrangeStockDataHandler = new DPSArrangeStockDataHandler();
        dpsArrangeSOPPlanDataHandler.setNextHandler(dpsArrangeStockDataHandler);
        // 在制工单
        AbstractDPSArrangeCalcHandler dpsArrangeWorkOrderDataHandler = new DPSArrangeWorkOrderDataHandler();
        dpsArrangeStockDataHandler.setNextHandler(dpsArrangeWorkOrderDataHandler);
        // 毛需及安全库存
        AbstractDPSArrangeCalcHandler dpsArrangeBaremarginDataHandler = new DPSArrangeBaremarginDataHandler();
        dpsArrangeWorkOrderDataHandler.setNextHandler(dpsArrangeBaremarginDataHandler);
        // 交货数量计算
        DPSArrangeDeliveryDataHandler dpsArrangeDeliveryDataHandler = new DPSArrangeDeliveryDataHandler();
        dpsArrangeBaremarginDataHandler.setNextHandler(dpsArrangeDeliveryDataHandler);
        // 计算后续数据
        AbstractDPSArrangeCalcHandler dpsArrangeOtherCalcHandler = new DPSArrangeOtherCalcHandler();
        dpsArrangeDeliveryDataHandler.setNextHandler(dpsArrangeOtherCalcHandler);
        // Only the head is returned; the rest of the chain is reached through the setNextHandler
        // links.
        return handler;
    }


}
