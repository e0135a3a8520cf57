/*
 * Runs one supply-organization allocation calculation for a single material within an execution
 * run. The constructor packs the run id, material, allocation definition, sale orders and quota
 * into a Context, whose DPSSiteMaterialBO is the shared state handed down a chain of handlers.
 * doTask first rechecks whether the run is suspended. If it is not, it opens a run log, copies
 * definition fields and the filtered, sorted sale orders into the BO, picks a handler chain from
 * the material's plan attribute and complete-set tag, and passes the BO to the chain head. The
 * result log is then marked as success or exception.
 */
package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.dspsite.impl.DPSSiteBDGatherHandler;
import kd.mmc.mds.common.dspsite.impl.DPSSiteDummySiteGatherHandler;
import kd.mmc.mds.common.dspsite.impl.DPSSiteFNReleResultGatherHandler;
import kd.mmc.mds.common.dspsite.impl.DPSSiteResultGatherHandler;
import kd.mmc.mds.common.impl.KDCloudMdsNewLogRecorder;
import kd.mmc.mds.common.util.MDSUtils;

public class DPSSiteCalcTaskV2 {

    /**
     * Holds everything one task needs; it is built once in the constructor, read by every step,
     * and passed whole to the quota handler.
     */
    private final Context context;

    private static final Log logger = LogFactory.getLog(DPSSiteCalcTaskV2.class);
    /**
     * 根据属性生成任务信息
     */
    public DPSSiteCalcTaskV2(Long dpsSiteExecId, Long materialId, DynamicObject def, long startTime,
        Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>> saleOrders, DPSSiteCalcTaskQuotaV2 quota) {
        // The argument order differs from the Context constructor: startTime comes before def
        // here.
        this.context = new Context(dpsSiteExecId, materialId, startTime, def, saleOrders, quota);
    }

    /**
     * 执行生成结果
     */
    public void doTask() {
        //是否异常
        boolean isException = false;
        // doLog stays true unless the run is found suspended, so a suspended run writes no result
        // log at all.
        boolean doLog = true;
        String errorinfo = null;
        try {
            //判断暂停状态，如果是暂停就不执行计算
            if (!checkDPSSuppendStatus()) {
                startLog();
                startBusinessFlow();
            }
            else {
                doLog = false;
            }

        } catch (Exception e) {
            // Falls back to the full stack trace text when the exception carries no message.
            errorinfo = e.getMessage();
            if(errorinfo == null){
                errorinfo = ExceptionUtils.getExceptionStackTraceMessage(e);
            }
            // Long text is cut to its first 999 characters, so both a 1500-character message and
            // one of exactly 1000 characters end up 999 long.
            if(errorinfo != null && errorinfo.length() >= 1000){
                errorinfo = errorinfo.substring(0, 999);
            }
            isException = true;
            // The exception is logged and swallowed rather than rethrown, so callers of doTask
            // never see a failure; only the result log records it.
            logger.info("DPSSite计算：", e);
        } finally {
            if(doLog){
                if(isException){
                    context.bo.getLogger().updateResultLog(
                            ResManager.loadKDString("异常", "DPSSiteCalcTaskV2_0", "mmc-mds-common", new Object[0]),
                            errorinfo);
                }else{
                    context.bo.getLogger().updateResultLog(
                            ResManager.loadKDString("成功", "DPSSiteCalcTaskV2_1", "mmc-mds-common", new Object[0]), "");
                }
            }
        }
    }

    /**
     * Returns true only when the execution record exists and its enable field equals "E"; a
     * missing record counts as not suspended, so the calculation goes ahead.
     */
    private boolean checkDPSSuppendStatus() {
        boolean isSuppend = false;
        // 在执行前再次检查是否挂起
        Long dpsSiteExecId = context.dpsSiteExecId;
        QFilter filter = new QFilter("id", "=", dpsSiteExecId);
        QFilter[] qfilters = new QFilter[] {filter};
        DynamicObject dpsplan = QueryServiceHelper.queryOne("mds_dpsplanexec", "enable", qfilters);
        if (dpsplan != null && "E".equals(dpsplan.getString("enable")))
            isSuppend = true;
        return isSuppend;
    }

    /**
     * Creates the run log recorder and attaches it to the shared BO; every later step log goes
     * through context.bo.getLogger(), so this must run before startBusinessFlow.
     */
    private void startLog () {
        KDCloudMdsNewLogRecorder recorder =
            new KDCloudMdsNewLogRecorder(context.dpsSiteExecId, context.startTime);
        QFilter filter = new QFilter("id", "=", context.materialId);
        DynamicObject obj =
            QueryServiceHelper.queryOne("bd_material", "name", new QFilter[] {filter});
        // When no material matches the id, the log states that the calculation cannot run, but the
        // recorder is still attached and doTask still goes on into startBusinessFlow.
        if (obj == null) {
            recorder.initMDSRunLog(String.format(ResManager.loadKDString("物料ID为“%s”，无法查询到物料，无法进行计算。",
                    "DPSSiteCalcTaskV2_11", "mmc-mds-common", new Object[0]), context.materialId));
            context.bo.setLogger(recorder);
            return;
        }
        recorder.initMDSRunLog(String.format(ResManager.loadKDString("物料“%s”，供应组织分配计算任务开始。",
                "DPSSiteCalcTaskV2_12", "mmc-mds-common", new Object[0]), obj.getString("name")));
        context.bo.setLogger(recorder);
    }

