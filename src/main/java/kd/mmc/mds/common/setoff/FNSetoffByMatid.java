/*
 * Runs a demand-forecast setoff plan. setOff2 walks the tools listed in a plan log,
 * setOffByOntool2 walks each tool's settings, and setOffByOneSet2 checks one setting, deletes its
 * earlier records through unSetOff, and sends batches of material ids to an FNTask.
 * setOffByMatidlst2 is the per-batch matching entry point: it generates and reads demand and
 * supply records, groups supply rows by dimension key in date order, and runs setoffSelf. It then
 * runs CreateRemainOrder and CreateRemainPlan, which save leftover quantities. Each step is
 * appended to the log through AddtoolSpeed, which reloads and saves the log every time, and the
 * setting's planid and jobid serve as a run marker that is cleared when the setting ends.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.fntask.FNTask;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.NDBInfo;
import kd.mmc.mds.common.setoff.infoclass.Seqinfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;
import kd.mmc.mds.common.setoff.infoclass.SetoffFieldSet;

/**
 * 根据物料ID进行冲减<OL>
 * <LI>包括逻辑的处理</LI>
 */
public class FNSetoffByMatid {

    /**
     * Property keys shared by the demand and supply record queries, the dimension-key builder and
     * the result-row builder, so the names must match the fields of both record entities.
     */
    private static final String BILLENTRYID = "billentryid";
    private static final String RPMATERIEL = "materiel";
    private static final String RECORDDATE = "recorddate";
    // 日志对象
    private static final Log logger = LogFactory.getLog(FNSetoffByMatid.class);
    /**
     * Output-field mappings shared by the selector builders and setSetoffValueByFieldSet;
     * setOffByMatidlst2 replaces the list before it queries anything, so the selectors and the
     * result rows of one batch use the same mapping, and calls on one instance overwrite each
     * other's list.
     */
    private List<SetoffFieldSet> fieldSetList = new ArrayList<>();

    /**
     * 执行冲减计划
     *
     * @param setoffLog 日志对象
     * @return boolean
     */
    public boolean setOff(DynamicObject setoffLog) {
        // Delegates with data version 0, which setOffByOneSet2 treats as "use the version stored
        // on each setting".
        return setOff2(setoffLog, 0L);
    }