    private void startBusinessFlow() {
        context.bo.getLogger().createStepLog(false,
                ResManager.loadKDString("正在准备来源数据，请稍候。", "DPSSiteCalcTaskV2_6",
                        "mmc-mds-common", new Object[0]),
                "", "");
        List<DPSSiteSaleOrderBO> saleorderList = new ArrayList<DPSSiteSaleOrderBO>();
        // With no sale orders the definition fields are not copied into the BO and it receives an
        // empty order list, yet the handler chain below still runs.
        if (!context.saleOrders.isEmpty()) {

            // 加载计算参数数据
            Long sitbasedataid = context.def.getLong("sitebasedata.id");
            Boolean isquota = context.def.getBoolean("isquota");
            Long dummysiteid = context.def.getLong("dummysite.id");
            Long siteschemeid = context.def.getLong("id");
            Long fnschemeid = context.def.getLong("setoffsetting.id");
            Long snapshotschemeid = context.def.getLong("dataversion.id");

            // 对象赋值
            context.bo.setMaterialid(context.materialId);
            context.bo.setBasedataid(sitbasedataid);
            context.bo.setQuota(isquota);
            context.bo.setDummysiteid(dummysiteid);
            context.bo.setSiteschemeid(siteschemeid);
            context.bo.setFnschemeid(fnschemeid);
            context.bo.setSnapshotschemeid(snapshotschemeid);

            // 按物料从源单获取销售订单数据
            context.saleOrders.forEach((billNo, orderItems) -> {
                if(orderItems == null){
                    return;
                }
                for (DPSSiteCalcTaskSaleOrderItemV2 orderItem : orderItems) {
                    DPSSiteSaleOrderBO saleorderbo = orderItem.mapperToSaleOrderBO();
                    // 添加未齐套数量大于0的订单
                    if (saleorderbo.getUnyetqty().compareTo(BigDecimal.ZERO) > 0) {
                        saleorderList.add(saleorderbo);
                    }
                }
            });
            // 订单按时间和数量排序
            Collections.sort(saleorderList, new Comparator<DPSSiteSaleOrderBO>() {
                @Override
                public int compare(DPSSiteSaleOrderBO o1, DPSSiteSaleOrderBO o2) {
                    if (o1.getOrdertime().compareTo(o2.getOrdertime()) == 0) {
                        return o1.getUnyetqty().compareTo(o2.getUnyetqty());
                    }
                    return o1.getOrdertime().compareTo(o2.getOrdertime());
                }
            });
            // 以最后一笔销售订单做为货场传入
            int salecount = saleorderList.size();
            // Only the last order after sorting is flagged as cargo; in the example above that is
            // (t2, 7). The size check avoids indexing into an empty list.
            if (salecount > 0) {
                saleorderList.get(salecount - 1).setCargo(true);
            }
        }
        context.bo.setSaleorders(saleorderList);

        // The chain is chosen only after the BO is filled, and handlerNext is called on its head
        // with that same BO.
        AbstractDPSSiteCalcHandler handler = getHandlerByMaterialType();
        handler.handlerNext(context.bo);
    }

    /**
     * Reads completetag for the material from the cache; if the material is not found the result
     * is false.
     */
    private Boolean getCompleteTag() {
        Boolean isCompleteTag = Boolean.FALSE;
        DynamicObject completetag = BusinessDataServiceHelper.loadSingleFromCache(context.materialId,
                "bd_material", "completetag");
        if (completetag != null) {
            isCompleteTag = completetag.getBoolean("completetag");
        }
        return isCompleteTag;
    }

    private AbstractDPSSiteCalcHandler getHandlerByMaterialType() {
        // 查询物料计划属性
        QFilter filter = new QFilter("masterid", "=", context.materialId);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // 使用快照
        DataSet dataSet =
                MDSUtils.loadCacheDatas(context.def.getLong("dataversion.id"),
                        "mpdm_materialplan", "id,materialattr", new QFilter[] {filter});
        String materialattr = null;
        if (dataSet != null) {
            try {
                Iterator<Row> iter = dataSet.iterator();
                if (dataSet.isEmpty()) {
                    throw new KDBizException(
                            ResManager.loadKDString("请先维护该物料的物料计划信息。",
                                    "DPSSiteCalcTaskV2_7", "mmc-mds-common", new Object[0]));
                }
                // Only the first row's materialattr is used and further rows are ignored; the
                // finally block closes the DataSet even when the empty check throws.
                while (iter.hasNext()) {
                    Row row = iter.next();
                    materialattr = row.getString("materialattr");
                    break;
                }
            } finally {
                dataSet.close();
            }
        } else {
            DynamicObject materialplan = QueryServiceHelper.queryOne("mpdm_materialplan",
                    "id,materialattr", new QFilter[] {filter});
            if (materialplan == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请先维护该物料的物料计划信息。",
                                "DPSSiteCalcTaskV2_7", "mmc-mds-common", new Object[0]));
            }
            materialattr = materialplan.getString("materialattr");
        }
        Boolean materialtype = getCompleteTag();
        AbstractDPSSiteCalcHandler gather = null;
        // Three chains are built. Attribute "10030" with the complete tag set runs the BD gather,
        // quota, dummy site, result and FN result handlers. "10030" without the tag drops the BD
        // gather. Any other attribute, including null, starts at the dummy site handler. The
        // chosen flow is written to the step log before the head is returned.
        if ("10030".equals(materialattr)) {
            // 根据是否齐套选择处理链
            if (materialtype) {
                context.bo.getLogger().createStepLog(false, ResManager.loadKDString(
                        "流转流程为:供应+配额+缺配额组织。", "DPSSiteCalcTaskV2_8",
                        "mmc-mds-common", new Object[0]), "", "");
                // 齐套件
                AbstractDPSSiteCalcHandler bdgather = new DPSSiteBDGatherHandler();
                // The quota handler is the only one given the context, through which it can reach
                // the quota via getQuota.
                AbstractDPSSiteCalcHandler quota = new DPSSiteQuotaDealHandlerV2(context);
                AbstractDPSSiteCalcHandler dummysitegather = new DPSSiteDummySiteGatherHandler();
                AbstractDPSSiteCalcHandler resultgather = new DPSSiteResultGatherHandler();
                AbstractDPSSiteCalcHandler fnresultgather = new DPSSiteFNReleResultGatherHandler();

                bdgather.setNextHandler(quota);
                quota.setNextHandler(dummysitegather);
                dummysitegather.setNextHandler(resultgather);
                resultgather.setNextHandler(fnresultgather);

                gather = bdgather;
            } else {
                context.bo.getLogger().createStepLog(false, ResManager.loadKDString(
                        "流转流程为:配额+缺配额组织。", "DPSSiteCalcTaskV2_9",
                        "mmc-mds-common", new Object[0]), "", "");
                // 非齐套件
                AbstractDPSSiteCalcHandler quota = new DPSSiteQuotaDealHandlerV2(context);
                AbstractDPSSiteCalcHandler dummysitegather = new DPSSiteDummySiteGatherHandler();
                AbstractDPSSiteCalcHandler resultgather = new DPSSiteResultGatherHandler();
                AbstractDPSSiteCalcHandler fnresultgather = new DPSSiteFNReleResultGatherHandler();

                quota.setNextHandler(dummysitegather);
                dummysitegather.setNextHandler(resultgather);
                resultgather.setNextHandler(fnresultgather);

                gather = quota;
            }
        } else {
            context.bo.getLogger().createStepLog(false,
                    ResManager.loadKDString("流转流程为：缺配额组织。", "DPSSiteCalcTaskV2_10",
                            "mmc-mds-common", new Object[0]),
                    "", "");
            // 直接到缺配额组织汇总
            AbstractDPSSiteCalcHandler dummysitegather = new DPSSiteDummySiteGatherHandler();
            AbstractDPSSiteCalcHandler resultgather = new DPSSiteResultGatherHandler();
            AbstractDPSSiteCalcHandler fnresultgather = new DPSSiteFNReleResultGatherHandler();

            dummysitegather.setNextHandler(resultgather);
            resultgather.setNextHandler(fnresultgather);

            gather = dummysitegather;
        }
        return gather;
    }

    /**
     * Keeps the ids and definition as final fields, while quota, sale orders and the BO can
     * change; one BO is created per Context and shared by every handler of the task.
     */
    public static class Context {
        public static final String SM_SALORDER = "sm_salorder";
        private final Long dpsSiteExecId;
        private final Long materialId;
        private final long startTime;
        /**
         * 分配参数
         */
        private final DynamicObject def;
        /**
         * 配额信息
         */
        private DPSSiteCalcTaskQuotaV2 quota;
        /**
         * 销售订单列表
         */
        private Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>> saleOrders = new HashMap<>();

        /**
         * 全局计算对象
         */
        private DPSSiteMaterialBO bo = new DPSSiteMaterialBO();

        /**
         * This constructor leaves saleOrders as an empty map and quota as null, so
         * startBusinessFlow would find no orders to load.
         */
        public Context(Long dpsSiteExecId, Long materialId, DynamicObject def, long startTime) {
            this.dpsSiteExecId = dpsSiteExecId;
            this.materialId = materialId;
            this.def = def;
            this.startTime = startTime;
        }

        public Context(Long dpsSiteExecId, Long materialId, long startTime, DynamicObject def,
            Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>> saleOrders, DPSSiteCalcTaskQuotaV2 quota) {
            this.dpsSiteExecId = dpsSiteExecId;
            this.materialId = materialId;
            this.startTime = startTime;
            this.def = def;
            // The caller's map is stored as given; a null map here would make startBusinessFlow
            // fail on isEmpty.
            this.saleOrders = saleOrders;
            this.quota = quota;
        }

        public DPSSiteCalcTaskQuotaV2 getQuota () { return this.quota; }
    }

}