    /**
     * 执行冲减计划，可指定数据版本
     *
     * @param setoffLog  日志对象
     * @param dateverid 数据版本
     * @return boolean
     */
    public boolean setOff2(DynamicObject setoffLog, Long dateverid) {
        // Each row of this entry list names one tool through setoffid; the same tool may appear
        // more than once.
        DynamicObjectCollection entrys = setoffLog.getDynamicObjectCollection("setofftoolentry");

        Date startdate = new Date();
        // Start time and running status B are saved before any tool runs, so the log shows the
        // plan as running while settings execute; AddtoolSpeed later reloads this saved copy.
        setoffLog.set("startdate", startdate);
        setoffLog.set("execstat", "B");
        SaveServiceHelper.save(new DynamicObject[]{setoffLog});

        // Progress budget: every setting gets ten shares of 100 percent. With 3 settings maxper is
        // 30, 100/30 is about 3.33 and pre becomes 4, which AddtoolSpeed adds per step and caps at
        // 100. With no settings the division gives infinity and the int cast gives
        // Integer.MAX_VALUE.
        int maxper = getCursize(setoffLog) * 10;
        double dp = 100;//总进度100%
        double dmaxper = maxper;
        Double tmpcount = dp / dmaxper;
        int pre = (int) Math.ceil(tmpcount);

        // Tool ids already run in this plan; a tool listed twice is run only once.
        List<Long> toolidlst = new ArrayList<>();//同一冲减器只执行一次

        for (DynamicObject item : entrys) {
            DynamicObject dobj = item.getDynamicObject("setoffid");
            if (dobj == null) {
                // A row without a tool logs a failure, which makes AddtoolSpeed set status D, and
                // the break skips all later rows.
                AddtoolSpeed(setoffLog, ResManager.loadKDString("未找到正确的预测冲减运算。", "FNSetoffByMatid_0", "mmc-mds-common", new Object[0]), 0L, new Date(), new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]),
                        ResManager.loadKDString("操作失败，失败原因：未找到正确的预测冲减运算。", "FNSetoffByMatid_2", "mmc-mds-common", new Object[0]), 0);
                break;
            }
            if (!toolidlst.contains(dobj.getLong("id"))) {
                // pre is passed as the per-step progress unit for every setting of this tool.
                setOffByOntool2(dobj.getLong("id"), setoffLog, pre, dateverid);//冲减器id,日志id,进度
                toolidlst.add(dobj.getLong("id"));
            }
        }

        // 设置进度以及完成标记，更新日志
        setoffLog = BusinessDataReader.loadSingle(setoffLog.getPkValue(), setoffLog.getDynamicObjectType());
        Date enddate = new Date();
        setoffLog.set("enddate", enddate);
        // Elapsed time from the start saved above to now, computed by
        // SetOffCommonUtil.calLastedTime.
        setoffLog.set("summin", SetOffCommonUtil.calLastedTime(startdate, enddate));
        // Progress is forced to 100 even when the running sum of per values stayed below it.
        setoffLog.set("calculatepro", 100);
        String stv = setoffLog.getString("execstat");
        // A failure mark D or a stop mark C is kept; any other status is overwritten with A.
        if (!"D".equals(stv) && !"C".equals(stv)) {
            setoffLog.set("execstat", "A");//正常结束
        }
        SaveServiceHelper.save(new DynamicObject[]{setoffLog});
        return true;
    }

    /**
     * 针对单个冲减器执行冲减
     *
     * @param setofftoolid 冲减器ID
     * @param setoffLog    冲减计划
     * @param per          进度值
     * @return boolean
     */
    public boolean setOffByOntool(Long setofftoolid, DynamicObject setoffLog, int per) {
        // Delegates with data version 0, so each setting falls back to its own stored version.
        return setOffByOntool2(setofftoolid, setoffLog, per, 0L);
    }

    /**
     * 针对冲减器本身的操作执行冲减<OL>
     * <LI>也是针对冲减器进行循环处理</LI>
     *
     * @param setofftoolid 冲减器ID
     * @param setoffLog    冲减计划
     * @param per          进度值
     * @param dateverid    数据版本
     * @return boolean
     */
    public boolean setOffByOntool2(Long setofftoolid, DynamicObject setoffLog, int per, Long dateverid) {

        // Loads the full tool record; its entryentity rows reference the settings to run, in entry
        // order.
        DynamicObject setofftool = BusinessDataServiceHelper.loadSingle(setofftoolid, "mds_setofftool");
        String toolname = setofftool.getString("name");

        // Progress -1 records the step without moving the progress value, since AddtoolSpeed only
        // adds positive values.
        AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减冲减器“%s”。", "FNSetoffByMatid_42", "mmc-mds-common", new Object[0]), toolname), 0L, new Date(), new Date(),
                ResManager.loadKDString("开始", "FNSetoffByMatid_4", "mmc-mds-common", new Object[0]), "", -1);

        DynamicObjectCollection setenrys = setofftool.getDynamicObjectCollection("entryentity");

        // Settings run one after another in entry order; a false result from setOffByOneSet2 does
        // not stop later settings, so a failed setting still gets its end entry.
        for (DynamicObject setid : setenrys) {
            String setname = setid.getDynamicObject("setid").getString("name");
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减“%s”冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]), setname), 0L, new Date(), new Date(),
                    ResManager.loadKDString("开始", "FNSetoffByMatid_4", "mmc-mds-common", new Object[0]), String.format(ResManager.loadKDString("开始冲减设置：%s。", "FNSetoffByMatid_32", "mmc-mds-common", new Object[0]), setname), -1);
            setOffByOneSet2(setid.getDynamicObject("setid").getLong("id"), setoffLog, setofftool, per, dateverid);
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("结束冲减“%s”冲减设置。", "FNSetoffByMatid_33", "mmc-mds-common", new Object[0]), setname), 0L, new Date(), new Date(),
                    ResManager.loadKDString("结束", "FNSetoffByMatid_9", "mmc-mds-common", new Object[0]), String.format(ResManager.loadKDString("结束冲减设置：%s。", "FNSetoffByMatid_34", "mmc-mds-common", new Object[0]), setname), -1);
        }
        // The end-of-tool entry adds one progress unit per setting of the tool, on top of the
        // units each setting added itself.
        AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("结束冲减器“%s”的冲减。", "FNSetoffByMatid_35", "mmc-mds-common", new Object[0]), toolname), 0L, new Date(), new Date(),
                ResManager.loadKDString("结束", "FNSetoffByMatid_9", "mmc-mds-common", new Object[0]), "", per * setenrys.size());
        return true;
    }

    /**
     * 单个冲减设置的冲减处理<OL>
     * <LI>其实也是冲减流程控制的内容</LI>
     *
     * @param setoffsetid 设置ID
     * @param setoffLog   冲减计划
     * @param setofftool  冲减器
     * @param per         进度值
     * @return boolean
     */
    public boolean setOffByOneSet(Long setoffsetid, DynamicObject setoffLog, DynamicObject setofftool, int per) {
        // Delegates with data version 0, so the setting's own dataver is used.
        return setOffByOneSet2(setoffsetid, setoffLog, setofftool, per, 0L);
    }

    /**
     * 单个冲减设置的冲减处理<OL>
     * <LI>其实也是冲减流程控制的内容</LI>
     *
     * @param setoffsetid 设置ID
     * @param setoffLog   冲减计划
     * @param setofftool  冲减器
     * @param per         进度值
     * @param erpDateid   数据版本
     * @return boolean
     */
    public boolean setOffByOneSet2(Long setoffsetid, DynamicObject setoffLog, DynamicObject setofftool, int per, Long erpDateid) {
        DynamicObject setoffset = BusinessDataServiceHelper.loadSingle(setoffsetid, "mds_setoffsetting");
        Long mrpdateid = 0L;
        // A positive data version from the caller overrides the setting; otherwise the setting's
        // dataver is used, and 0 stays when it has none.
        if (erpDateid > 0) {
            mrpdateid = erpDateid;
        } else {
            DynamicObject mrpdate = setoffset.getDynamicObject("dataver");//数据版本
            if (mrpdate != null) {
                mrpdateid = mrpdate.getLong("id");
            }
        }

        String setname = setoffset.getString("name");

        // 本计划已在运行该设置时不再执行
        String planid = setoffset.getString("planid");
        // The setting's planid holds the id of the plan log currently running it; equality means
        // this same plan already runs it, so it returns true without logging anything.
        String xplanid = setoffLog.getPkValue() + "";
        if (planid.equals(xplanid)) {// 运行中
            return true;
        }

        // Only settings with status C and enable 1 may run; others log a failure, which marks the
        // plan D through AddtoolSpeed, and add nine progress units.
        if (!"C".equals(setoffset.getString("status")) || !"1".equals(setoffset.getString("enable"))) {
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减“%s”冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]), setname), 0L, new Date(), new Date(),
                    ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]), ResManager.loadKDString("操作失败，失败原因：冲减设置未审核或已禁用。", "FNSetoffByMatid_12", "mmc-mds-common", new Object[0]),
                    per * 9);
            return false;
        }
        // A planid belonging to another plan log means that log may still be running; a planid
        // that is not a number is logged and checked as id 0.
        if (!"".equals(setoffset.getString("planid"))) {
            Long llogid = 0L;
            try {
                llogid = Long.parseLong(setoffset.getString("planid"));
            } catch (Exception e) {
                llogid = 0L;
                logger.warn(e);
            }
            // When SetOffCommonUtil.getTaskIsWork reports the other log as working, this run is
            // skipped as failed instead of running the setting twice at once.
            if (SetOffCommonUtil.getTaskIsWork(llogid)) {
                AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减“%s”冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]), setname), 0L, new Date(), new Date(),
                        ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]), ResManager.loadKDString("操作失败，失败原因：冲减设置正在运行中，本次跳过。", "FNSetoffByMatid_13", "mmc-mds-common", new Object[0]),
                        per * 9);
                return false;
            }
        }

        // 开始获取冲减设置的冲减顺序
        DynamicObject tmpseq = setoffset.getDynamicObject("setofforderid");
        DynamicObject setseq = null;
        if (tmpseq != null) {
            try {
                setseq = BusinessDataServiceHelper.loadSingle(tmpseq.getPkValue(), "mds_setofforder");
                // 更新冲减设置
                updateSetbill(setoffset, "", xplanid);

            } catch (Exception e) {
                AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减“%s”冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]), setname), 0L, new Date(), new Date(),
                        ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]), ResManager.loadKDString("操作失败，失败原因：读取冲减顺序失败。", "FNSetoffByMatid_14", "mmc-mds-common", new Object[0]), per * 9);
                return false;
            }
        } else {
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减“%s”冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]), setname), 0L, new Date(), new Date(),
                    ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]), ResManager.loadKDString("操作失败，失败原因：读取冲减顺序失败。", "FNSetoffByMatid_14", "mmc-mds-common", new Object[0]), per * 9);
            return false;
        }

        // 获取物料数据
        List<Long> idList;
        Long icount = 0L;
        Date aDate = new Date();
        // Reads every audited, enabled material id from base data; the setting's own material
        // scope is applied later through manumasterids and the per-entity filters.
        String sqlk = "select fid from T_BD_Material where fstatus='C' and fenable='1' ";
        Map<Long, Set<Long>> manumasterids = new HashMap<>();//制造策略物料
        Map<String, Set<Long>> getsetAllMatid;
        Map<Long, List<Long>> hsSub;
        Map<Long, List<Long>> hsSub2;
        try {
            // Strategy materials per setting entry id come first, because getsetAllMatid takes
            // them to build the per-entity material sets used for batch filters.
            manumasterids = SetOffCommonUtil.getPolicymatidlst(setoffset, mrpdateid);
            getsetAllMatid = SetOffCommonUtil.getsetAllMatid(setoffset, manumasterids);
            idList = DB.query(DBRoute.basedata, sqlk, rs -> {
                List<Long> ret = new LinkedList<>();
                while (rs.next()) {
                    ret.add(rs.getLong(1));
                }
                return ret;
            });
            AddtoolSpeed(setoffLog, ResManager.loadKDString("获取物料数据。", "FNSetoffByMatid_15", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common", new Object[0]), ResManager.loadKDString("获取参与冲减的所有物料。", "FNSetoffByMatid_17", "mmc-mds-common", new Object[0]), per);

        } catch (Exception e) {
            // Any failure while gathering materials logs the message, adds nine progress units and
            // clears the setting's run marker so later runs are not blocked.
            AddtoolSpeed(setoffLog, ResManager.loadKDString("获取物料数据。", "FNSetoffByMatid_15", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]),
                    String.format(ResManager.loadKDString("操作失败，失败原因：%s。", "FNSetoffByMatid_36", "mmc-mds-common", new Object[0]), e.getMessage()), per * 9);
            // 冲减失败，清除运行标记
            updateSetbill(setoffset, "", "");
            return false;
        }

        // Reads the plan's stored status between phases; C means the plan was stopped, so the
        // marker is cleared and the setting ends without logging.
        String execstat = SetOffCommonUtil.getExecStat(setoffLog.getLong("id"));
        if ("C".equals(execstat)) {
            // 执行过程中被提前终止
            updateSetbill(setoffset, "", "");
            return false;
        }
        // 执行反冲减
        aDate = new Date();
        try {
            // Deletes all demand, supply and report rows of this setting before new ones are
            // generated; unSetOff returns 0, so the logged count is 0.
            icount = unSetOff(setoffsetid);
            AddtoolSpeed(setoffLog, ResManager.loadKDString("反冲减。", "FNSetoffByMatid_19", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common", new Object[0]),
                    ResManager.loadKDString("反冲减当前冲减设置数据。", "FNSetoffByMatid_20", "mmc-mds-common", new Object[0]), per);

        } catch (Exception e) {
            updateSetbill(setoffset, "", "");
            AddtoolSpeed(setoffLog, ResManager.loadKDString("反冲减。", "FNSetoffByMatid_19", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]),
                    String.format(ResManager.loadKDString("操作失败，失败原因：%s。", "FNSetoffByMatid_36", "mmc-mds-common", new Object[0]), e.getMessage()), per * 8);
            return false;
        }

        // Second stop check, after old data has been removed and before any new work is started.
        execstat = SetOffCommonUtil.getExecStat(setoffLog.getLong("id"));
        if ("C".equals(execstat)) {
            // 执行过程中被提前终止
            updateSetbill(setoffset, "", "");
            return false;
        }

        // 开始执行正向冲减
        int maxper = per * 6;
        Long toolid = setofftool.getLong("id");
        FNTask fn;
        String taskid;
        int setoffcount;

        // The FNTask gets the total material count, the data version, the setting and order
        // objects, this log's id, the tool id and the strategy material map.
        fn = new FNTask(maxper, idList.size(), mrpdateid//数据版本
                , setoffset, setseq, (Long) setoffLog.getPkValue(), toolid, null, null, manumasterids);
        taskid = fn.taskid();
        // The task's run count is the batch threshold: a batch is dispatched once it holds more
        // ids than this.
        setoffcount = fn.getRuncount();

        try {
            // 保存当前执行流水号
            SetOffCommonUtil.updateTaskid(setoffLog.getLong("id"), taskid);
            // 更新冲减设置
            updateSetbill(setoffset, taskid, xplanid);

            List<Long> armatid = new ArrayList<>(setoffcount);
            // Two child-material maps for the data version; getPidlist combines them to widen each
            // material with its sub materials.
            hsSub = SetOffCommonUtil.getProductSub(mrpdateid);
            hsSub2 = SetOffCommonUtil.getProductSub2(mrpdateid);

            // Material ids already placed in any batch; a material reached both directly and as a
            // child of another is sent only once.
            Set<Long> repeatid = new HashSet<>(10000);
            for (Long matid : idList) {
                if (!repeatid.add(matid)) {
                    continue;
                }
                armatid.add(matid);
                // 获取物料的下级物料
                for (Long piditem : getPidlist(matid, hsSub, hsSub2)) {
                    if (repeatid.add(piditem)) {
                        armatid.add(piditem);
                    }
                }

                // Example with a run count of 100: the batch is sent when the 101st id arrives,
                // and the plan-material ids from getPlanMat are appended on top, so a batch can
                // exceed the run count.
                if (armatid.size() > setoffcount) {
                    Map<Long, Long> planMat = SetOffCommonUtil.getPlanMat(armatid);
                    repeatid.addAll(planMat.values());
                    armatid.addAll(planMat.values());
                    Map<String, QFilter> materialQFilter = getMaterialQFilter(getsetAllMatid, armatid);
                    // A copy is passed because armatid is cleared and reused right after the call.
                    fn.setoff(new ArrayList<>(armatid), materialQFilter);
                    armatid.clear();

                }
            }

            // The leftover batch is passed without a copy because armatid is not touched after
            // this call.
            if (!armatid.isEmpty()) {
                // The last batch also gets the plan-material ids, as full batches do.
                Map<Long, Long> planMat = SetOffCommonUtil.getPlanMat(armatid);
                repeatid.addAll(planMat.values());
                armatid.addAll(planMat.values());
                Map<String, QFilter> materialQFilter = getMaterialQFilter(getsetAllMatid, armatid);
                fn.setoff(armatid, materialQFilter);
            }
            // 等待所有任务执行完毕；
            fn.waitForDone();
            // A false result from getMatHasManustrategy adds a warning that some material has no
            // manufacturing strategy; the step is still logged as success.
            boolean matHasManustrategy = SetOffCommonUtil.getMatHasManustrategy(setoffsetid);//是否有物料无策略。
            StringBuilder ressb = new StringBuilder();
            ressb.append(ResManager.loadKDString("对物料的预测数据进行冲减。", "FNSetoffByMatid_22", "mmc-mds-common", new Object[0]));
            if (!matHasManustrategy) {
                ressb.append(ResManager.loadKDString("有物料未定义制造策略，请检查。", "FNSetoffByMatid_48", "mmc-mds-common", new Object[0]));
            }
            AddtoolSpeed(setoffLog, ResManager.loadKDString("数据冲减。", "FNSetoffByMatid_21", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common", new Object[0]),
                    ressb.toString(), -1);
            aDate = new Date();
            // Copies this setting's setoff results under this log's id and logs how many rows were
            // copied.
            Long bakcount = SetOffCommonUtil.backupSetoffData(setoffsetid, (Long) setoffLog.getPkValue());
            StringBuilder sBuilders = new StringBuilder();
            sBuilders.append(String.format(ResManager.loadKDString("备份冲减数据%s条。", "FNSetoffByMatid_45", "mmc-mds-common", new Object[0]), bakcount));
            AddtoolSpeed(setoffLog, ResManager.loadKDString("保存日志。", "FNSetoffByMatid_24", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common", new Object[0]),
                    sBuilders.toString(), per);

        } catch (Exception e) {
            // Clears the marker, logs the failure and adds eight progress units; the finally block
            // clears the marker again on every path.
            updateSetbill(setoffset, "", "");
            AddtoolSpeed(setoffLog, ResManager.loadKDString("数据冲减。", "FNSetoffByMatid_21", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]),
                    String.format(ResManager.loadKDString("操作失败，失败原因：%s。", "FNSetoffByMatid_36", "mmc-mds-common", new Object[0]), e.getMessage()), per * 8);
            return false;

        } finally {
            // Runs on success, failure and unexpected exceptions, so the setting never keeps this
            // plan's planid or jobid after this method ends.
            updateSetbill(setoffset, "", "");
        }

        return true;
    }

    /**
     * 获取物料对应的下级物料ID
     * <p>
     * <ol>
     * <li>包括下级的下级</li>
     * </ol>
     *
     * @param matid  物料ID
     * @param hsSub  下级物料
     * @param hsSub2 下级物料
     * @return List<Long>
     */
    private List<Long> getPidlist(Long matid, Map<Long, List<Long>> hsSub, Map<Long, List<Long>> hsSub2) {
        // Result order: each direct child from hsSub followed by its own hsSub2 children, then the
        // material's hsSub2 entries. Example: hsSub {1:[2]}, hsSub2 {2:[5], 1:[5,6]} gives
        // [2,5,6].
        List<Long> res = new ArrayList<>();
        List<Long> pidlst = hsSub.get(matid);
        List<Long> pidlst2 = hsSub2.get(matid);
        if (pidlst != null) {
            for (Long item : pidlst) {
                // Direct children are added without a duplicate check; the checks below keep
                // hsSub2 ids from repeating ids already in the list.
                res.add(item);
                List<Long> lstchild = hsSub2.get(item);
                if (lstchild != null) {
                    for (Long itemcid : lstchild) {
                        if (!res.contains(itemcid)) {
                            res.add(itemcid);
                        }
                    }
                }
            }
        }
        if (pidlst2 != null) {
            for (Long item : pidlst2) {
                if (!res.contains(item)) {
                    res.add(item);
                }
            }
        }
        return res;
    }

    private List<Long> getPolicymatidlst(Set<Long> manumatids, List<Long> matidlst) {
        List<Long> res = new ArrayList<>();
        // A setting entry with no strategy set means no filtering: the same list object passed in
        // is returned, not a copy.
        if (manumatids == null) {
            return matidlst;
        }
        // Keeps the batch order and only the ids present in the entry's strategy set.
        for (Long matid : matidlst) {
            if (manumatids.contains(matid)) {
                res.add(matid);
            }
        }
        return res;
    }

    /**
     * 根据物料ID进行冲减<OL>
     * <LI>包括逻辑的处理</LI>
     *
     * @param setofforder 冲减顺序
     * @param toolid      冲减器ID
     * @param matidlst    物料ID列表
     * @return boolean
     */
    public boolean setOffByMatidlst(DynamicObject setoffset, DynamicObject setofforder, Long toolid,
                                    List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids) {
        // Delegates with data version 0, which is passed on unchanged to record generation; no
        // fallback to the setting's own version happens on this path.
        return setOffByMatidlst2(setoffset, setofforder, 0L, toolid, matidlst, orderidlst, mdsidlist, manumasterids);
    }

    /**
     * 根据物料ID进行冲减<OL>
     * <LI>包括逻辑的处理</LI>
     * <p>
     * <LI>增加数据版本</LI>
     *
     * @param setofforder 冲减顺序
     * @param dataverid   数据版本
     * @param toolid      冲减器ID
     * @param matidlst    物料ID列表
     * @return boolean
     */
    public boolean setOffByMatidlst2(DynamicObject setoffset, DynamicObject setofforder, Long dataverid, Long toolid,
                                     List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids) {

        // Delegates with no per-entity material filters.
        return setOffByMatidlst2(setoffset, setofforder, dataverid, toolid, matidlst, orderidlst, mdsidlist, manumasterids, null);
    }

    /**
     * 根据物料ID进行冲减<OL>
     * <LI>包括逻辑的处理</LI>
     * <p>
     * <LI>增加数据版本</LI>
     *
     * @param setofforder 冲减顺序
     * @param dataverid   数据版本
     * @param toolid      冲减器ID
     * @param matidlst    物料ID列表
     * @return boolean
     */
    public boolean setOffByMatidlst2(DynamicObject setoffset, DynamicObject setofforder, Long dataverid, Long toolid,
                                     List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids, Map<String, QFilter> materialQFilter) {
        // 需求数据--参数：物料ID列表

        long setoffsetid = setoffset.getLong("id");

        // 冲减维度
        DynamicObject setOffDim = setoffset.getDynamicObject("setoffdim");
        // Dimension definitions come from cache; a setting without a dimension gets empty lists,
        // so every record builds the same key.
        setOffDim = setOffDim == null ? null : BusinessDataServiceHelper.loadSingleFromCache(setOffDim.getPkValue(),
                "mds_setoffdim");
        SetOffDimInfo setOffDimInfo = buildSetOffDimInfo(setOffDim);
        // Must run before the selector builders and setSetOffValue, which all read fieldSetList.
        fieldSetList = SetOffCommonUtil.buildSetoffFieldSet();

        DynamicObjectCollection sentrys = setoffset.getDynamicObjectCollection("entryentitys");//销售需求
        DynamicObjectCollection odb = new DynamicObjectCollection();
        String sname = "";
        Integer sxh = 0;

        Long mrpdateid = dataverid;
        List<Long> polimatlst = new ArrayList<>();
        try {
            // Each demand entry generates request records for the strategy materials of its own
            // entry id; sxh is the entry's sequence, stored with the generated records.
            for (DynamicObject sitem : sentrys) {
                sname = sitem.getDynamicObject("salesetid").getString("name");
                sxh = sitem.getInt("sxh");
                polimatlst = getPolicymatidlst(manumasterids.get(sitem.getLong("id")), matidlst);
                // An entry whose filtered material list is empty generates nothing for this batch.
                if (!polimatlst.isEmpty()) {
                    BillFieldChange.genSetoffSourceRecords(sitem.getDynamicObject("salesetid").getLong("id"), toolid,
                            setoffsetid, mrpdateid, sxh, polimatlst, orderidlst, mdsidlist, materialQFilter);
                }
            }
            // Reads the demand records of this setting for the whole batch, ordered by sxh then
            // date, which is the order setoffSelf lets demand consume supply.
            odb = getRequestData(setoffsetid, matidlst, setOffDimInfo.getReqDimList());

        } catch (Exception e) {
            // sname holds the entry being processed, so the error names the demand set that
            // failed.
            throw new KDBizException(String.format(ResManager.loadKDString("设置“%1$s”获取需方数据失败，失败原因：%2$s。", "FNSetoffByMatid_43", "mmc-mds-common", new Object[0]), sname, e.getMessage()));
        }

        // 供应数据
        DynamicObjectCollection gentrys = setoffset.getDynamicObjectCollection("entryentityg");//供方需求
        DynamicObjectCollection ndb = new DynamicObjectCollection();
        String gname = "";
        Map<String, List<NDBInfo>> thisNdb = new HashMap<>(64);
        try {
            // Supply entries are generated in the same way, though here the call is made even when
            // the filtered list is empty.
            for (DynamicObject gitem : gentrys) {
                polimatlst = getPolicymatidlst(manumasterids.get(gitem.getLong("id")), matidlst);
                gname = gitem.getDynamicObject("providersetid").getString("name");

                BillFieldChange.genSetoffSourceRecords(gitem.getDynamicObject("providersetid").getLong("id"), toolid,
                        setoffsetid, mrpdateid, sxh, polimatlst, orderidlst, mdsidlist, materialQFilter);
            }
            ndb = getProviderRecord(setoffsetid, matidlst, setOffDimInfo.getProDimList());

            //按日期排序
            ndb.sort((v1, v2) -> v1.getString(RECORDDATE).compareTo(v2.getString(RECORDDATE)));
            for (DynamicObject obj : ndb) {
                Long omatid = obj.getLong(RPMATERIEL);

                NDBInfo nitem = new NDBInfo();
                nitem.setItemobj(obj);
                nitem.setReDate(obj.getDate(RECORDDATE));
                nitem.setMatid(omatid);
                nitem.setEntryid(obj.getLong(BILLENTRYID));
                nitem.setMainid(obj.getLong("id"));
                nitem.setVerid(obj.getLong("fcvrnnum"));
                // Supply keys use the supply-side field list; demand keys use the request-side
                // list built from the same enabled rows, so position i of both lists names the
                // same dimension and keys can match.
                String dimKey = buildDimKey(obj, setOffDimInfo.getProDimList());
                List<NDBInfo> tmplst = thisNdb.get(dimKey);
                // Rows are appended in the sorted order above, so each key's list stays in
                // ascending date order.
                if (tmplst == null) {
                    tmplst = new ArrayList<>();
                }
                tmplst.add(nitem);
                thisNdb.put(dimKey, tmplst);
            }


        } catch (Exception e) {
            // gname holds the supply set being processed, so the error names it.
            throw new KDBizException(String.format(ResManager.loadKDString("设置'%1$s'获取供方数据失败，原因：%2$s", "FNSetoffByMatid_44", "mmc-mds-common", new Object[0]), gname, e.getMessage()));
        }

        // 策略信息
        DynamicObject tmpseq = setoffset.getDynamicObject("setofforderid");

        Map<Long, MatinvInfo> lstmatAndpol = new HashMap<>();
        // Strategy info is loaded only when the setting has a setoff order; a load failure is only
        // logged, leaving the map empty so result rows get strategy id 0.
        if (tmpseq != null) {
            try {
                lstmatAndpol = getPolicyAndMatidLst(matidlst);
            } catch (Exception e) {
                logger.warn(e);
            }
        }

        // 开始冲减
        List<Map<Long, BigDecimal>> remainData = new ArrayList<>();
        Map<Long, BigDecimal> planhsMap = new HashMap<>();
        Map<Long, BigDecimal> orderhsMap = new HashMap<>();
        Map<Long, List<Long>> matidSub = new HashMap<>();

        try {
            // Direct children per material, used by setoffSelf for B-type sub-material matching
            // and by CreateRemainOrder to test sub-material supply.
            matidSub = SetOffCommonUtil.getProductSub(mrpdateid);
            remainData = setoffSelf(odb, thisNdb, setofforder, lstmatAndpol, matidSub, setOffDimInfo);
            // setoffSelf returns supply consumption per supply id at index 0 and demand
            // consumption per demand id at index 1.
            planhsMap = remainData.get(0);
            orderhsMap = remainData.get(1);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("冲减失败，失败原因：%s。", "FNSetoffByMatid_39", "mmc-mds-common", new Object[0]), e.getMessage()));
        }

        // 销售需求剩余物料处理
        try {
            // Must follow setoffSelf, since leftover demand is computed from the consumed amounts
            // it recorded.
            CreateRemainOrder(odb, orderhsMap, lstmatAndpol, thisNdb, matidSub, setOffDimInfo);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("处理订单剩余物料失败，失败原因：%s。", "FNSetoffByMatid_40", "mmc-mds-common", new Object[0]), e.getMessage()));
        }

        // 供方需求剩余物料处理
        try {
            // Leftover supply is computed from the consumed amounts per supply row recorded during
            // matching.
            CreateRemainPlan(ndb, planhsMap, lstmatAndpol, setOffDimInfo);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("处理预测剩余物料失败，失败原因：%s。", "FNSetoffByMatid_41", "mmc-mds-common", new Object[0]), e.getMessage()));
        }
        return true;
    }

    /**
     * <b>除了冲减设置设定的基本信息，日期也是关键因素</b>
     *
     * @param odb       销售需求物料数据
     * @param thisNdb   供方需求待排列数据
     * @param setoffseq 冲减顺序
     * @param hsSub     存在下级的物料ID列表
     * @return List<Map < Long, BigDecimal>>
     */
    public List<Map<Long, BigDecimal>> setoffSelf(DynamicObjectCollection odb, Map<String, List<NDBInfo>> thisNdb,
                                                  DynamicObject setoffseq, Map<Long, MatinvInfo> lstmatAndpol, Map<Long, List<Long>> hsSub, SetOffDimInfo setOffDimInfo) {

        // 成功的部分冲减结果集，后续用于更新、保存
        List<FNSetOffList> lstCanSave = new ArrayList<>(); //保存和更新冲减结果表
        // The result list holds these same two map objects, which are filled by the loops below
        // before it is returned.
        Map<Long, BigDecimal> planhsMap = new HashMap<>(); // 记录全部已经冲减过的数量
        Map<Long, BigDecimal> orderhsMap = new HashMap<>();// 记录订单已冲减的数量
        List<Map<Long, BigDecimal>> res = new ArrayList<>();
        res.add(planhsMap);
        res.add(orderhsMap);

        Seqinfo setoffseqinfo = new Seqinfo();
        // Without a setoff order the sequence info stays null and filterDataByFdate uses its
        // defaults: both directions, about 10000 units each way.
        if (setoffseq != null) {
            setoffseqinfo.setQtype(setoffseq.getString("qtype"));
            setoffseqinfo.setAheads(setoffseq.getLong("aheads"));
            setoffseqinfo.setTails(setoffseq.getLong("tails"));
            setoffseqinfo.setOrdertype(setoffseq.getString("ordertype"));
        } else {
            setoffseqinfo = null;
        }

        boolean isnew = false;
        List<String> reqDimList = setOffDimInfo.getReqDimList();
        // When the request dimensions include undefinefield, setSetOffValue returns bare result
        // rows without copying source fields.
        if (reqDimList != null && reqDimList.contains("undefinefield")) {
            isnew = true;
        }

        List<Long> allmats = new ArrayList<>(100);


        // 开始预测冲减
        // 从销售订单/计划订单开始循环处理
        for (DynamicObject odbitem : odb) {
            // qty is the quantity open for matching; setoffqty is recorded as the demand quantity
            // on result rows.
            BigDecimal qty = odbitem.getBigDecimal("qty");//实际可操作的
            Long omatid = odbitem.getLong(RPMATERIEL);
            // Every material is collected before the quantity and type checks, so plan materials
            // are looked up for all demand rows.
            allmats.add(omatid);
            // Rows with zero or negative open quantity take no part in matching.
            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                continue;
            }

            String setofftype = odbitem.getString("demandoffset");//需求供方预测冲减类型
            // An empty setoff type counts as B; type A rows are skipped in both passes and only
            // reach CreateRemainOrder.
            if ("".equals(setofftype)) {
                setofftype = "B";
            }
            if ("A".equalsIgnoreCase(setofftype)) {
            } else {
                Long oid = odbitem.getLong("id");
                Date pctime = odbitem.getDate(RECORDDATE);
                List<String> dimKeyList = new ArrayList<>();
                // First pass: only supply under the demand's own dimension key, ordered by date
                // window and setoff order.
                String dimKey = buildDimKey(odbitem, setOffDimInfo.getReqDimList());
                dimKeyList.add(dimKey);
                DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);
                for (DynamicObject ndbitem : xdb) {
                    if (qty.compareTo(new BigDecimal(0)) <= 0) {
                        break;
                    }
                    Long nid = ndbitem.getLong("id");
                    // 计算已经冲减了多少？
                    BigDecimal hasqty = planhsMap.get(nid);
                    if (hasqty == null) {
                        hasqty = new BigDecimal(0);
                    }
                    BigDecimal nqty = ndbitem.getBigDecimal("qty");
                    if (nqty.compareTo(hasqty) <= 0) {
                        continue;
                    }
                    BigDecimal reqty = nqty.subtract(hasqty);
                    // 设置
                    FNSetOffList sOff = setSetOffValue(odbitem, ndbitem, setOffDimInfo, isnew);
                    MatinvInfo matinvitem = lstmatAndpol.get(omatid);
                    Long polid = 0L;
                    if (matinvitem != null) {
                        polid = matinvitem.getManustrategyid();
                    }
                    sOff.setFmanufactureid(polid);
                    sOff.setFisqtysetoff("1");//是否有供应数
                    lstCanSave.add(sOff);
                    // Worked case: demand 10 against supply rows of 4 and 8. The first row is used
                    // up, leaving 6 of demand and a supply remainder of 0. The second row gets 6,
                    // keeping 2 as remainder and recording consumption 6.
                    if (reqty.compareTo(qty) <= 0) {
                        planhsMap.put(nid, nqty);
                        qty = qty.subtract(reqty);
                        sOff.setFsetoffqty(reqty);
                        sOff.setFqty(odbitem.getBigDecimal("setoffqty"));//实际需求数量
                        sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
                        sOff.setFremainqty(new BigDecimal(0));

                        sOff.setFsalremainqty(qty);
                    } else {
                        // Only part of this supply row is needed: its consumption grows by the
                        // demand's remaining quantity, and matching for this demand row ends.
                        planhsMap.put(nid, hasqty.add(qty));//原始已冲减+剩余数量
                        sOff.setFsetoffqty(qty);//对销售需求的一个冲减数量
                        sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
                        sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
                        sOff.setFremainqty(reqty.subtract(qty));
                        qty = new BigDecimal(0);
                        break;
                    }
                }
                // Consumption is recorded only when something was matched, so an unmatched row
                // stays absent from orderhsMap.
                BigDecimal xqty = odbitem.getBigDecimal("qty");
                if (xqty.compareTo(qty) > 0) {
                    // 记录需求行已冲减数量
                    orderhsMap.put(oid, xqty.subtract(qty));
                }
            }
        }

        // 下级物料、计划物料的匹配
        Map<Long, Long> planMat = SetOffCommonUtil.getPlanMat(allmats);

        // Second pass: demand still open after own-key matching is matched against related
        // materials' supply under the same date rules.
        for (DynamicObject odbitem : odb) {//处理匹配(下级物料,计划类型封装物料)
            String setofftype = null;//需求供方预测冲减类型
            setofftype = odbitem.getString("demandoffset");

            if ("".equals(setofftype)) {
                setofftype = "B";
            }
            if ("A".equalsIgnoreCase(setofftype)) {
                continue;
            }
            BigDecimal qty = odbitem.getBigDecimal("qty");
            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                continue;
            }
            Long oid = odbitem.getLong("id");
            BigDecimal selfqty = orderhsMap.get(oid);
            if (selfqty == null) {
                selfqty = new BigDecimal(0);
            }
            // Continues from what the first pass left open for this row.
            qty = qty.subtract(selfqty);
            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                continue;
            }
            Long omatid = odbitem.getLong("materiel");
            List<Long> lstSub = new ArrayList<>();

            // Type C looks at the material's plan material; every other non-A type looks at its
            // direct children from hsSub.
            if ("C".equalsIgnoreCase(setofftype)) {
                Long planmat = planMat.get(omatid);
                if (planmat != null) {
                    lstSub.add(planmat);
                }
            } else {
                lstSub = hsSub.get(omatid);
            }

            if (lstSub == null || lstSub.isEmpty()) {

            } else {
                // One key per related material, with the material dimension replaced by that
                // material's id; other dimensions are copied from the demand row.
                List<String> dimKeyList = buildDimKeyByProductFamily(odbitem, setOffDimInfo.getReqDimList(), lstSub);
                Date pctime = odbitem.getDate(RECORDDATE);
                DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);
                for (DynamicObject ndbitem : xdb) {
                    if (qty.compareTo(new BigDecimal(0)) <= 0) {
                        break;
                    }
                    Long nid = ndbitem.getLong("id");
                    // 供方已冲减数量
                   BigDecimal hasqty = planhsMap.get(nid);
                    if (hasqty == null) {
                        hasqty = new BigDecimal(0);
                    }
                    BigDecimal nqty = ndbitem.getBigDecimal("qty");
                    if (nqty.compareTo(hasqty) <= 0) {
                        continue;
                    }
                    BigDecimal reqty = nqty.subtract(hasqty);
                    //设置
                    FNSetOffList sOff = setSetOffValue(odbitem, ndbitem, setOffDimInfo, isnew);
                    MatinvInfo matinvitem = lstmatAndpol.get(omatid);
                    Long polid = 0L;//物料有可能没有制造策略
                    if (matinvitem != null) {
                        polid = matinvitem.getManustrategyid();
                    }
                    sOff.setFmanufactureid(polid);
                    sOff.setFisqtysetoff("1");//是否有供应数
                    lstCanSave.add(sOff);
                    // Same split as the first pass, with the branches in reverse order: a supply
                    // row larger than the open quantity is used partly and ends matching for this
                    // demand row.
                    if (reqty.compareTo(qty) > 0) {
                        planhsMap.put(nid, hasqty.add(qty));//已冲数+本次冲减数
                        sOff.setFsetoffqty(qty);
                        sOff.setFqty(odbitem.getBigDecimal("setoffqty"));//实际数量
                        sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
                        sOff.setFremainqty(reqty.subtract(qty));
                        qty = new BigDecimal(0);
                        break;
                    } else {//reqty<=qty
                        planhsMap.put(nid, nqty);
                        qty = qty.subtract(reqty);
                        sOff.setFsetoffqty(reqty);
                        sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
                        sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
                        sOff.setFremainqty(new BigDecimal(0));
                        sOff.setFsalremainqty(qty);
                    }
                }
            }

            BigDecimal xqty = odbitem.getBigDecimal("qty");//原始需求
            if (xqty.compareTo(qty) > 0) {
                // xqty minus the final qty covers both passes, because qty started this pass
                // already reduced by the first pass; the entry is overwritten with the total
                // consumed.
                orderhsMap.put(oid, xqty.subtract(qty));
            }
        }
        // 更新冲减结果
        lstCanSave = updateExecqty(lstCanSave);
        save(lstCanSave);
        return res;
    }

    /**
     * 建冲抵维度信息对象
     *
     * @param setOffDim 冲抵维度
     * @return SetOffDimInfo<OL>
     * <LI>设置需方、供方维度</LI>
     */
    private SetOffDimInfo buildSetOffDimInfo(DynamicObject setOffDim) {
        SetOffDimInfo setOffDimInfo = new SetOffDimInfo();
        List<String> reqDimList = new ArrayList<>();
        List<String> proDimList = new ArrayList<>();
        setOffDimInfo.setReqDimList(reqDimList);
        setOffDimInfo.setProDimList(proDimList);
        // Both lists stay empty without a dimension, and buildDimKey then returns the same key for
        // every record.
        if (setOffDim == null) {
            return setOffDimInfo;
        }
        DynamicObjectCollection entry = setOffDim.getDynamicObjectCollection("fieldsettingentry");
        for (DynamicObject row : entry) {
            // 是否是启用状态
            boolean enableStatus = row.getBoolean("enablestatus");
            // Disabled rows are skipped on both sides together, so the request and supply lists
            // stay the same length and aligned.
            if (!enableStatus) {
                continue;
            }
            String reqFieldKey = row.getString("reqfieldkey");
            reqDimList.add(reqFieldKey);
            String proFieldKey = row.getString("profieldkey");
            proDimList.add(proFieldKey);
        }
        return setOffDimInfo;
    }

    /**
     * 构建冲抵维度字符串
     *
     * @param setOffObj     ：冲抵数据
     * @param setOffDimList ：冲抵维度
     * @return
     */
    private String buildDimKey(DynamicObject setOffObj, List<String> setOffDimList) {
        // Builds a key without a product-family override.
        return buildDimKey(setOffObj, setOffDimList, null);
    }

    /**
     * 构建冲抵维度字符串
     *
     * @param setOffObj                   ：冲抵数据
     * @param setOffDimList               ：冲抵维度
     * @param productFamilyMaterialIdList ：产品族物料集合
     * @return
     */
    private List<String> buildDimKeyByProductFamily(DynamicObject setOffObj, List<String> setOffDimList,
            List<Long> productFamilyMaterialIdList) {
        // One key per related material, in the order of the given list; filterDataByFdate
        // concatenates the matches in that order.
        List<String> dimKeyList = new ArrayList<String>(productFamilyMaterialIdList.size());
        for (Long productFamilyMaterialId : productFamilyMaterialIdList) {
            String dimKey = buildDimKey(setOffObj, setOffDimList, productFamilyMaterialId);
            dimKeyList.add(dimKey);
        }
        return dimKeyList;
    }

    /***
     * 构建冲抵维度字符串
     * @param setOffObj 需方供方
     * @param setOffDimList 需方供方字段
     * @param productFamilyMaterialId 产品族相关联物料，非空时替代物料维度
     * @return
     */
    private String buildDimKey(DynamicObject setOffObj, List<String> setOffDimList, Long productFamilyMaterialId) {
        StringBuilder dimKey = new StringBuilder();
        // 判断
        if (setOffObj == null || setOffDimList == null || setOffDimList.isEmpty()) {
            return dimKey.toString();
        }
        for (String dim : setOffDimList) {
            String str;
            // The override replaces only the materiel dimension, letting a demand row look up
            // supply filed under a sub or plan material.
            if (RPMATERIEL.equals(dim) && productFamilyMaterialId != null) {
                str = productFamilyMaterialId.toString();
            } else {
               Object dimObj = null;
                try {
                    dimObj = setOffObj.get(dim);
                } catch (Exception e) {
                    continue;
                }
                // Reference fields contribute their primary key. Example: materiel 1001 and a
                // project reference with key 7 give 1001_split_7; a null value adds an empty
                // segment.
                if (dimObj instanceof DynamicObject) {
                    str = ((DynamicObject) dimObj).getPkValue().toString();
                } else {
                    if (dimObj != null) {
                        str = dimObj.toString();
                    } else {
                        str = "";
                    }
                }
            }
            if (dimKey.length() > 0) {
                dimKey.append("_split_");
            }
            dimKey.append(str);
        }
        return dimKey.toString();
    }

    /**
     * 通过物料ID列表，获取物料制造策略信息
     *
     * @param matidlst 物料ID列表
     * @return Map<Long, MatinvInfo>
     */
    public Map<Long, MatinvInfo> getPolicyAndMatidLst(List<Long> matidlst) {
        Map<Long, MatinvInfo> res = new HashMap<>();
        // Queries inventory info for the given materials that are audited, enabled and have a
        // manufacturing strategy set.
        QFilter qfilter = new QFilter("masterid", "in", matidlst);
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("enable", "=", "1"));
        qfilter.and(new QFilter("manustrategy", ">", 0));//物料必须有制造策略
        DynamicObjectCollection hasmatlst = QueryServiceHelper.query("bd_materialinventoryinfo",
                "id,masterid,manustrategy", new QFilter[]{qfilter});
        Set<Long> manustr = new HashSet<>();
        for (DynamicObject obj : hasmatlst) {
            MatinvInfo clsmatinv = new MatinvInfo();

            Long matid = obj.getLong("masterid");
            Long polid = obj.getLong("manustrategy");
            manustr.add(polid);
            clsmatinv.setObjid(obj.getLong("id"));
            clsmatinv.setManustrategyid(polid);
            // The first row per material is kept; later rows for the same material are ignored.
            if (!res.containsKey(matid) && polid > 0) {
                res.put(matid, clsmatinv);
            }
        }

        //获取物料冲减方式
        QFilter qfilter2 = new QFilter("id", "in", manustr);
        DynamicObjectCollection manustrinfo = QueryServiceHelper.query("bd_manustrategy", "id,demandoffset", qfilter2.toArray());
        for (DynamicObject obj : manustrinfo) {
            Long manuid = obj.getLong("id");
            String settypes = obj.getString("demandoffset");
            // Each strategy's setoff type is copied onto every material that uses that strategy.
            for (MatinvInfo item : res.values()) {
                if (item != null && item.getManustrategyid().equals(manuid)) {
                    item.setDemandoffset(settypes);
                }
            }
        }

        return res;
    }

    /**
     * 封装冲减结果对象（通用）<OL>
     * <LI>从订单带过来的数据源</LI>
     * <p>
     * <LI>从预测带过来的数据源</LI>
     * </OL>
     *
     * @param odbitem    需方数据
     * @param ndbitem    供方数据
     * @param setOffDim  设置所需的维度信息
     * @param thisNewBob 是否包含新布局的维度
     * @return FNSetOffList
     */
    public FNSetOffList setSetOffValue(DynamicObject odbitem, DynamicObject ndbitem, SetOffDimInfo setOffDim,
                                       boolean thisNewBob) {
        FNSetOffList sOff = new FNSetOffList();
        // The bare row carries no source fields and no field-set values; callers still set
        // quantities and strategy on it.
        if (thisNewBob) {//新的无需设置，直接返回
            return sOff;
        }
        if (odbitem != null) {
            // Demand values are written first; the supply block below overwrites setid, toolid,
            // unit, material and both dates when a supply row is given.
            sOff.setForderentryid(odbitem.getLong(BILLENTRYID));
            sOff.setFsetid(odbitem.getLong("setid"));
            sOff.setFtoolid(odbitem.getLong("toolid"));
            sOff.setForderno(odbitem.getString("billno"));
            sOff.setFrowno(odbitem.getString("billrowno"));
            sOff.setForderid(odbitem.getLong("billid"));
            sOff.setFunitid(odbitem.getLong("materiel.baseunit"));
            sOff.setFmaterialid(odbitem.getLong(RPMATERIEL));
            sOff.setFsrcmaterialid(odbitem.getLong(RPMATERIEL));
            sOff.setFrpddate(odbitem.getDate("rpd"));
            sOff.setFepddate(odbitem.getDate("epd"));
            sOff.setFoutstockqty(odbitem.getBigDecimal("accoutqty"));

            sOff.setFsendgoodsdate(odbitem.getDate("deleverydate"));
            sOff.setForderstatus(odbitem.getString("bstatus"));
            sOff.setFbilltype(odbitem.getLong("billtype"));
            sOff.setFsaleorg(odbitem.getLong("billorg"));
            sOff.setFfordate(odbitem.getDate(RECORDDATE));
            sOff.setFkqdate(odbitem.getDate(RECORDDATE));
            sOff.setFtrackid(odbitem.getLong("trackid"));
            sOff.setFreqmanufactureid(odbitem.getLong("manustrategy"));//请求制造策略.
            sOff.setFdemandoffset(odbitem.getString("demandoffset"));
            List<String> reqDimList = setOffDim.getReqDimList();
            // Demand-side dimension ids are copied only for dimensions in the request list, so
            // unused dimensions keep the row's default.
            if (reqDimList.contains("configid")) {
                sOff.setFconfigid(odbitem.getLong("configid"));
            }
            if (reqDimList.contains("project")) {
                sOff.setFprojectid(odbitem.getLong("project"));
            }
            if (reqDimList.contains("planscope")) {
                sOff.setFplanscopeid(odbitem.getLong("planscope"));
            }
            if (reqDimList.contains("auxproperty")) {
                sOff.setFauxpropertyid(odbitem.getLong("auxproperty"));
            }
        }
        if (ndbitem != null) {
            // The source material comes from the demand side, and from the supply side only when
            // no demand material was set.
            if (sOff.getFsrcmaterialid() <= 0) {
                sOff.setFsrcmaterialid(ndbitem.getLong(RPMATERIEL));
            }
            // On matched rows the supply record date takes the place of the demand date for
            // fordate and kqdate; updateExecqty groups rows by material and this date.
            sOff.setFfordate(ndbitem.getDate(RECORDDATE));//供给的单据日期
            sOff.setFplanid(ndbitem.getLong("billid"));
            sOff.setFsetoffverid(ndbitem.getLong("fcvrnnum"));
            sOff.setFplanentryid(ndbitem.getLong(BILLENTRYID));
            sOff.setFkqdate(ndbitem.getDate(RECORDDATE));

            sOff.setFsetid(ndbitem.getLong("setid"));
            sOff.setFtoolid(ndbitem.getLong("toolid"));
            sOff.setFunitid(ndbitem.getLong("materiel.baseunit"));
            sOff.setFmaterialid(ndbitem.getLong(RPMATERIEL));//封装物料
            // Supply-only rows come from CreateRemainPlan; demand dates and setoff type are
            // explicitly emptied.
            if (odbitem == null) {
                //仅有供方数据时清空需方日期
                sOff.setFrpddate(null);
                sOff.setFepddate(null);
                sOff.setFsendgoodsdate(null);
                sOff.setFdemandoffset("");
            }
            List<String> proDimList = setOffDim.getProDimList();
            if (proDimList.contains("configid")) {
                sOff.setFproconfigid(ndbitem.getLong("configid"));
            }
            if (proDimList.contains("project")) {
                sOff.setFproprojectid(ndbitem.getLong("project"));
            }
            if (proDimList.contains("planscope")) {
                sOff.setFproplanscopeid(ndbitem.getLong("planscope"));
            }
            if (proDimList.contains("auxproperty")) {
                sOff.setFproauxpropertyid(ndbitem.getLong("auxproperty"));
            }
        }
        // Field-set mappings are applied last, after the fixed fields.
        setSetoffValueByFieldSet(sOff, odbitem, ndbitem);
        return sOff;
    }

    private void setSetoffValueByFieldSet(FNSetOffList sOff, DynamicObject odbItem, DynamicObject ndbItem) {
        if (fieldSetList == null || fieldSetList.isEmpty()) {
            return;
        }
        for (SetoffFieldSet fieldSet : fieldSetList) {
            String targetDbKey = fieldSet.getTargetDbKey();
            String sourceType = fieldSet.getSourceType();
            String srcFieldKey = fieldSet.getSrcFieldKey();
            // A mapping lacking a target, source type or source field is skipped.
            if (StringUtils.isBlank(targetDbKey) || StringUtils.isBlank(sourceType)
                    || StringUtils.isBlank(srcFieldKey)) {
                continue;
            }
            // Each mapping reads from the supply or the demand record according to its source
            // type, and is skipped when that side is null.
            if ("mds_providerrecord".equals(sourceType)) {
                if (ndbItem != null) {
                    sOff.addFieldSetValue(new Tuple<>(targetDbKey, ndbItem.get(srcFieldKey)));
                }
                continue;
            }
            if ("mds_requestrecord".equals(sourceType)) {
                if (odbItem != null) {
                    sOff.addFieldSetValue(new Tuple<>(targetDbKey, odbItem.get(srcFieldKey)));
                }
            }
        }
    }

    /***
     * 按需求日期与冲减顺序，筛选并排列可用的供方数据
     *
     * @param curdate    需求日期
     * @param dimKeyList 维度键列表
     * @param thisNdb    供方需求
     * @param setoffseq  冲减顺序
     * @return
     */
    private DynamicObjectCollection filterDataByFdate(Date curdate, List<String> dimKeyList,
                                                      Map<String, List<NDBInfo>> thisNdb, Seqinfo setoffseq) {
        DynamicObjectCollection resdb = new DynamicObjectCollection();

        // 设置包括前、后， 以及A、B、C
        String ordertype = "B";
        String qtype = "B";
        Long aheads = -10000L;
        Long tails = 10000L;
        if (setoffseq != null) {
            qtype = setoffseq.getQtype();
            // aheads is stored positive on the order and negated here, so cutDate receives a
            // negative offset for the earlier side.
            aheads = setoffseq.getAheads() * -1L;
            tails = setoffseq.getTails();
            ordertype = setoffseq.getOrdertype();
        }

        // 计算一个当前时间周期
        Date curPerioddate = SetOffCommonUtil.getDateWeekMonday(new Date(), 2);
        Date xdate = curdate;

        // Week mode: counts are multiplied by 7 and the upper end gets 6 more, so tails 2 reaches
        // 20 units past the period start. The anchor becomes the value getDateWeekMonday returns
        // for the demand date.
        if ("A".equals(qtype)) {
            aheads = aheads * 7;
            tails = tails * 7 + 6;
            xdate = SetOffCommonUtil.getDateWeekMonday(curdate, Calendar.MONDAY);
        }
        // 判断是否是当前周期
        boolean iscurPeriod = false;
        // Demand in or after the reference period makes earlier supply go nearest-first below;
        // older demand takes earlier supply oldest-first.
        if (xdate.compareTo(curPerioddate) >= 0) {
            iscurPeriod = true;
        }
        Date sDate = curdate;
        Date eDate = curdate;
        // Order types A and B use both sides, C only the earlier side up to the anchor, any other
        // value only the later side from the anchor.
        if ("A".equals(ordertype) || "B".equals(ordertype)) {
            //当前+前N+后N
            if ("A".equals(qtype)) {
                sDate = SetOffCommonUtil.cutDate(xdate, aheads.intValue());
                eDate = SetOffCommonUtil.cutDate(xdate, tails.intValue());
            } else {
                sDate = SetOffCommonUtil.cutDate(curdate, aheads.intValue());
                eDate = SetOffCommonUtil.cutDate(curdate, tails.intValue());
            }

        } else if ("C".equals(ordertype)) {// 如果是只考虑前N

            if ("A".equals(qtype)) {
                sDate = SetOffCommonUtil.cutDate(xdate, aheads.intValue());
                eDate = xdate;
            } else {
                sDate = SetOffCommonUtil.cutDate(curdate, aheads.intValue());
                eDate = xdate;
            }

        } else {// 如果是只考虑后N

            if ("A".equals(qtype)) {
                sDate = xdate;
                eDate = SetOffCommonUtil.cutDate(xdate, tails.intValue());
            } else {
                sDate = xdate;
                eDate = SetOffCommonUtil.cutDate(curdate, tails.intValue());
            }
        }

        // 01、遍历供应数据结果集
        for (String dimKey : dimKeyList) {
            // index is the position in the key's list; addlst keeps the positions already added,
            // so no supply row is added twice for one key.
            Long index = 0L;
            Set<Long> addlst = new HashSet<>();//跳过已经处理过的.

            List<NDBInfo> xxdb = thisNdb.get(dimKey);
            if (xxdb == null) {
                continue;
            }
            for (NDBInfo obj : xxdb) {
                Date brkdate = obj.getReDate();
                //相同日期(周期)优先
                if ("A".equals(qtype)) {
                    if (SetOffCommonUtil.isInAreaDate(xdate, SetOffCommonUtil.cutDate(xdate, 6), brkdate)) {
                        resdb.add(obj.getItemobj());
                        addlst.add(index);
                    }
                } else {
                    if (SetOffCommonUtil.isSameDate(xdate, brkdate)) {
                        resdb.add(obj.getItemobj());
                        addlst.add(index);
                    }
                }

                //记录日期超过需求日期(周期)时退出.
                if ("A".equals(qtype)) {
                    if (brkdate.compareTo(SetOffCommonUtil.cutDate(xdate, 6)) > 0) {
                        break;
                    }
                } else {
                    if (brkdate.compareTo(xdate) > 0) {
                        break;
                    }
                }

                index++;
            }

            // 02、先后再前
            if ("A".equals(ordertype)) {
                index = 0L;
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    //（从小到大）
                    if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
                        if (addlst.add(index)) {
                            resdb.add(obj.getItemobj());
                        }
                    }
                    if (brkdate.compareTo(eDate) > 0) {
                        break;
                    }
                    index++;
                }
                // 插入的位置
                int insertindex = resdb.size();
                index = 0L;
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    //（从大到小）
                    if (SetOffCommonUtil.isInAreaDate(sDate, xdate, brkdate)) {
                        // Rows already taken are left out; this loop checks addlst without adding
                        // to it.
                        if (addlst.contains(index)) {
                            // 什么也不做
                        } else {
                            if (iscurPeriod) {
                                resdb.add(insertindex, obj.getItemobj());
                            } else {
                                resdb.add(obj.getItemobj());
                            }
                        }
                    }
                    // Stops at the first row dated after the anchor; later rows were handled
                    // above.
                    if (brkdate.compareTo(xdate) > 0) {
                        break;
                    }
                    index++;
                }
            } else {
                //先前
                index = 0L;
                // Other order types: earlier supply first, then later supply. Earlier rows are
                // inserted at this fixed position for current-period demand, which puts the
                // nearest first, and appended oldest-first otherwise.
                int insertindex = resdb.size();
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDate(sDate, xdate, brkdate)) {
                        if (addlst.add(index)) {
                            if (iscurPeriod) {
                                resdb.add(insertindex, obj.getItemobj());
                            } else {
                                resdb.add(obj.getItemobj());
                            }
                         }
                    }
                    if (brkdate.compareTo(xdate) > 0) {
                        break;
                    }
                    index++;
                }
                //后
                index = 0L;
                // Later supply is appended in ascending date order, skipping positions already
                // taken; for order type C the window ends at the anchor, so this adds only rows
                // not yet taken.
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
                        if (!addlst.contains(index)) {
                            resdb.add(obj.getItemobj());
                        }
                    }
                    if (brkdate.compareTo(eDate) > 0) {
                        break;
                    }
                    index++;
                }
            }
        }
        return resdb;
    }

    /**
     * 先清空所有的历史冲减设置的数据<OL>
     * <LI>包括需方、供方</LI>
     *
     * @param verid 版本标识(设置ID)
     * @return Long
     */
    private Long unSetOff(long verid) {
        // 删除需方
        StringBuilder sb = new StringBuilder();
        // The argument is the setting id, matched against fsetid. Demand records, supply records
        // and report rows of the setting are all deleted, so a rerun starts with no earlier
        // results.
        sb.append("delete from t_mds_requestrecord  where fsetid=? ");
        DB.execute(DBRoute.of("scm"), sb.toString(), new Object[]{verid});

        // 删除供方
        sb = new StringBuilder();
        sb.append("delete from t_mds_providerrecord where fsetid=? ");
        DB.execute(DBRoute.of("scm"), sb.toString(), new Object[]{verid});

        sb = new StringBuilder();
        sb.append("delete from t_mds_fnreport  where fsetid=? ");
        DB.execute(DBRoute.of("scm"), sb.toString(), new Object[]{verid});
        // No deleted-row count is gathered; 0 is always returned.
        return (long) 0;
    }

    /**
     * 记录供方冲减后的剩余量<OL>
     *
     * @param ndb           所有传入的供方数据
     * @param PlanMap       冲减完成以后的计划 id(单据体)--数量
     * @param lstmatAndpol  相应的物料策略
     * @param setOffDimInfo 冲减维度
     * @return
     */
    private boolean CreateRemainPlan(DynamicObjectCollection ndb, Map<Long, BigDecimal> PlanMap,
            Map<Long, MatinvInfo> lstmatAndpol, SetOffDimInfo setOffDimInfo) {

        // 成功的部分冲减结果集，后续用于更新、保存
        List<FNSetOffList> lstCanSave = new ArrayList<>();

        // Every supply row of the batch is checked, including rows that never matched any demand.
        for (DynamicObject ndbitem : ndb) {
            Long nid = ndbitem.getLong("id");
            BigDecimal hasqty = PlanMap.get(nid);
            if (hasqty == null) {
                hasqty = new BigDecimal(0);
            }
            BigDecimal qty = ndbitem.getBigDecimal("qty");
            // Example: supply 8 with 6 consumed leaves 2, written as remaining, execution and
            // shared remaining quantity; a row fully consumed writes nothing.
            BigDecimal rqty = qty.subtract(hasqty);
            if (rqty.compareTo(new BigDecimal(0)) > 0) {
                // The row is built without demand data, which clears demand dates and setoff type,
                // and always with full source fields.
                FNSetOffList sOff = setSetOffValue(null, ndbitem, setOffDimInfo, false);
                Long nmatid = ndbitem.getLong(RPMATERIEL);
                MatinvInfo matinvitem = lstmatAndpol.get(nmatid);
                Long polid = 0L;//物料有可能没有制造策略
                if (matinvitem != null) {
                    polid = matinvitem.getManustrategyid();
                }
                sOff.setFmanufactureid(polid);
                sOff.setFqty(qty);//实际冲减数量
                sOff.setFforecastqty(qty);//预测冲减数量
                sOff.setFremainqty(rqty);//剩余数量--预测剩余
                sOff.setFexecqty(rqty);
                sOff.setFhwremainqty(rqty);
                sOff.setFisqtysetoff("1");//是否有供应数
                lstCanSave.add(sOff);
            }
        }
        // 保存数据
        save(lstCanSave);

        return true;
    }

    /**
     * 处理销售需求剩余物料<OL>
     * <LI>这部分应该在订单冲减完成以后执行</LI>
     *
     * @param odb          订单处理过物料
     * @param orderMap     订单已处理物料
     * @param lstmatAndpol
     * @param thisNdb      供方未冲减记录.
     * @return boolean
     */
    public boolean CreateRemainOrder(DynamicObjectCollection odb, Map<Long, BigDecimal> orderMap,
            Map<Long, MatinvInfo> lstmatAndpol, Map<String, List<NDBInfo>> thisNdb, Map<Long, List<Long>> matidSub,
            SetOffDimInfo setOffDimInfo) {

        // 成功的部分冲减结果集，后续用于更新、保存
        List<FNSetOffList> lstCanSave = new ArrayList<>();
        // Runs over all demand rows, including type A rows that matching skipped, which therefore
        // appear here with their full quantity.
        for (DynamicObject odbitem : odb) {
            BigDecimal qty = odbitem.getBigDecimal("qty");
            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                continue;
            }
            Long oid = odbitem.getLong("id");
            BigDecimal selfqty = orderMap.get(oid);
            if (selfqty == null) {
                selfqty = new BigDecimal(0);
            }
            // A row whose consumed amount covers its open quantity has no leftover and is skipped.
            if (qty.compareTo(selfqty) <= 0) {
                continue;
            }

            boolean isnew = false;
            List<String> reqDimList = setOffDimInfo.getReqDimList();
            if (reqDimList != null && reqDimList.contains("undefinefield")) {
                isnew = true;
            }
            // Example: open 10 with 7 consumed leaves 3 on the leftover row as both remaining and
            // sales remaining quantity.
            BigDecimal rqty = qty.subtract(selfqty);
            if (rqty.compareTo(new BigDecimal(0)) > 0) {
                FNSetOffList sOff = setSetOffValue(odbitem, null, setOffDimInfo, isnew);
                Long nmatid = odbitem.getLong(RPMATERIEL);
                MatinvInfo matinvitem = lstmatAndpol.get(nmatid);
                Long polid = 0L;//物料有可能没有制造策略
                if (matinvitem != null) {
                    polid = matinvitem.getManustrategyid();
                }
                sOff.setFmanufactureid(polid);
                sOff.setFqty(odbitem.getBigDecimal("setoffqty")); //实际冲减数量
                sOff.setFremainqty(rqty);//剩余数量--实际剩余
                sOff.setFsalremainqty(rqty);//销售需求剩余数量
                // Wholly unmatched rows are marked 0 unless supply exists under their own key or a
                // direct child's key; the check tests that a key exists, not that supply is left
                // under it.
                if (qty.compareTo(rqty) == 0) {//完全未冲减.
                    sOff.setFisqtysetoff("0");//是否有供应数
                    String dimKey = buildDimKey(odbitem, setOffDimInfo.getReqDimList());
                    if (thisNdb.containsKey(dimKey)) {
                        sOff.setFisqtysetoff("1");//是否有供应数
                    }
                    // 下级物料是否有供应数
                    List<Long> lstSub = matidSub.get(nmatid);
                    if (lstSub != null) {
                        List<String> dimKeyList = buildDimKeyByProductFamily(odbitem,
                                setOffDimInfo.getReqDimList(), lstSub);
                        for (String key : dimKeyList) {
                            if (thisNdb.containsKey(key)) {
                                sOff.setFisqtysetoff("1");//是否有供应数
                                break;
                            }
                        }
                    }
                } else {//已部分冲减
                    // A partly consumed row did find supply, so it is always marked 1.
                    sOff.setFisqtysetoff("1");//是否有供应数
                }
                lstCanSave.add(sOff);
            }
        }
        // 保存数据
        save(lstCanSave);
        return true;
    }

    /**
     * 统计冲减计划中所有冲减器的冲减设置数量<OL>
     * <LI>用于计算进度</LI>
     *
     * @param setoffLog 冲减对象
     * @return
     */
    private int getCursize(DynamicObject setoffLog) {
        // Sums the setting count of every tool row, loading each tool; rows without a tool are
        // skipped, and repeated tools are counted each time.
        int res = 0;
        DynamicObjectCollection logentrys = setoffLog.getDynamicObjectCollection("setofftoolentry");
        if (logentrys == null) {
            return 0;
        }

        // 冲减设置
        for (DynamicObject item : logentrys) {
            DynamicObject dobj = item.getDynamicObject("setoffid");
            if (dobj == null) {
                continue;
            }
            DynamicObject setofftool = BusinessDataServiceHelper.loadSingle(dobj.getLong("id"), "mds_setofftool");

            res += setofftool.getDynamicObjectCollection("entryentity").size();
        }
        return res;
    }

    // 判断同一个执行时间段的相同物料（进行累计）
    private List<FNSetOffList> updateExecqty(List<FNSetOffList> lstCanSave) {
        List<FNSetOffList> res = new ArrayList<>();
        Set<String> issame = new HashSet<>(500);
        Map<String, BigDecimal> reqtymap = new HashMap<>();
        Map<Long, BigDecimal> salqtymap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        // Walks the rows from last to first, so the last row per key gives the values shared with
        // earlier rows; the key is material id plus fordate.
        for (int i = lstCanSave.size() - 1; i >= 0; i--) {
            FNSetOffList sOffList = lstCanSave.get(i);
            sb.setLength(0);
            sb.append(sOffList.getFmaterialid()).append(',').append(sOffList.getFfordate());
            // Every row of one demand entry takes the sales remaining quantity of its last row,
            // which holds the value after all matching.
            if (salqtymap.containsKey(sOffList.getForderentryid())) {
                sOffList.setFsalremainqty(salqtymap.get(sOffList.getForderentryid()));
            } else {
                salqtymap.put(sOffList.getForderentryid(), sOffList.getFsalremainqty());
            }
            String samekey = sb.toString();
            // Only the last row per key sets execqty, and only when its remainder is positive; if
            // the last row's remainder is 0, no earlier row of that key gets execqty either.
            if (sOffList.getFremainqty().compareTo(new BigDecimal(0)) > 0) {
                if (!issame.contains(samekey)) {
                    sOffList.setFexecqty(sOffList.getFremainqty());
                }
            }
            // Every row of a key gets the last row's remainder. Example: rows with remainders 3
            // then 2 under one key both get 2, and only the second gets execqty 2.
            BigDecimal reqty = reqtymap.get(samekey);
            if (reqty == null) {
                reqtymap.put(samekey, sOffList.getFremainqty());
                sOffList.setFhwremainqty(sOffList.getFremainqty());
            } else {
                sOffList.setFhwremainqty(reqty);
            }
            issame.add(samekey);
            // Inserting at the front undoes the reverse walk, so the input order is kept.
            res.add(0, sOffList);
        }
        return res;
    }

    /**
     * 保存预测冲减记录
     *
     * @param setoff 集合
     */
    public void save(List<FNSetOffList> setoff) {
        SetOffCommonUtil.SaveFNREPORT(setoff);
    }

    /**
     * 获取供方数据
     *
     * @param setid         冲减设置ID
     * @param matidlst      物料ID列表
     * @param setOffDimList 冲减维度列表
     */
    private DynamicObjectCollection getProviderRecord(Long setid, List<Long> matidlst, List<String> setOffDimList) {
        // Supply is read for the setting and batch without a date filter and unordered;
        // setOffByMatidlst2 sorts it by date.
        QFilter qFilter1 = new QFilter("setid", "=", setid);// 当前冲减设置
        QFilter qFilter2 = new QFilter(RPMATERIEL, "in", matidlst);
        QFilter[] qfs = {qFilter1, qFilter2};
        String providerSelectors = getProviderSelectors(setOffDimList);
        return QueryServiceHelper.query("mds_providerrecord", providerSelectors, qfs);
    }

    /**
     * 获取需方数据
     *
     * @param setid         冲减设置ID
     * @param matidlst      物料ID列表
     * @param setOffDimList 冲减维度列表
     */
    private DynamicObjectCollection getRequestData(Long setid, List<Long> matidlst, List<String> setOffDimList) {
        QFilter qFilter1 = new QFilter("setid", "=", setid);// 当前冲减设置
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // The lower bound excludes rows without a real record date; if the parse fails the
            // bound stays null.
            date = sdf.parse("1900-1-1");
        } catch (Exception e) {
            logger.warn(e);
        }
        qFilter1.and(new QFilter(RECORDDATE, ">", date));
        // Rows without a material are excluded from demand.
        qFilter1.and(new QFilter(RPMATERIEL, ">", 0));
        QFilter qFilter2 = new QFilter(RPMATERIEL, "in", matidlst);
        QFilter[] qfs = {qFilter1, qFilter2};
        String selstring = getRequestSelectors(setOffDimList);
        // The sxh then date order makes earlier demand entries, and earlier dates within an entry,
        // use supply first.
        return QueryServiceHelper.query("mds_requestrecord", selstring, qfs, "sxh,recorddate");
    }

    // 获取查询供方选择字符串
    private String getProviderSelectors(List<String> setOffDimList) {
        // A set keeps dimension or mapped fields that repeat a fixed field from being selected
        // twice; the selector order is not fixed.
        Set<String> selectors = new HashSet<>(32);
        selectors.add(BILLENTRYID);
        selectors.add("billid");
        selectors.add("setoffqty");
        selectors.add("billno");//来源系统单号
        selectors.add("id");
        selectors.add("qty");
        selectors.add(RECORDDATE);
        selectors.add(RPMATERIEL);//供方物料
        selectors.add("billrowno");//单据行号
        selectors.add("billunit");//单位
        selectors.add("materiel.baseunit");//基本单位
        selectors.add("setid");
        selectors.add("toolid");
        selectors.add("bstatus");
        selectors.add("org");
        selectors.add("billtype");
        selectors.add("fcvrnnum");
        selectors.addAll(setOffDimList);

        // Source fields of supply-side mappings are selected, so setSetoffValueByFieldSet can read
        // them from the supply row.
        if (fieldSetList != null && !fieldSetList.isEmpty()) {
            List<String> requestField = fieldSetList.stream()
                    .filter(v -> "mds_providerrecord".equals(v.getSourceType()))
                    .map(SetoffFieldSet::getSrcFieldKey).collect(Collectors.toList());
            selectors.addAll(requestField);
        }

        return String.join(",", selectors);
    }

    // 获取查询需方选择字符串
    private String getRequestSelectors(List<String> setOffDimList) {
        Set<String> selectors = new HashSet<>(32);
        selectors.add(BILLENTRYID);
        selectors.add("billid");
        selectors.add("setoffqty");
        selectors.add("billno");
        selectors.add("id");
        selectors.add("qty");
        selectors.add("accoutqty");
        selectors.add(RECORDDATE);
        selectors.add(RPMATERIEL);
        selectors.add("materiel.baseunit");
        selectors.add("deleverydate");
        selectors.add("billrowno");
        selectors.add("billunit");
        selectors.add("bstatus");
        selectors.add("org");
        selectors.add("billtype");
        selectors.add("rpd");
        selectors.add("epd");
        selectors.add("setid");
        selectors.add("toolid");
        selectors.add("sxh");
        selectors.add("billorg");//销售业务组织
        selectors.add("configid");
        selectors.add("trackid");
        selectors.add("stockorg");
        selectors.add("manustrategy");
        selectors.add("demandoffset");
        selectors.addAll(setOffDimList);
        // Source fields of request-side mappings are selected, so setSetoffValueByFieldSet can
        // read them from the demand row.
        if (fieldSetList != null && !fieldSetList.isEmpty()) {
            List<String> requestField = fieldSetList.stream()
                    .filter(v -> "mds_requestrecord".equals(v.getSourceType()))
                    .map(SetoffFieldSet::getSrcFieldKey).collect(Collectors.toList());
            selectors.addAll(requestField);
        }

        return String.join(",", selectors);
    }

    // 按实体构建当前批次物料的过滤条件
    private Map<String, QFilter> getMaterialQFilter(Map<String, Set<Long>> allMat, List<Long> thisMat) {
        // Keys take the form entity@@@field. Each entity gets a filter on its field limited to the
        // batch ids that are also in that entity's material set.
        Map<String, QFilter> mapqf = new HashMap<>(15);
        if (allMat == null || allMat.isEmpty()) {
            return mapqf;
        }
        Iterator<Map.Entry<String, Set<Long>>> matits = allMat.entrySet().iterator();
        while (matits.hasNext()) {
            Map.Entry<String, Set<Long>> entry = matits.next();
            Set<Long> matidlst = entry.getValue();
            String keys = entry.getKey();

            String entityKey = getEntityKey(keys);
            String materialKey = getMaterialKey(keys);
            Set<Long> newids = new HashSet<>();
            // Intersects the batch with the entity's material set, keeping only ids in both.
            for (Long iditem : thisMat) {
                if (matidlst.contains(iditem)) {
                    newids.add(iditem);
                }
            }
            // An entity with no field name or no overlapping ids is mapped to null rather than
            // left out.
            mapqf.put(entityKey, getEntityMatQFilter(materialKey, newids));
        }
        return mapqf;
    }

    private QFilter getEntityMatQFilter(String mapKey, Set<Long> newids) {
        // Returns null when the field name is empty or no ids remain, so no in-filter is built
        // with an empty list.
        if (!"".equals(mapKey)) {
            if (!newids.isEmpty()) {
                return new QFilter(mapKey, "in", newids);
            }
        }
        return null;
    }

    private String getEntityKey(String mapKey) {
        // The entity part is the text before the first @@@, or the whole key when it has none.
        String[] split = mapKey.split("@@@");
        String EntityKey = "";
        if (split.length > 0) {
            EntityKey = split[0];
        }
        return EntityKey;
    }

    private String getMaterialKey(String mapKey) {
        String[] split = mapKey.split("@@@");
        String MaterialKey = "";
        // A field name is read only when the key splits into exactly two parts; otherwise it is
        // empty and getEntityMatQFilter returns null.
        if (split.length == 2) {
            MaterialKey = split[1];
        }
        return MaterialKey;
    }

    // 更新冲减设置的冲减流水号
    private void updateSetbill(DynamicObject setbill, String jobid, String planid) {
        // The setting is reloaded so only these two marker fields change on the latest stored
        // copy, not on the caller's older object.
        DynamicObject setoffset = BusinessDataServiceHelper.loadSingle(setbill.getPkValue(), "mds_setoffsetting");
        setoffset.set("jobid", jobid);
        setoffset.set("planid", planid);
        SaveServiceHelper.update(setoffset);
    }

    // 追加日志分录并更新进度
    private void AddtoolSpeed(DynamicObject bill, String stepname, Long datacount, Date sDate, Date eDate, String reString, String remrk, int per) {
        // Reloads the log before adding an entry, so entries and progress saved by earlier calls
        // are kept; the caller's object is not updated.
        bill = BusinessDataReader.loadSingle(bill.getPkValue(), bill.getDynamicObjectType());
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("logentry");
        DynamicObjectType sType = entrys.getDynamicObjectType();
        DynamicObject entry = new DynamicObject(sType);

        // Zero or negative per only adds an entry. Positive values add to progress, capped at 100:
        // 96 plus 7 gives 100.
        if (per > 0) {
            BigDecimal bval = bill.getBigDecimal("calculatepro").add(new BigDecimal(per));
            if (bval.compareTo(new BigDecimal(100)) > 0) {
                bill.set("calculatepro", 100);
            } else {
                bill.set("calculatepro", bval);
            }
        }

        // A result equal to the localized failure word marks the whole plan as failed; other
        // results leave the status alone.
        if (ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]).equals(reString)) {
            bill.set("execstat", "D");//标记为失败
        }
        // The step number and entry sequence continue after the last stored entry.
        entry.set("entrystepseq", String.valueOf(entrys.size() + 1));
        entry.set("seq", entrys.size() + 1);
        entry.set("entrystepname", stepname);
        entry.set("entryprocessdata", datacount);
        entry.set("entryoperatmin", SetOffCommonUtil.calLastedTime(sDate, eDate));
        entry.set("entryresult", reString);
        // Messages over 1000 characters are cut to their first 900; shorter ones are stored whole.
        if (remrk.length() > 1000) {
            entry.set("entrydetailmsg", remrk.substring(0, 900));
        } else {
            entry.set("entrydetailmsg", remrk);
        }
        entrys.add(entry);
        SaveServiceHelper.save(new DynamicObject[]{bill});//保存数据
    }
}
