/*
 * Rolls the forecast versions listed on one weekroll definition forward against actual demand.
 * execWeekRoll runs fixed steps: back up or restore each version's detail rows, read demand rows
 * from the configured source bills, read the version and receive rows, net demand against them
 * first by material and then through product-family parents, write the adjusted quantities back
 * with batched SQL, and move each version's plan data to history. Every step appends a log row to
 * the definition through AddtoolSpeed, which also advances the progress field and saves the
 * definition. stopexec is polled after steps, so a definition whose execstatus becomes "C" ends
 * the run early. The date caches mapdate and mapNodedate live on the instance and are shared by
 * both netting passes.
 */
package kd.mmc.mds.common.weekroll;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mds.common.plandata.MDSHistoryDataHelper;
import kd.mmc.mds.common.setoff.FormulaExec;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;

/**
 * @see 周滚动逻辑
 */
public class WeekrollMain {
    /**
     * Name of the definition's status field. It is set to "B" when a run starts, and set to "D" at
     * the end only when setval is 10 characters or shorter or its runningtype is "0".
     */
    private static final String CON_STATUS = "accstatus";
    /**
     * Name of the progress field. AddtoolSpeed adds each step's increment, caps the sum at 100 and
     * resets it to 0 for a non-positive increment.
     */
    private static final String CALCULATEPRO = "calculatepro";
    /**
     * Shared zero for sign tests and for clearing quantities; BigDecimal is immutable, so one
     * instance serves every use.
     */
    private static final BigDecimal zerob = new BigDecimal(0);
    /**
     * Cache from an input date to the getDateWeekMonday result, filled by GetWeekTypeCurdate. The
     * key is only the date, so all period types other than "0" share one entry per date.
     */
    private Map<Date, Date> mapdate = new HashMap<Date, Date>(10000);
    /**
     * Cache keyed by the week-start offset from LoadVerAndWeekStart, each holding
     * date-to-cutDate(date, offset) results filled by GetWeekNodedate. Offset 0 is never stored,
     * because that method returns its input for it.
     */
    private Map<Integer, Map<Date, Date>> mapNodedate = new HashMap<Integer, Map<Date, Date>>(10);

    /**
     * @desc 周滚动入口方法
     * @param weekrollid 周滚动定义id
     * @param runatonce 为true时还原，否则备份
     * @return boolean
     */
    public boolean execWeekRoll(Long weekrollid, Boolean runatonce) {
        // Entry point. It returns false after logging a failed step, and true on completion or
        // when stopexec reports a stop request; a missing definition throws instead. startdate1
        // times the whole run for summin, while startdate is reset before each step so every log
        // row times only its own step.
        Date startdate1 = new Date();
        Date startdate = new Date();
        // 获取周滚动定义
        DynamicObject weekrollset = BusinessDataServiceHelper.loadSingle(weekrollid, "mds_weekroll");
        if (weekrollset == null) {
            throw new KDBizException(ResManager.loadKDString("获取周滚动定义失败。", "WeekrollMain_0", "mmc-mds-common"));
        }
        // The run first marks itself started, resets progress, clears the previous run's log rows
        // and saves, so the definition shows this run's state before any data work.
        weekrollset.set("stime", startdate);
        weekrollset.set(CON_STATUS, "B");
        weekrollset.set("execstatus", "E");
        weekrollset.set(CALCULATEPRO, 0);
        weekrollset.getDynamicObjectCollection("logentry").clear();
        SaveServiceHelper.save(new DynamicObject[] {weekrollset});
        // 获取周滚动预测版本
        DynamicObjectCollection verlst = weekrollset.getDynamicObjectCollection("entryentityg");
        // Without versions there is nothing to roll. The -1 increment resets progress to 0, and
        // since the result text is the failure text, AddtoolSpeed also sets execstatus to "B".
        if (verlst == null || verlst.isEmpty()) {
            AddtoolSpeed(weekrollset, ResManager.loadKDString("获取周滚动版本数据。", "WeekrollMain_1", "mmc-mds-common"), 0L, startdate,
                new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                ResManager.loadKDString("未设置周滚动版本。", "WeekrollMain_3", "mmc-mds-common"), -1);
            return false;
        }
        // 获取所有预测版本
        Map<Long, Long> VeraddIdMap = this.LoadVerAndIdMap();
        if (VeraddIdMap == null || VeraddIdMap.isEmpty()) {
            AddtoolSpeed(weekrollset, ResManager.loadKDString("获取预测版本数据", "WeekrollMain_4", "mmc-mds-common"), 0L, startdate,
                new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                ResManager.loadKDString("未设置预测版本。", "WeekrollMain_5", "mmc-mds-common"), -1);
            return false;
        }
        // Holds the number of the version in progress, so a failure message caught below names the
        // version that failed.
        String vernunber = "";
        StringBuilder errsb = new StringBuilder();
        Long bkcount = 0L;
        String runtype = ResManager.loadKDString("备份", "WeekrollMain_6", "mmc-mds-common");
        // runatonce true restores every version from the backup table; false takes a backup.
        // runtype only labels the log text.
        if (runatonce) {
            runtype = ResManager.loadKDString("还原", "WeekrollMain_7", "mmc-mds-common");
        }
        try {
            // Versions are handled one by one. The first one missing from mds_plandata or mds_data
            // ends the run with false and a log row naming it.
            for (DynamicObject veritem : verlst) {
                vernunber = veritem.getString("verid.number");
                Long itemverid = veritem.getLong("verid.id");
                // 判断版本plandata是否存在
                QFilter qFilter = new QFilter("fcvrnnum", "=", itemverid);
                DynamicObject plandata =
                    QueryServiceHelper.queryOne("mds_plandata", "id", new QFilter[] {qFilter});
                if (plandata == null) {
                    AddtoolSpeed(weekrollset,
                        String.format(ResManager.loadKDString("%s周滚动版本数据。", "WeekrollMain_40", "mmc-mds-common"), runtype), 0L,
                        startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                        String.format(ResManager.loadKDString("%s预测版本已删除。", "WeekrollMain_42", "mmc-mds-common"), vernunber), 10);
                    return false;
                }
                DynamicObject queryOne =
                    QueryServiceHelper.queryOne("mds_data", "id", new QFilter[] {qFilter});
                if (queryOne == null) {
                    AddtoolSpeed(weekrollset,
                        String.format(ResManager.loadKDString("%s周滚动版本数据。", "WeekrollMain_40", "mmc-mds-common"), runtype), 0L,
                        startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                        String.format(ResManager.loadKDString("%s预测版本已删除。", "WeekrollMain_42", "mmc-mds-common"), vernunber), 10);
                    return false;
                }
                // 获取预测版本编号With明细业务id的MAP
                Long itemfid = VeraddIdMap.get(itemverid);
                // bkcount sums the row counts returned by each call. A restore that found no
                // backup takes one and returns 0.
                if (runatonce) {
                    // 还原
                    bkcount = bkcount + this.returnVerData(itemverid, weekrollid, itemfid);
                } else {
                    // 备份
                    bkcount = bkcount + this.backupVerData(itemverid, weekrollid, itemfid);
                }
            }
            // A stop request ends the run with true, without setting the end time, status or final
            // progress.
            if (this.stopexec(weekrollid)) {
                return true;
            }
        } catch (Exception e) {
            // Any exception from the loop becomes one failure log row headed by the last version
            // number.
            errsb.append(vernunber).append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common"))
                .append(e.getMessage());
            AddtoolSpeed(weekrollset,
                String.format(ResManager.loadKDString("%s周滚动版本数据。", "WeekrollMain_40", "mmc-mds-common"), runtype), 0L,
                startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                errsb.toString(), 10);
            return false;
        }
        // The success message is the run type followed by the summed row count.
        errsb.append(runtype);
        String msg =
            String.format(ResManager.loadKDString("数据 %1$s条。", "WeekrollMain_231", "mmc-mds-common"), bkcount);
        errsb.append(msg);
        AddtoolSpeed(weekrollset,
            String.format(ResManager.loadKDString("%s周滚动版本数据。", "WeekrollMain_40", "mmc-mds-common"), runtype), bkcount,
            startdate, new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"),
            errsb.toString(), 10);
        // 取数明细列表
        startdate = new Date();
        errsb = new StringBuilder();
        // Source-data configuration rows. Each one names a field mapping and filter that
        // genCommonRecords uses to read demand.
        DynamicObjectCollection setlst = weekrollset.getDynamicObjectCollection("entryentitys");
        if (setlst == null || setlst.isEmpty()) {
            AddtoolSpeed(weekrollset, ResManager.loadKDString("获取发货取数数据。", "WeekrollMain_15", "mmc-mds-common"), 0L,
                startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                ResManager.loadKDString("未设置发货取数数据。", "WeekrollMain_16", "mmc-mds-common"), -1);
            return false;
        }
        // 获取取数明细中-》 发货 单据数据
        List<Matinfo> somat = new ArrayList<Matinfo>(10000);
        try {
            // Rows from all configurations are merged per material and date, then sorted with
            // Matinfo's own ordering. accData and accDataSub update these same objects, so the
            // remaining demand left by the first pass feeds the second.
            somat = this.LoadCommonData(setlst);
            Collections.sort(somat);
            if (this.stopexec(weekrollid)) {
                return true;
            }
        } catch (Exception e) {
            errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common")).append(e.getMessage());
            AddtoolSpeed(weekrollset, ResManager.loadKDString("获取发货取数数据。", "WeekrollMain_15", "mmc-mds-common"), 0L,
                startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                errsb.toString(), -1);
            return false;
        }
        msg = String.format(ResManager.loadKDString("发货物料数据 %1$s条。", "WeekrollMain_232", "mmc-mds-common"), somat.size());
        AddtoolSpeed(weekrollset, ResManager.loadKDString("获取发货取数数据。", "WeekrollMain_15", "mmc-mds-common"), (long)somat.size(),
            startdate, new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"), msg, 10);
        // 获取周滚动版本物料数据
        startdate = new Date();
        errsb = new StringBuilder();
        List<Matinfo> vermat = new ArrayList<Matinfo>(10000);
        Set<Long> VerAllMat = new HashSet<Long>(50000);
        int vercount = 0;
        try {
            // LoadVer returns receive rows followed by version rows. vercount is taken before
            // addMaxDateNode adds one sentinel row per material and version, so the logged count
            // excludes them.
            vermat = this.LoadVer(verlst, runatonce);
            VerAllMat = this.addVerAllMat(vermat);
            vercount = vermat.size();
            vermat = this.addMaxDateNode(vermat);
            // The netting loops stop scanning at the first row of another material after a match,
            // so their results depend on this order keeping each material's rows together.
            Collections.sort(vermat);
            if (this.stopexec(weekrollid)) {
                return true;
            }
        } catch (Exception e) {
            errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common")).append(e.getMessage());
            AddtoolSpeed(weekrollset, ResManager.loadKDString("获取周滚动版本数据。", "WeekrollMain_1", "mmc-mds-common"), 0L,
                startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                errsb.toString(), -1);
            return false;
        }
        msg = String.format(ResManager.loadKDString("周滚动版本物料数据 %1$s条。", "WeekrollMain_233", "mmc-mds-common"), vercount);
        AddtoolSpeed(weekrollset, ResManager.loadKDString("获取周滚动版本数据。", "WeekrollMain_1", "mmc-mds-common"),
            (long)vercount, startdate, new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"),
            msg, 20);
        // 继续执行运算
        startdate = new Date();
        errsb = new StringBuilder();
        List<Matinfo> accdata = new ArrayList<Matinfo>(10000);
        String runtp = "";
        try {
            // 先全物料运算
            accdata = this.accData(somat, vermat, VerAllMat);
            runtp = ResManager.loadKDString("产品族运算失败。", "WeekrollMain_19", "mmc-mds-common");
            // 后产品族运算
            accdata = this.accDataSub(somat, vermat, VerAllMat, accdata);
            if (this.stopexec(weekrollid)) {
                return true;
            }
        } catch (Exception e) {
            errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common")).append(runtp)
                .append(e.getMessage());
            AddtoolSpeed(weekrollset, ResManager.loadKDString("进行周滚动运算。", "WeekrollMain_20", "mmc-mds-common"), 0L,
                startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                errsb.toString(), -1);
            return false;
        }
        msg = String.format(ResManager.loadKDString("运算数据 %1$s条。", "WeekrollMain_234", "mmc-mds-common"), accdata.size());
        // This log row passes 0 as the data count; the result size appears only in the message.
        AddtoolSpeed(weekrollset, ResManager.loadKDString("进行周滚动运算。", "WeekrollMain_20", "mmc-mds-common"), 0L, startdate,
            new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"), msg, 20);
        // 写回运算后数据
        startdate = new Date();
        errsb = new StringBuilder();
        try {
            // Updates existing detail rows in place and inserts new ones; sentinel rows are
            // dropped there.
            this.writeBackToDb(accdata, VeraddIdMap);
            if (this.stopexec(weekrollid)) {
                return true;
            }
        } catch (Exception e) {
            errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common")).append(e.getMessage());
            AddtoolSpeed(weekrollset, ResManager.loadKDString("更新周滚动版本数据。", "WeekrollMain_22", "mmc-mds-common"), 0L,
                startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                errsb.toString(), -1);
            return false;
        }
        msg = String.format(ResManager.loadKDString("更新数据 %1$s条。", "WeekrollMain_235", "mmc-mds-common"), accdata.size());
        AddtoolSpeed(weekrollset, ResManager.loadKDString("更新周滚动版本数据。", "WeekrollMain_22", "mmc-mds-common"),
            (long)accdata.size(), startdate, new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"),
            msg, 20);
        // 同步到历史库
        startdate = new Date();
        errsb = new StringBuilder();
        try {
            // Every version is checked with VerDateNodeCount before its plan data moves to
            // history. One with more than 150 distinct date nodes throws, and the catch below logs
            // the failure.
            for (DynamicObject veritem : verlst) {
                int verDateNodeCount = this.VerDateNodeCount(veritem.getLong("verid.id"));
                if (verDateNodeCount > 150) {
                    String errMsg =
                        String.format(ResManager.loadKDString("周滚动版本‘%s’时间节点超过150个", "WeekrollMain_44", "mmc-mds-common"),
                            veritem.getString("verid.number"));
                    errsb.append(errMsg);
                    throw new KDBizException(errsb.toString());
                }
                MDSHistoryDataHelper.movePlanData2HisData(veritem.getLong("verid.id"), true);
            }
            if (this.stopexec(weekrollid)) {
                return true;
            }
        } catch (Exception e) {
            errsb = new StringBuilder().append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common"))
                .append(e.getMessage());
            AddtoolSpeed(weekrollset, ResManager.loadKDString("同步预测版本数据。", "WeekrollMain_26", "mmc-mds-common"), 0L,
                startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                errsb.toString(), 10);
            return false;
        }
        AddtoolSpeed(weekrollset, ResManager.loadKDString("同步预测版本数据。", "WeekrollMain_26", "mmc-mds-common"), 0L, startdate,
            new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"), "", 10);
        // 更新周滚动状态
        String setstr = weekrollset.getString("setval");
        if (setstr.length() > 10) {
            try {
                JSONObject parseObject = JSONArray.parseObject(setstr);
                // 只设置周滚动状态
                if ("0".equals(parseObject.getString("runningtype"))) {
                    weekrollset.set(CON_STATUS, "D");
                }
                if (this.stopexec(weekrollid)) {
                    return true;
                }
            } catch (Exception e) {
                AddtoolSpeed(weekrollset, ResManager.loadKDString("设置周滚动状态。", "WeekrollMain_27", "mmc-mds-common"), 0L,
                    startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                    e.getMessage(), 10);
            }
        } else {
            weekrollset.set(CON_STATUS, "D");
        }
        // Final state: end time, progress 100, execstatus "D" and elapsed time from startdate1,
        // all saved in one call.
        weekrollset.set("etime", new Date());
        weekrollset.set(CALCULATEPRO, 100);
        weekrollset.set("execstatus", "D");
        // summin is the time from startdate1 to now, as returned by calLastedTime.
        weekrollset.set("summin", SetOffCommonUtil.calLastedTime(startdate1, new Date()));
        SaveServiceHelper.save(new DynamicObject[] {weekrollset});
        return true;
    }

    /***
     * @desc 全物料运算
     * @param somat 全物料需求
     * @param vermat 版本物料needdata
     * @param VerAllMat 参与运算的物料
     */
    private List<Matinfo> accData(List<Matinfo> somat, List<Matinfo> vermat, Set<Long> VerAllMat) {
        // Nets demand against version quantities per material and version. It returns the rows
        // whose quantities changed, plus new rows for dates that have no existing row. It works in
        // three passes over the same Matinfo objects: positive receive rows are copied to the
        // result; quantities on the rollover anchor dates computed from today are moved into a
        // later row; then each demand row consumes version quantity from its date onward, and the
        // consumed amount is written back onto the demand's date node. eidlst keeps each eid in
        // the result once.
        List<Matinfo> reSet = new ArrayList<Matinfo>(50000);
        // 更新需求到期日期等于期初日期的量到起始日期
        List<Long> eidlst = new ArrayList<Long>();
        // needdata导入的期初日期到输出数据
        for (Matinfo oldmatitem : vermat) {
            if (oldmatitem.getQty().compareTo(zerob) > 0) {
                if (oldmatitem.isIsoldnode() && !eidlst.contains(oldmatitem.getEid())) {
                    reSet.add(oldmatitem);
                    eidlst.add(oldmatitem.getEid());
                }
            }
        }
        // Eids whose quantity was already set in the final step. For a weekly cut node seen again,
        // the booked amount is added instead of overwriting.
        Set<Long> updateeidlst = new HashSet<Long>(1000);
        // 将每日的日需求运算到周或者月
        Map<Long, String> loadVerAndType = this.LoadVerAndType();
        Map<Long, Integer> loadVerAndWeekStart = this.LoadVerAndWeekStart();
        // Rollover pass. For every version whose type is not "0", a row dated at xvcurdate or
        // xvstartdate hands its quantity and remaining quantity to the first row, in list order,
        // of the same material and version dated after xvstartdate, and is then cleared. Because
        // addMaxDateNode gave each material and version a 2299-01-01 row, such a later row exists.
        // Example: an anchor row of 30 and a next row of 50 become 0 and 80.
        for (Matinfo pmatinfo : vermat) {
            Date cDate = SetOffCommonUtil.formatDate(new Date());
            String vertype = loadVerAndType.get(pmatinfo.getVerid());
            if ("0".equals(vertype)) {
                continue;
            }

            // The anchor is cutDate applied with -7 to the type "1" week date for today.
            // xvstartdate applies the version's week-start offset to it through GetWeekNodedate.
            Date xvcurdate = SetOffCommonUtil.cutDate(this.GetWeekTypeCurdate(cDate, "1"), -7);

            Integer iweekstart = loadVerAndWeekStart.get(pmatinfo.getVerid());
            Date xvstartdate = this.GetWeekNodedate(xvcurdate, iweekstart);

            // Rows on neither anchor date are not rolled.
            if (xvstartdate.compareTo(pmatinfo.getNdate()) != 0 && xvcurdate.compareTo(pmatinfo.getNdate()) != 0) {
                continue;
            }
            Long pmid = pmatinfo.getMatid();
            Long pvid = pmatinfo.getVerid();
            for (Matinfo cmatinfo : vermat) {
                if (cmatinfo.getNdate().compareTo(xvstartdate) <= 0) {
                    continue;
                }
                if (!cmatinfo.getMatid().equals(pmid)) {
                    continue;
                }
                if (!cmatinfo.getVerid().equals(pvid)) {
                    continue;
                }
                cmatinfo.setQty(cmatinfo.getQty().add(pmatinfo.getQty()));
                cmatinfo.setRmqty(cmatinfo.getRmqty().add(pmatinfo.getRmqty()));
                if (!eidlst.contains(cmatinfo.getEid())) {
                    reSet.add(cmatinfo);
                    eidlst.add(cmatinfo.getEid());
                }
                // Only the first later row receives the quantity.
                break;
            }
            // The giving row is cleared and kept in the result, so its zero is written back.
            pmatinfo.setQty(zerob);
            pmatinfo.setRmqty(zerob);
            if (!eidlst.contains(pmatinfo.getEid())) {
                reSet.add(pmatinfo);
                eidlst.add(pmatinfo.getEid());
            }
        }
        // Netting pass; demand for materials absent from every version is ignored. matverqty
        // collects, per version, how much of this demand was supplied and from which eid.
        // mainverid remembers the version whose date node was hit, so an over-supplied demand only
        // pushes its excess into that version's rows.
        for (Matinfo matinfo : somat) {
            Long pid = matinfo.getMatid();
            if (VerAllMat.contains(pid) == false) {
                continue;
            }
            // 运算时跟版本相关
            Map<Long, VerCostinfo> matverqty = new HashMap<Long, VerCostinfo>(200);
            Date pDate = matinfo.getNdate();// 当前物料日期
            Long mainverid = 0L;
            Long tmpeid = 0L;
            Long tmpmatid = 0L;
            // Scans version rows of this material from the demand date onward. The tmpmatid check
            // ends the scan at the first row of another material once a row was used.
            for (Matinfo cmatinfo : vermat) {
                Long ceid = cmatinfo.getEid();
                Long cid = cmatinfo.getMatid();
                Long cverid = cmatinfo.getVerid();
                String cvertype = loadVerAndType.get(cverid);
                if (tmpmatid.compareTo(0L) > 0 && !tmpmatid.equals(cid)) {
                    break;
                }
                Date cwDate = matinfo.getNdate();
                Date cwsDate = cwDate;
                // For weekly versions (type "1"), the demand date becomes the week date cwDate and
                // its week-start variant cwsDate, and a row on either counts as the demand's date
                // node. Other types compare the demand date itself.
                if ("1".equals(cvertype)) {
                    cwDate = this.GetWeekTypeCurdate(matinfo.getNdate(), cvertype);

                    Integer iweekstart = loadVerAndWeekStart.get(cverid);
                    cwsDate = this.GetWeekNodedate(cwDate, iweekstart);
                }
                // Seeds matverqty with the first version seen for this material, so an untouched
                // demand still has a version to be booked on in the final step.
                if (pid.equals(cid) && matverqty.isEmpty() && cverid > 0) {
                    VerCostinfo costinfo = new VerCostinfo();
                    costinfo.setVerid(cverid);
                    costinfo.setVertype(cvertype);
                    matverqty.put(cverid, costinfo);
                }
                if (!pid.equals(cid)) {
                    continue;
                }
                // Rows before the demand's date node cannot supply it.
                if (cmatinfo.getNdate().compareTo(cwDate) < 0) {
                    continue;
                }
                // tmpmatid is set once a row of the demand material reaches the date window, which
                // enables the scan-end check above.
                tmpmatid = cid;// 下次循环时判断
                BigDecimal prqty = matinfo.getRmqty();
                // Nothing is left to supply, so scanning stops.
                if (prqty.compareTo(zerob) == 0) {
                    break;
                }
                // 如果是母件的时候那么子件还得扣除
                if (prqty.compareTo(zerob) < 0) {
                    if (!mainverid.equals(cverid)) {
                        continue;
                    }
                }
                if (!eidlst.contains(ceid)) {
                    reSet.add(cmatinfo);
                    eidlst.add(ceid);
                }
                // 大于当前日期不扣减，等于当前日期的时候减量
                if (cmatinfo.getNdate().compareTo(cwDate) == 0 || cmatinfo.getNdate().compareTo(cwsDate) == 0) {
                    cmatinfo.setIscutnode(true);
                    mainverid = cmatinfo.getVerid();// 作为母件的周和子件同一号
                    if (tmpeid.compareTo(0L) == 0) {
                        tmpeid = cmatinfo.getEid();
                    }
                    // 更新需求剩余量
                    matinfo.setRmqty(prqty.subtract(cmatinfo.getRmqty()));// 扣除掉可用后总需求量
                    if (cmatinfo.getRmqty().compareTo(prqty) >= 0) {
                        // 锁死当前预测版本+日期的可用数量
                        VerCostinfo costinfo = matverqty.get(cverid);
                        if (costinfo == null) {
                            costinfo = new VerCostinfo();
                        }
                        costinfo.setVerid(cverid);
                        costinfo.setVertype(cvertype);
                        costinfo.setEid(ceid);
                        costinfo.setQty(costinfo.getQty().add(prqty));
                        matverqty.put(cverid, costinfo);
                    } else {
                        // 更新当前日期提供量
                        VerCostinfo costinfo = matverqty.get(cverid);
                        if (costinfo == null) {
                            costinfo = new VerCostinfo();
                        }
                        costinfo.setVerid(cverid);
                        costinfo.setVertype(cvertype);
                        costinfo.setEid(ceid);
                        costinfo.setQty(costinfo.getQty().add(cmatinfo.getRmqty()));
                        matverqty.put(cverid, costinfo);
                    }
                    // The node's remaining quantity is used up whatever the demand was; its
                    // quantity is rewritten from the booking in the final step.
                    cmatinfo.setRmqty(zerob);
                    continue;
                }
                // 如果当前日期的未满足 <0 则直接进行扣减
                if (prqty.compareTo(zerob) < 0) {
                    cmatinfo.setQty(cmatinfo.getQty().subtract(matinfo.getRmqty()));
                    cmatinfo.setRmqty(cmatinfo.getQty());
                    matinfo.setRmqty(zerob);
                    break;
                }
                // A later row smaller than the remainder is drained to zero and its amount booked;
                // a larger one gives only what is left and keeps the rest. Example, after a node
                // of 60 against demand 100: a next row of 70 gives 40 and drops to 30, so 100 is
                // booked for the version. Bookings add to one object per version, which keeps the
                // eid set at the date node.
                if (prqty.compareTo(cmatinfo.getRmqty()) > 0) {
                    // 还给需求等于剩余版本数量
                    VerCostinfo costinfo = matverqty.get(cverid);
                    if (costinfo == null) {
                        costinfo = new VerCostinfo();
                    }
                    costinfo.setVerid(cverid);
                    costinfo.setVertype(cvertype);
                    costinfo.setQty(costinfo.getQty().add(cmatinfo.getRmqty()));
                    matverqty.put(cverid, costinfo);
                    matinfo.setRmqty(prqty.subtract(cmatinfo.getRmqty()));
                    cmatinfo.setQty(zerob);
                    cmatinfo.setRmqty(zerob);
                } else {
                    // 还给需求等于剩余版本数量
                    VerCostinfo costinfo = matverqty.get(cverid);
                    if (costinfo == null) {
                        costinfo = new VerCostinfo();
                    }
                    costinfo.setVerid(cverid);
                    costinfo.setVertype(cvertype);
                    costinfo.setQty(costinfo.getQty().add(prqty));
                    matverqty.put(cverid, costinfo);
                    // 更新当前日期余量
                    cmatinfo.setRmqty(cmatinfo.getRmqty().subtract(prqty));
                    cmatinfo.setQty(cmatinfo.getRmqty());
                    matinfo.setRmqty(zerob);
                    break;
                }
            }
            // 进行当日期更新需求量
            BigDecimal thismtrqty = matinfo.getRmqty();
            Iterator<Map.Entry<Long, VerCostinfo>> matverqtyitem = matverqty.entrySet().iterator();
            while (matverqtyitem.hasNext()) {
                Map.Entry<Long, VerCostinfo> entry = matverqtyitem.next();
                VerCostinfo item = entry.getValue();
                // Demand untouched by any row (remainder equals a positive quantity) is handled on
                // the map's first entry, and the loop ends. Without an eid, matching date-node
                // rows get the entry's quantity added, or a row with the full demand is created;
                // with an eid, that row is set to the full demand.
                if (matinfo.getRmqty().compareTo(matinfo.getQty()) == 0 && matinfo.getQty().compareTo(zerob) > 0) {
                    if (item.getEid().compareTo(0L) <= 0) {// 提供的是版本数量
                        Date xvcurdate = pDate;
                        Date xvcursdate = pDate;
                        String cvertype = loadVerAndType.get(item.getVerid());
                        if ("1".equals(cvertype)) {
                            xvcurdate = this.GetWeekTypeCurdate(pDate, cvertype);

                            Integer iweekstart = loadVerAndWeekStart.get(item.getVerid());
                            xvcursdate = this.GetWeekNodedate(xvcurdate, iweekstart);
                        }
                        boolean isfinditemx = false;
                        // Matching is on version, material and either of the two period dates, and
                        // every match is updated, not only the first.
                        for (Matinfo updaeitem : reSet) {
                            if (updaeitem.getNdate().compareTo(xvcurdate) != 0
                                && updaeitem.getNdate().compareTo(xvcursdate) != 0) {
                                continue;
                            }
                            if (!updaeitem.getVerid().equals(item.getVerid())) {
                                continue;
                            }
                            if (!updaeitem.getMatid().equals(pid)) {
                                continue;
                            }
                            updaeitem.setQty(updaeitem.getQty().add(item.getQty()));
                            isfinditemx = true;
                        }
                        // No eid is assigned here. The row carries the demand quantity at the
                        // week-start variant date, for writeBackToDb to insert.
                        if (!isfinditemx) {
                            Matinfo newinfo = new Matinfo();
                            reSet.add(newinfo);
                            newinfo.setVerid(item.getVerid());
                            newinfo.setMatid(pid);
                            newinfo.setNdate(xvcursdate);
                            newinfo.setQty(matinfo.getQty());
                            newinfo.setUnitid(matinfo.getUnitid());
                        }
                        break;
                    } else {
                        for (Matinfo updaeitemx : reSet) {
                            if (updaeitemx.getEid().equals(item.getEid())) {
                                updaeitemx.setQty(matinfo.getQty());
                            }
                        }
                    }
                    break;
                }
                // Versions with nothing booked are skipped.
                if (item.getQty().compareTo(zerob) <= 0) {
                    continue;
                }
                // Booking without an eid: it is added to the matching date-node rows of that
                // version, or a new row is created at the week-start variant date.
                if (item.getEid().compareTo(0L) <= 0) {// 提供的是版本数量
                    Date vcurdate = pDate;
                    Date vcursdate = pDate;
                    String cvertype = loadVerAndType.get(item.getVerid());
                    if ("1".equals(cvertype)) {
                        vcurdate = this.GetWeekTypeCurdate(pDate, cvertype);

                        Integer iweekstart = loadVerAndWeekStart.get(item.getVerid());
                        vcursdate = this.GetWeekNodedate(vcurdate, iweekstart);
                    }
                    boolean isfinditem = false;
                    for (Matinfo updaeitem : reSet) {
                        if (updaeitem.getNdate().compareTo(vcurdate) != 0
                            && updaeitem.getNdate().compareTo(vcursdate) != 0) {
                            continue;
                        }
                        if (!updaeitem.getVerid().equals(item.getVerid())) {
                            continue;
                        }
                        if (!updaeitem.getMatid().equals(pid)) {
                            continue;
                        }
                        updaeitem.setQty(updaeitem.getQty().add(item.getQty()));
                        isfinditem = true;
                    }
                    if (!isfinditem) {
                        Matinfo newinfo = new Matinfo();
                        reSet.add(newinfo);
                        newinfo.setVerid(item.getVerid());
                        newinfo.setMatid(pid);
                        newinfo.setNdate(vcursdate);
                        newinfo.setQty(item.getQty());
                        newinfo.setUnitid(matinfo.getUnitid());
                        // 回灌母件剩余需求
                        if (thismtrqty.compareTo(zerob) > 0) {
                            newinfo.setQty(newinfo.getQty().add(thismtrqty));
                            newinfo.setIsmain(true);
                            thismtrqty = zerob;
                        }
                    }
                } else {
                    // Booking with an eid: the row with that eid gets the booked amount as its
                    // quantity, except that for a weekly cut node already set by an earlier demand
                    // the amount is added. Example: a weekly node of 100 against a Monday demand
                    // of 30 is set to 30, and its excess 70 moves to the next row. A Tuesday
                    // demand of 20 then finds the node empty, takes 20 from the next row, and the
                    // node becomes 50.
                    for (Matinfo updaeitem : reSet) {
                        if (updaeitem.getEid().equals(item.getEid())) {
                            if (updaeitem.isIscutnode() && "1".equals(item.getVertype())
                                && updateeidlst.contains(item.getEid())) {
                                updaeitem.setQty(updaeitem.getQty().add(item.getQty()));
                            } else {
                                updaeitem.setQty(item.getQty());
                            }
                            updateeidlst.add(item.getEid());
                            // 回灌母件剩余需求
                            if (thismtrqty.compareTo(zerob) > 0) {
                                updaeitem.setIsmain(true);
                                updaeitem.setQty(updaeitem.getQty().add(thismtrqty));
                                thismtrqty = zerob;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return reSet;
    }

    /***
     * @desc 产品族运算
     * @param somat 全物料需求
     * @param vermat 版本物料needdata
     * @param VerAllMat 参与运算的物料
     * @param einfo 全物料运算后结果
     */
    private List<Matinfo> accDataSub(List<Matinfo> somat, List<Matinfo> vermat, Set<Long> VerAllMat, List<Matinfo> einfo) {
        // Second pass for demand still unmet after accData. The remainder is supplied from version
        // rows of the material's product-family parents, using the same date-node and later-row
        // rules but booking per version and parent material. The result starts from accData's
        // rows. The amounts supplied are then subtracted from the demand's own ismain row where
        // that leaves a positive quantity.
        Map<Long, List<Long>> productSub = this.getProductSub();
        List<Matinfo> reSet = new ArrayList<Matinfo>(50000);
        // eidlst is rebuilt from the earlier result, so rows already present are not added twice.
        reSet.addAll(einfo);
        List<Long> eidlst = new ArrayList<Long>();
        for (Matinfo eidinfo : reSet) {
            if (!eidlst.contains(eidinfo.getEid())) {
                eidlst.add(eidinfo.getEid());
            }
        }
        // 将每日的日需求运算到周或者月
        Map<Long, String> loadVerAndType = this.LoadVerAndType();
        Map<Long, Integer> loadVerAndWeekStart = this.LoadVerAndWeekStart();
        for (Matinfo matinfo : somat) {
            Long pid = matinfo.getMatid();
            // Only demand with a positive remainder is considered; these are the objects accData
            // already updated.
            if (matinfo.getRmqty().compareTo(zerob) <= 0) {
                continue;
            }
            // Demand whose material has no family parents is skipped.
            List<Long> lstSub = productSub.get(pid);
            if (lstSub == null) {
                continue;
            }
            // 运算时跟版本相关
            Map<String, VerCostinfo> matverqty = new HashMap<String, VerCostinfo>(200);
            Date pDate = matinfo.getNdate();// 当前物料日期
            Long mainverid = 0L;
            Long tmpeid = 0L;
            Long tmpmatid = 0L;
            for (Matinfo cmatinfo : vermat) {
                Long cid = cmatinfo.getMatid();
                if (VerAllMat.contains(cid) == false) {
                    continue;
                }
                Long ceid = cmatinfo.getEid();
                Long cverid = cmatinfo.getVerid();
                String cvertype = loadVerAndType.get(cverid);
                // Once a parent row was used, the first row of any other material ends the scan,
                // so one demand draws on a single parent's run of rows in list order.
                if (tmpmatid.compareTo(0L) > 0 && !tmpmatid.equals(cid)) {
                    break;
                }
                Date cwDate = pDate;
                Date cwsDate = cwDate;
                if ("1".equals(cvertype)) {
                    cwDate = this.GetWeekTypeCurdate(matinfo.getNdate(), cvertype);

                    Integer iweekstart = loadVerAndWeekStart.get(cverid);
                    cwsDate = this.GetWeekNodedate(cwDate, iweekstart);
                }
                // Only rows of this material's family parents can supply it.
                if (!lstSub.contains(cid)) {
                    continue;
                }
                if (cmatinfo.getNdate().compareTo(cwDate) < 0) {
                    continue;
                }
                StringBuilder vermatkey = new StringBuilder();
                vermatkey.append(cverid);
                vermatkey.append("@@@");
                vermatkey.append(cid);
                tmpmatid = cid;// 下次循环时判断
                BigDecimal prqty = matinfo.getRmqty();
                if (prqty.compareTo(zerob) == 0) {
                    break;
                }
                // 如果是母件的时候那么子件还得扣除
                if (prqty.compareTo(zerob) < 0) {
                    if (!mainverid.equals(cverid)) {
                        continue;
                    }
                }
                if (!eidlst.contains(ceid)) {
                    reSet.add(cmatinfo);
                    eidlst.add(ceid);
                }
                // 大于当前日期不扣减，等于当前日期的时候减量
                if (cmatinfo.getNdate().compareTo(cwDate) == 0 || cmatinfo.getNdate().compareTo(cwsDate) == 0) {
                    mainverid = cmatinfo.getVerid();// 作为母件的周和子件同一号
                    if (tmpeid.compareTo(0L) == 0) {
                        tmpeid = cmatinfo.getEid();
                    }
                    // 更新需求剩余量
                    matinfo.setRmqty(prqty.subtract(cmatinfo.getRmqty()));// 扣除掉可用后总需求量
                    if (cmatinfo.getRmqty().compareTo(prqty) >= 0) {
                        // 锁死当前预测版本+日期的可用数量
                        VerCostinfo costinfo = matverqty.get(vermatkey.toString());
                        if (costinfo == null) {
                            costinfo = new VerCostinfo();
                        }
                        costinfo.setVerid(cverid);
                        costinfo.setVertype(cvertype);
                        costinfo.setEid(ceid);
                        costinfo.setMatid(cid);
                        costinfo.setQty(costinfo.getQty().add(prqty));
                        matverqty.put(vermatkey.toString(), costinfo);
                    } else {
                        // 更新当前日期提供量
                        VerCostinfo costinfo = matverqty.get(vermatkey.toString());
                        if (costinfo == null) {
                            costinfo = new VerCostinfo();
                        }
                        costinfo.setVerid(cverid);
                        costinfo.setEid(ceid);
                        costinfo.setVertype(cvertype);
                        costinfo.setMatid(cid);
                        costinfo.setQty(costinfo.getQty().add(cmatinfo.getRmqty()));
                        matverqty.put(vermatkey.toString(), costinfo);
                    }
                    // The parent row's remaining quantity is used up; its quantity is raised by
                    // the booking afterwards.
                    cmatinfo.setRmqty(zerob);
                    continue;
                }
                // 如果当前日期的未满足 <0 则直接进行扣减
                if (prqty.compareTo(zerob) < 0) {
                    cmatinfo.setQty(cmatinfo.getQty().subtract(matinfo.getRmqty()));
                    cmatinfo.setRmqty(cmatinfo.getQty());
                    matinfo.setRmqty(zerob);
                    break;
                }
                if (prqty.compareTo(cmatinfo.getRmqty()) > 0) {
                    // 还给需求等于剩余版本数量
                    VerCostinfo costinfo = matverqty.get(vermatkey.toString());
                    if (costinfo == null) {
                        costinfo = new VerCostinfo();
                    }
                    costinfo.setVerid(cverid);
                    costinfo.setMatid(cid);
                    costinfo.setVertype(cvertype);
                    costinfo.setQty(costinfo.getQty().add(cmatinfo.getRmqty()));
                    matverqty.put(vermatkey.toString(), costinfo);
                    matinfo.setRmqty(prqty.subtract(cmatinfo.getRmqty()));
                    cmatinfo.setQty(zerob);
                    cmatinfo.setRmqty(zerob);
                } else {
                    // 还给需求等于剩余版本数量
                    VerCostinfo costinfo = matverqty.get(vermatkey.toString());
                    if (costinfo == null) {
                        costinfo = new VerCostinfo();
                    }
                    costinfo.setVerid(cverid);
                    costinfo.setMatid(cid);
                    costinfo.setVertype(cvertype);
                    costinfo.setQty(costinfo.getQty().add(prqty));
                    matverqty.put(vermatkey.toString(), costinfo);
                    // 更新当前日期余量
                    cmatinfo.setRmqty(cmatinfo.getRmqty().subtract(prqty));
                    cmatinfo.setQty(cmatinfo.getRmqty());
                    matinfo.setRmqty(zerob);
                    break;
                }
            }
            // 需求被部分满足时更新版本数据
            if (matinfo.getRmqty().compareTo(matinfo.getQty()) != 0) {
                Iterator<Map.Entry<String, VerCostinfo>> matverqtyitem = matverqty.entrySet().iterator();
                while (matverqtyitem.hasNext()) {
                    Map.Entry<String, VerCostinfo> entry = matverqtyitem.next();
                    VerCostinfo item = entry.getValue();
                    if (item.getQty().compareTo(zerob) <= 0) {
                        continue;
                    }
                    Date cxyDate = pDate;
                    Date cxysDate = pDate;
                    String cvertype = loadVerAndType.get(item.getVerid());
                    if ("1".equals(cvertype)) {
                        cxyDate = this.GetWeekTypeCurdate(pDate, cvertype);

                        Integer iweekstart = loadVerAndWeekStart.get(item.getVerid());
                        cxysDate = this.GetWeekNodedate(cxyDate, iweekstart);
                    }
                    // Without an eid, the booked amount is added to the parent's date-node rows of
                    // that version, or a new row is created. With an eid, the amount is added to
                    // that row, whereas accData first overwrites.
                    if (item.getEid().compareTo(0L) <= 0) {// 提供的是版本数量
                        boolean isfinditem = false;
                        for (Matinfo updaeitem : reSet) {
                            if (updaeitem.getNdate().compareTo(cxyDate) != 0
                                && updaeitem.getNdate().compareTo(cxysDate) != 0) {
                                continue;
                            }
                            if (!updaeitem.getVerid().equals(item.getVerid())) {
                                continue;
                            }
                            if (!updaeitem.getMatid().equals(item.getMatid())) {
                                continue;
                            }
                            updaeitem.setQty(updaeitem.getQty().add(item.getQty()));
                            isfinditem = true;
                        }
                        if (!isfinditem) {
                            Matinfo newinfo = new Matinfo();
                            reSet.add(newinfo);
                            newinfo.setVerid(item.getVerid());
                            newinfo.setMatid(item.getMatid());
                            newinfo.setNdate(cxysDate);
                            newinfo.setUnitid(matinfo.getUnitid());
                            newinfo.setQty(item.getQty());
                        }
                    } else {
                        for (Matinfo updaeitem : reSet) {
                            if (updaeitem.getEid().equals(item.getEid())) {
                                updaeitem.setQty(updaeitem.getQty().add(item.getQty()));
                                break;
                            }
                        }
                    }
                    // The demand material's ismain row at the demand date is reduced by the amount
                    // the parent supplied, but only if the result stays above zero; otherwise the
                    // next ismain row is tried. Example: an ismain row of 150 with 40 supplied
                    // becomes 110, while a row of 30 is left unchanged.
                    for (Matinfo cutitem : reSet) {
                        if (!pid.equals(cutitem.getMatid())) {
                            continue;
                        }
                        if (cxyDate.compareTo(cutitem.getNdate()) != 0 && cxysDate.compareTo(cutitem.getNdate()) != 0) {
                            continue;
                        }
                        if (cutitem.isIsmain()) {
                            BigDecimal subqty = cutitem.getQty().subtract(item.getQty());
                            if (subqty.compareTo(zerob) <= 0) {
                                continue;
                            }
                            cutitem.setQty(subqty);
                            break;
                        }
                    }

                }
            }
        }
        return reSet;
    }

    /***
     * @desc 根据类型进行日期转换
     */
    private Date GetWeekTypeCurdate(Date thisdate, String datetype) {
        // Type null or "0" keeps the date. Any other type maps it to getDateWeekMonday with
        // MONDAY, memoised in mapdate.
        if (datetype == null || "0".equals(datetype)) {
            return thisdate;
        }
        // 缓存转换结果
        Date getdate = mapdate.get(thisdate);
        if (getdate == null) {
            getdate = SetOffCommonUtil.getDateWeekMonday(thisdate, Calendar.MONDAY);
            mapdate.put(thisdate, getdate);
        }
        return getdate;
    }

    private Date GetWeekNodedate(Date thisdate, Integer xtag) {
        // Offset 0 (MON or an unrecognised fdayofweek) returns the date unchanged. Otherwise
        // cutDate(date, offset) is computed once per offset and date and kept in mapNodedate.
        // Example: WED gives offset 2, so each anchor date reaches cutDate with 2 once.
        if (xtag == 0) {
            return thisdate;
        }
        // The first use of an offset creates its date map.
        Map<Date, Date> tagmap = mapNodedate.get(xtag);
        Date getdate;
        if (tagmap != null) {
            getdate = tagmap.get(thisdate);
            if (getdate == null) {
                getdate = SetOffCommonUtil.cutDate(thisdate, xtag);
                tagmap.put(thisdate, getdate);
            }
        } else {
            getdate = SetOffCommonUtil.cutDate(thisdate, xtag);
            tagmap = new HashMap<Date, Date>(10000);
            tagmap.put(thisdate, getdate);
            mapNodedate.put(xtag, tagmap);
        }
        return getdate;
    }

    private Map<Long, List<Long>> getProductSub() {
        // Maps each materielitem to its distinct materielpbom ids from mds_productfamily rows with
        // bomtype MBOM. Example: rows (A,P1), (A,P2), (A,P1) give A -> [P1, P2].
        String selstring = "materielitem,materielpbom";
        QFilter qFilter1 = new QFilter("bomtype", "=", "MBOM");
        QFilter[] qfs = new QFilter[] {qFilter1};
        DynamicObjectCollection proItem =
            QueryServiceHelper.query("mds_productfamily", selstring, qfs);
        HashMap<Long, List<Long>> proMap = new HashMap<Long, List<Long>>();
        for (DynamicObject item : proItem) {
            Long cid = item.getLong("materielitem");
            Long pid = item.getLong("materielpbom");
            if (proMap.containsKey(cid)) {
                List<Long> list = proMap.get(cid);
                if (!list.contains(pid)) {
                    list.add(pid);
                }
            } else {
                List<Long> list = new ArrayList<>();
                list.add(pid);
                proMap.put(cid, list);
            }
        }
        return proMap;
    }

    /***
     * @desc 将运算结果写回版本
     * @param accdata
     * @param VeraddIdMap
     */
    private void writeBackToDb(List<Matinfo> accdata, Map<Long, Long> VeraddIdMap) {
        // Splits the result: rows with eid -999 or lower (the addMaxDateNode sentinels) are
        // dropped; rows with eid 0 or flagged as receive rows are inserted; every other row
        // updates FFCQTY of its existing detail row by fentryid.
        String updateSeqSql = "update t_mds_fcdatadtlent set FFCQTY = ? where fentryid = ? ";
        List<Object[]> updateSeqList = new ArrayList<Object[]>(10000);
        int seq = 1;
        // 需要新增的数据
        List<Matinfo> adddata = new ArrayList<Matinfo>();
        for (Matinfo matinfo : accdata) {
            if (matinfo.getEid().compareTo(-999L) <= 0) {
                continue;
            }
            if (matinfo.getEid().compareTo(0L) == 0 || matinfo.isIsoldnode()) {
                adddata.add(matinfo);
                continue;
            }
            updateSeqList.add(new Object[] {matinfo.getQty(), matinfo.getEid()});
            // seq starts at 1, so a batch is sent after every 10000 update rows, and the remainder
            // is sent after the loop.
            if (seq % 10000 == 0) {
                this.dbExecuteBatch(updateSeqSql, updateSeqList);
                updateSeqList.clear();
            }
            seq++;
        }
        if (!updateSeqList.isEmpty()) {
            this.dbExecuteBatch(updateSeqSql, updateSeqList);
        }
        // Inserts run after all updates.
        this.addMatAtyToDb(adddata, VeraddIdMap);
    }

    private void addMatAtyToDb(List<Matinfo> adddata, Map<Long, Long> VeraddIdMap) {
        // One id is generated per candidate row, even for rows that are skipped. index advances
        // only for written rows, so it stays within the array.
        long[] ids =
            ORM.create().genLongIds("mds_data", adddata.size());
        List<Object[]> addParamsList = new ArrayList<Object[]>(1000);
        // 创建INSERT SQL执行对象
        int index = 0;
        String addsql =
            "insert into t_mds_fcdatadtlent(fid,fentryid,fseq,fmaterialid,fdatenode,ffcqty,fbaseunitid) values(?,?,?,?,?,?,?) ";
        for (Matinfo matinfo : adddata) {
            // Rows whose version has no t_mds_fcdata header are skipped, as are negative
            // quantities and zero quantities on rows that are not receive rows.
            Long fid = VeraddIdMap.get(matinfo.getVerid());
            if (fid == null) {
                continue;
            }
            if (matinfo.getQty().compareTo(zerob) < 0) {
                continue;
            }
            if (matinfo.getQty().compareTo(zerob) == 0) {
                if (!matinfo.isIsoldnode()) {
                    continue;
                }
            }
            // fseq is written as 0, and the date node comes from getNdate2.
            Object[] param =
                {fid, ids[index], 0, matinfo.getMatid(), matinfo.getNdate2(), matinfo.getQty(), matinfo.getUnitid()};
            addParamsList.add(param);
            // index starts at 0, so the first written row is sent as its own batch and later
            // batches hold 1000 rows each.
            if (index % 1000 == 0) {
                this.dbExecuteBatch(addsql, addParamsList);
                addParamsList.clear();
            }
            index++;
        }
        if (!addParamsList.isEmpty()) {
            this.dbExecuteBatch(addsql, addParamsList); // 最后保存一下，避免出现提交的数据无法保存
        }
    }

    /***
     * @desc 执行多条SQL
     * @param updateSeqSql 执行的SQL
     * @param updateList 参数列表
     */
    private void dbExecuteBatch(String updateSeqSql, List<Object[]> updateList) {
        // All SQL in this class goes to the "scm" route.
        DB.executeBatch(DBRoute.of("scm"), updateSeqSql, updateList);
    }

    /***
     * @desc 判断是否需要退出运行
     * @param weekrollid 周滚动Id
     * @return boolean
     */
    private boolean stopexec(Long weekrollid) {
        // Reloads the definition on each call, so a status saved elsewhere during the run is seen;
        // execstatus "C" requests a stop.
        DynamicObject weekrollset =
            BusinessDataServiceHelper.loadSingle(weekrollid, "mds_weekroll");
        if ("C".equals(weekrollset.getString("execstatus"))) {
            return true;
        }
        return false;
    }

    /***
     * @desc 把周滚动预测版本和业务ID进行关联，用于更新其 明细“数量”
     * @return Map<Long, Long>
     */
    private Map<Long, Long> LoadVerAndIdMap() {
        // Reads every t_mds_fcdata header. When several share one ffcvrnnum, the last row read
        // wins. Query errors become KDBizException with the same message.
        Map<Long, Long> ids = new HashMap<Long, Long>(5000);
        // 抓取当前预测版本满足的条件的业务ID
        String sqlbd = " select ffcvrnnum,fid from t_mds_fcdata  ";
        try (DataSet ds = DB.queryDataSet("mdsweekrollloadverxx",
            DBRoute.of("scm"), sqlbd)) {
            while (ds.hasNext()) {
                Row rs = ds.next();
                // Column 0 is ffcvrnnum and column 1 is fid.
                ids.put(rs.getLong(0), rs.getLong(1));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return ids;
    }

    /***
     * @desc 把周滚动预测版本和预测版本类型
     * @return Map<Long, String>
     */
    private Map<Long, String> LoadVerAndType() {
        // Period type per version id from t_mds_vrds: "0" versions are skipped by the rollover,
        // and "1" versions compare on week dates.
        Map<Long, String> ids = new HashMap<Long, String>(5000);
        // 抓取当前预测版本满足的条件
        String sqlbd = " select fid,fcytype from t_mds_vrds ";
        try (DataSet ds = DB.queryDataSet("mdsweekrollloadverxx",
            DBRoute.of("scm"), sqlbd)) {
            while (ds.hasNext()) {
                Row rs = ds.next();
                ids.put(rs.getLong(0), rs.getString(1));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return ids;
    }

    private Map<Long, Integer> LoadVerAndWeekStart() {
        // Converts each version's fdayofweek code to an offset: TUE 1, WED 2, THU 3, FRI 4, SAT 5,
        // SUN 6, and MON or anything else 0. The code is upper-cased first, so lower-case values
        // match too.
        Map<Long, Integer> ids = new HashMap<Long, Integer>(5000);
        // 抓取当前预测版本满足的条件
        String sqlbd = " select fid,fdayofweek from t_mds_vrds ";
        try (DataSet ds = DB.queryDataSet("mdsweekrollloadverxx",
            DBRoute.of("scm"), sqlbd)) {
            // Reassigned in every branch of the switch, so each row gets its own offset.
            Integer iWeekStart = 0;
            while (ds.hasNext()) {
                Row rs = ds.next();
                String datetype = rs.getString(1).toUpperCase();
                switch (datetype) {
                    case "TUE":
                        iWeekStart = 1;
                        break;
                    case "WED":
                        iWeekStart = 2;
                        break;
                    case "THU":
                        iWeekStart = 3;
                        break;
                    case "FRI":
                        iWeekStart = 4;
                        break;
                    case "SAT":
                        iWeekStart = 5;
                        break;
                    case "SUN":
                        iWeekStart = 6;
                        break;
                    default:
                        iWeekStart = 0;
                        break;
                }
                ids.put(rs.getLong(0), iWeekStart);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return ids;
    }

    /***
     * @desc 统计预测版本的时间节点数量
     * @return int
     */
    private int VerDateNodeCount(Long verid) {
        // Counts distinct fdatenode values in the version's detail rows. The outer count yields
        // one row, and 0 remains if none is returned. The version id is appended as a number.
        int icount = 0;
        // 抓取当前预测版本满足的条件
        StringBuilder sqlbd = new StringBuilder();
        sqlbd.append(
            " select count(*) aa from (select b.fdatenode from  t_mds_fcdata a inner join  t_mds_fcdatadtlent b on a.fid=b.fid where a.ffcvrnnum= ");
        sqlbd.append(verid);
        sqlbd.append(" group by b.fdatenode  order by b.fdatenode) tt ");
        try (DataSet ds = DB.queryDataSet("mdsweekrollloadverxxcount",
            DBRoute.of("scm"), sqlbd.toString())) {
            while (ds.hasNext()) {
                Row rs = ds.next();
                icount = rs.getInteger(0);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return icount;
    }

    /***
     * @desc 把周滚动版本中数据进行合计
     */
    private List<Matinfo> LoadVer(DynamicObjectCollection lstVer, Boolean runatonce) {
        // Loads rows for the given versions. First come version detail rows, ordered by version
        // number, material and date, keeping the first row per material, version and date. Then
        // come receive rows, kept only for material-version pairs present in the detail and only
        // on dates the detail lacks.
        Set<String> ids = new HashSet<String>(20);
        for (DynamicObject veritem : lstVer) {
            ids.add(veritem.getString("verid.id"));
        }
        StringBuilder sqlbd = new StringBuilder();
        List<Matinfo> orderidlist2 = new ArrayList<Matinfo>(50000);
        List<Matinfo> orderidlist = new ArrayList<Matinfo>(50000);
        Set<String> mdsmidverlist = new HashSet<String>(10000);
        Set<String> mdsmidverdatelist = new HashSet<String>(10000);
        // 读取预测版本数据
        sqlbd = new StringBuilder();
        sqlbd.append(
            "select b.fentryid xx,b.fmaterialid yy,b.fdatenode zz,b.FFCQTY tt,a.ffcvrnnum kk,b.fbaseunitid mm from t_mds_fcdata a inner join ");
        sqlbd.append(" t_mds_vrds c on  a.ffcvrnnum=c.fid inner join ");
        sqlbd.append(" t_mds_fcdatadtlent b on a.fid=b.fid where a.ffcvrnnum in (");
        sqlbd.append(String.join(",", ids));
        sqlbd.append(") order by c.fnumber,b.fmaterialid,b.fdatenode ");
        try (DataSet ds = DB.queryDataSet("mdsweekrollloadver",
            DBRoute.of("scm"), sqlbd.toString())) {
            while (ds.hasNext()) {
                Row rs = ds.next();
                // 去重判断，同一个预测版本同一物料的日期以第1次的量为准
                StringBuilder tmpsb = new StringBuilder();
                // mdsmidverlist records material@@@version; the date is appended only after that,
                // so the same builder then gives the three-part key.
                tmpsb.append(rs.getString(1));
                tmpsb.append("@@@");
                tmpsb.append(rs.getString(4));
                mdsmidverlist.add(tmpsb.toString());
                // 此处是为了第1次被导入的时候被过滤掉的数据
                tmpsb.append("@@@");
                tmpsb.append(rs.getString(2));
                // A repeat of material, version and date is dropped, so the first row in query
                // order wins.
                if (mdsmidverdatelist.contains(tmpsb.toString())) {
                    continue;
                }
                mdsmidverdatelist.add(tmpsb.toString());
                orderidlist2.add(this.setMatinfo(rs, false));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // 获取预测版本和接收数据里相同的物料出来
        sqlbd = new StringBuilder();
        sqlbd.append(
            "select b.fid xx,b.fmaterialid yy,b.ftargetdate zz,b.fqty tt,b.ffcvrnnum kk,b.fbaseunitid mm from T_MDS_RECEIVEDATA b");
        sqlbd.append(" inner join t_mds_vrds c on  b.ffcvrnnum=c.fid  ");
        sqlbd.append("  where b.ffcvrnnum in (");
        sqlbd.append(String.join(",", ids));
        sqlbd.append(") order by c.fnumber ");
        try (DataSet ds = DB.queryDataSet("mdsweekrollloadver",
            DBRoute.of("scm"), sqlbd.toString())) {
            while (ds.hasNext()) {
                Row rs = ds.next();
                StringBuilder tmpsb = new StringBuilder();
                tmpsb.append(rs.getString(1));
                tmpsb.append("@@@");
                tmpsb.append(rs.getString(4));
                // Example: the detail has M in version V on D1 and D2. Receive rows M/V on D2 and
                // D3, and N/V on D1, keep only M/V on D3.
                if (!mdsmidverlist.contains(tmpsb.toString())) {
                    continue;
                }
                // 此处是为了第1次被导入的时候被过滤掉的数据
                tmpsb.append("@@@");
                tmpsb.append(rs.getString(2));
                if (mdsmidverdatelist.contains(tmpsb.toString())) {
                    continue;
                }
                mdsmidverdatelist.add(tmpsb.toString());
                orderidlist.add(this.setMatinfo(rs, true));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // 接收数据在前，预测版本数据在后
        orderidlist.addAll(orderidlist2);
        return orderidlist;
    }

    private Matinfo setMatinfo(Row rs, Boolean isold) {
        // Column order of both LoadVer queries is entry id, material, date, quantity, version,
        // base unit. The remaining quantity starts equal to the quantity and is consumed by
        // netting.
        Matinfo item = new Matinfo();
        item.setEid(rs.getLong(0));
        item.setMatid(rs.getLong(1));
        item.setNdate(rs.getDate(2));
        item.setQty(rs.getBigDecimal(3));
        item.setRmqty(item.getQty());
        item.setVerid(rs.getLong(4));
        item.setIsoldnode(isold);
        item.setUnitid(rs.getLong(5));
        return item;
    }

    /***
     * @desc 判断所有参与运算的物料
     * @param lstnode
     */
    private Set<Long> addVerAllMat(List<Matinfo> lstnode) {
        // Material ids present in any version or receive row; accData ignores demand for other
        // materials.
        Set<Long> idSet = new HashSet<Long>(50000);
        for (Matinfo item : lstnode) {
            idSet.add(item.getMatid());
        }
        return idSet;
    }

    /***
     * @desc 为每个物料和版本添加最大日期节点
     * @param lstnode
     */
    private List<Matinfo> addMaxDateNode(List<Matinfo> lstnode) {
        // Adds one row per material-version pair, with eid -999 and date 2299-01-01, placed before
        // the original rows. These rows give the rollover a later target and are dropped by
        // writeBackToDb.
        List<String> matandverid = new ArrayList<String>(50000);
        StringBuilder sBuilder = new StringBuilder();
        List<Matinfo> res = new ArrayList<Matinfo>(100000);
        // 添加最大节点
        for (Matinfo item : lstnode) {
            sBuilder = new StringBuilder();
            sBuilder.append(item.getMatid());
            sBuilder.append("@@@");
            sBuilder.append(item.getVerid());
            if (!matandverid.contains(sBuilder.toString())) {
                matandverid.add(sBuilder.toString());
                Matinfo maxinfo = new Matinfo();
                maxinfo.setEid(-999L);
                maxinfo.setMatid(item.getMatid());
                maxinfo.setUnitid(item.getUnitid());
                maxinfo.setNdate(SetOffCommonUtil.stringToDate("2299-01-01"));
                maxinfo.setVerid(item.getVerid());
                res.add(maxinfo);
            }
        }
        res.addAll(lstnode);
        return res;
    }

    /***
     * @desc 根据配置进行取数
     */
    private List<Matinfo> LoadCommonData(DynamicObjectCollection lstSet) {
        // The first configuration's rows are taken as read, so rows in it that share material and
        // date stay separate. Rows of later configurations are added to the first matching row.
        List<Matinfo> orderidlist = new ArrayList<Matinfo>(10000);
        for (DynamicObject setitem : lstSet) {
            List<Matinfo> itemdata = this.genCommonRecords(setitem);
            // 同一个物料数据进行累加
            if (orderidlist.isEmpty()) {
                orderidlist.addAll(itemdata);
                continue;
            }
            // 这里物料是否需要累加暂且都累加
            orderidlist = this.mergeData(orderidlist, itemdata);
        }
        return orderidlist;
    }

    private List<Matinfo> mergeData(List<Matinfo> mainlst, List<Matinfo> sublst) {
        // Adds each new row's quantity to the first existing row with the same material and date,
        // and resets that row's remaining quantity to the new total; unmatched rows are appended.
        // Example: existing M/D 10 plus new M/D 5 gives 15.
        for (Matinfo subitem : sublst) {
            boolean finitem = false;
            for (Matinfo mainitem : mainlst) {
                if (!subitem.getMatid().equals(mainitem.getMatid())) {
                    continue;
                }
                if (subitem.getNdate().compareTo(mainitem.getNdate()) != 0) {
                    continue;
                }
                mainitem.setQty(mainitem.getQty().add(subitem.getQty()));
                mainitem.setRmqty(mainitem.getQty());
                finitem = true;
                break;
            }
            if (!finitem) {
                mainlst.add(subitem);
            }
        }
        return mainlst;
    }

    private String getDataSourceSelectors() {
        // Fields read from the data configuration. Values are read by name, so the set's arbitrary
        // order does not matter.
        Set<String> selectors = new HashSet<String>();
        selectors.add("id");
        selectors.add("billfieldtransfer");
        selectors.add("filter_tag");
        return String.join(",", selectors);
    }

    private String getTransferSelectors() {
        // Fields of the field-mapping bill; selecting entry fields returns one row per mapping
        // entry.
        Set<String> selectors = new HashSet<String>();
        selectors.add("id");
        selectors.add("filter_tag");
        selectors.add("destbill.id");
        selectors.add("srcbill.id");
        selectors.add("entryentity.destfieldflag");
        selectors.add("entryentity.sourcefieldflag");
        selectors.add("entryentity.converttype");
        selectors.add("entryentity.calculateexc");
        selectors.add("entryentity.calculatetext");
        return String.join(",", selectors);
    }

    /***
     * @desc 周滚动的还原
     * @param verid 预测版本id
     * @return Long
     */
    private Long returnVerData(Long verid, Long wrid, Long fid) {
        // 先处理垃圾数据
        StringBuilder cBuilder = new StringBuilder();
        // Restore: removes backup rows whose header no longer exists, then checks for a backup of
        // this version under this definition. Without one, it takes the backup and returns 0.
        cBuilder.append(
            " delete from T_MDS_FCDATADTLENTBK where fid not in(select fid from t_mds_fcdata);");
        DB.execute(DBRoute.of("scm"), cBuilder.toString());
        // 判断是否执行过周滚动
        cBuilder = new StringBuilder();
        // The count is per version and definition, so backups made under other definitions do not
        // count.
        cBuilder.append("select count(*) from  t_mds_fcdatadtlentbk where fverid=? and fweekrollid=?;");
        Long res = DB.query(DBRoute.of("scm"), cBuilder.toString(), new Object[] {verid, wrid}, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });
        if (res.compareTo(0L) == 0) {
            // 如果没执行过直接备份
            this.backupVerData(verid, wrid, fid);
            return 0L;
        }
        // 处理垃圾数据
        cBuilder = new StringBuilder();
        // With a backup present, orphan detail rows are removed first.
        cBuilder.append(
            " delete from t_mds_fcdatadtlent where fid not in(select fid from t_mds_fcdata);");
        DB.execute(DBRoute.of("scm"), cBuilder.toString());
        // 删除版本记录
        cBuilder = new StringBuilder();
        // The version's detail rows are found through its headers in t_mds_fcdata.
        cBuilder.append(
            "delete from t_mds_fcdatadtlent where fid in( select fid from t_mds_fcdata where ffcvrnnum =? ); ");
        DB.execute(DBRoute.of("scm"), cBuilder.toString(), new Object[] {verid});
        // 删除公共部分记录
        cBuilder = new StringBuilder();
        // Receive rows of the version are removed along with its detail.
        cBuilder.append("delete from T_MDS_RECEIVEDATA  where ffcvrnnum =? ; ");
        DB.execute(DBRoute.of("scm"), cBuilder.toString(), new Object[] {verid});
        // 从备份表恢复版本记录
        StringBuilder sBuilder = new StringBuilder();
        // Detail rows are reinserted from the backup with the entry ids stored there. The backup
        // rows stay, so the restore can be repeated.
        sBuilder.append("Insert into  t_mds_fcdatadtlent(");
        sBuilder.append(" fid,");
        sBuilder.append("fentryid,");
        sBuilder.append("fseq,");
        sBuilder.append("fmaterialid,");
        sBuilder.append("fcycletyped,");
        sBuilder.append("fdatenode,");
        sBuilder.append("ffcqty,");
        sBuilder.append("fnowqty,");
        sBuilder.append("fqtysrc,");
        sBuilder.append("fplangp,");
        sBuilder.append("fwriteoffnum,");
        sBuilder.append("fprodorg,");
        sBuilder.append("fbaseunitid,");
        sBuilder.append("fremark)");
        sBuilder.append(" select ");
        sBuilder.append(" fid,");
        sBuilder.append("fentryid,");
        sBuilder.append("fseq,");
        sBuilder.append("fmaterialid,");
        sBuilder.append("fcycletyped,");
        sBuilder.append("fdatenode,");
        sBuilder.append("ffcqty,");
        sBuilder.append("fnowqty,");
        sBuilder.append("fqtysrc,");
        sBuilder.append("fplangp,");
        sBuilder.append("fwriteoffnum,");
        sBuilder.append("fprodorg,");
        sBuilder.append("fbaseunitid,");
        sBuilder.append("fremark");
        sBuilder.append(" from t_mds_fcdatadtlentbk  ");
        sBuilder.append(" where fverid=? and fweekrollid=?; ");
        DB.execute(DBRoute.of("scm"), sBuilder.toString(), new Object[] {verid, wrid});

        // Returns the number of backup rows found.
        return res;
    }

    /***
     * @desc 周滚动的备份
     * @param verid 预测版本id
     * @return Long
     */
    private Long backupVerData(Long verid, Long wrid, Long fid) {
        // 先处理垃圾数据
        StringBuilder cBuilder = new StringBuilder();
        // Backup: only one backup is kept per definition and version. If one exists, it is kept
        // and 0 is returned.
        cBuilder.append(
            " delete from T_MDS_FCDATADTLENTBK where fid not in(select fid from t_mds_fcdata);");
        DB.execute(DBRoute.of("scm"), cBuilder.toString());
        // 判断是否执行过周滚动
        cBuilder = new StringBuilder();
        cBuilder.append(
            "  select count(*) from T_MDS_FCDATADTLENTBK where fweekrollid=? and fverid=?");
        Integer resx = DB.query(DBRoute.of("scm"), cBuilder.toString(), new Object[] {wrid, verid}, rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        });
        if (resx > 0) {
            // 存在不需要备份
            return 0L;
        }
        // 删除没有FID的记录
        cBuilder = new StringBuilder();
        // Orphan detail rows are removed before counting.
        cBuilder.append(" delete from t_mds_fcdatadtlent where fid not in(select fid from t_mds_fcdata);");
        DB.execute(DBRoute.of("scm"), cBuilder.toString());
        // 获取版本行数
        cBuilder = new StringBuilder();
        // The two counts size the id arrays for detail and receive rows. Fewer rows may be written
        // once duplicates are dropped.
        cBuilder.append(" select count(*) from t_mds_fcdata a inner join ");
        cBuilder.append(" t_mds_fcdatadtlent b on a.fid=b.fid ");
        cBuilder.append(" where a.ffcvrnnum=?; ");
        Integer res = DB.query(DBRoute.of("scm"), cBuilder.toString(), new Object[] {verid}, rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        });
        // 读取公共部分行数
        cBuilder = new StringBuilder();
        cBuilder.append(" select count(*) from T_MDS_RECEIVEDATA b where b.ffcvrnnum=? ");
        Integer res2 = DB.query(DBRoute.of("scm"), cBuilder.toString(), new Object[] {verid}, rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        });
        // 用于排重 如果此处需求上有那么计算就不再累计
        Set<Long> mdsmidlist = new HashSet<Long>(10000);
        Set<String> hassame = new HashSet<String>(100000);
        // 创建INSERT SQL执行对象
        String addsql =
            "insert into T_MDS_FCDATADTLENTBK(fid,fentryid,fseq,fmaterialid,fdatenode,ffcqty,fplangp,fweekrollid,fverid,fbaseunitid) values(?,?,?,?,?,?,?,?,?,?) ";
        // 进行转数据
        if (res > 0) {
            long[] ids = ORM.create().genLongIds("mds_data", res);
            List<Object[]> addParamsList = new ArrayList<Object[]>(10000);
            try (DataSet ds = DB.queryDataSet("backfcdatadtlent",
                DBRoute.of("scm"), this.getSelectFcdataSql(verid))) {
                int index = 0;
                while (ds.hasNext()) {
                    Row rs = ds.next();
                    BigDecimal xqty = rs.getBigDecimal(2);
                    // Recorded before the duplicate check, so every material in the detail is
                    // known to the receive copy.
                    mdsmidlist.add(rs.getLong(0));
                    // 排重判断
                    String sameString = getSameString(rs);
                    if (hassame.contains(sameString)) {
                        continue;
                    }
                    hassame.add(sameString);
                    // Backup rows get the version's header fid, a new entry id, fseq 0, fplangp 0,
                    // the definition id and the version id.
                    Object[] param = {fid, ids[index], 0, rs.getLong(0), rs.getDate(1), xqty, 0, wrid, verid, rs.getLong(3)};
                    addParamsList.add(param);
                    // index starts at 0, so the first row goes out as its own batch, and later
                    // batches hold 10000 rows.
                    if (index % 10000 == 0) {
                        this.dbExecuteBatch(addsql, addParamsList);
                        addParamsList.clear();
                    }
                    index++;
                }
                if (!addParamsList.isEmpty()) {
                    this.dbExecuteBatch(addsql, addParamsList); // 最后保存一下，避免出现提交的数据无法保存
                }
            }
        }
        // 进行转数据
        if (res2 > 0) {
            long[] ids = ORM.create().genLongIds("mds_data", res2);
            List<Object[]> addParamsList = new ArrayList<Object[]>(10000);
            try (DataSet ds = DB.queryDataSet("backRECEIVEDATA",
                DBRoute.of("scm"), this.getSelectReceiveSql(verid))) {
                int index = 0;
                while (ds.hasNext()) {
                    Row rs = ds.next();
                    // Receive rows are copied only for materials the version detail contains.
                    if (!mdsmidlist.contains(rs.getLong(0))) {
                        continue;
                    }
                    BigDecimal xqty = rs.getBigDecimal(2);
                    // 排重判断
                    String sameString = getSameString(rs);
                    if (hassame.contains(sameString)) {
                        continue;
                    }
                    hassame.add(sameString);
                    Object[] param = {fid, ids[index], 0, rs.getLong(0), rs.getDate(1), xqty, 0, wrid, verid, rs.getLong(3)};
                    addParamsList.add(param);
                    if (index % 10000 == 0) {
                        this.dbExecuteBatch(addsql, addParamsList);
                        addParamsList.clear();
                    }
                    index++;
                }
                if (!addParamsList.isEmpty()) {
                    this.dbExecuteBatch(addsql, addParamsList); // 最后保存一下，避免出现提交的数据无法保存
                }
            }
        }
        // The returned number counts rows read, including duplicates that were not written.
        return res.longValue() + res2.longValue();
    }

    private String getSameString(Row rs) {
        // Key of material id and date string, used to drop duplicate backup rows.
        StringBuilder samestr = new StringBuilder();
        samestr.append(rs.getLong(0));
        samestr.append("@@@");
        samestr.append(rs.getDate(1));
        return samestr.toString();
    }

    private String getSelectReceiveSql(Long verid) {
        // Same column order as getSelectFcdataSql (material, date, quantity, unit), so the backup
        // loop reads both by position. The id is appended as a number.
        StringBuilder cBuilder = new StringBuilder();
        cBuilder.append("select ");
        cBuilder.append("b.fmaterialid,");
        cBuilder.append("b.ftargetdate,");
        cBuilder.append("b.fqty,");
        cBuilder.append("b.fbaseunitid ");
        cBuilder.append(" from T_MDS_RECEIVEDATA b where b.ffcvrnnum= ");
        cBuilder.append(verid);
        cBuilder.append(';');
        return cBuilder.toString();
    }

    private String getSelectFcdataSql(Long verid) {
        // Version detail rows joined to their header by fid, filtered on the version id.
        StringBuilder cBuilder = new StringBuilder();
        cBuilder.append("select ");
        cBuilder.append("b.fmaterialid,");
        cBuilder.append("b.fdatenode,");
        cBuilder.append("b.ffcqty,");
        cBuilder.append("b.fbaseunitid ");
        cBuilder.append(" from t_mds_fcdata a inner join ");
        cBuilder.append(" t_mds_fcdatadtlent b on a.fid=b.fid ");
        cBuilder.append(" where  a.ffcvrnnum=");
        cBuilder.append(verid);
        cBuilder.append(';');
        return cBuilder.toString();
    }

    /**
     * 插入一条执行记录
     * 
     * @param bill 周滚动单据
     * @param stepname 步骤名称
     * @param datacount 数据量
     * @param sDate 开始日期
     * @param eDate 结束日期
     * @param reString 结果字符
     * @param remrk 详细信息
     * @param per 进度增量，小于等于0时进度清零
     */
    private void AddtoolSpeed(DynamicObject bill, String stepname, Long datacount, Date sDate, Date eDate,
        String reString, String remrk, int per) {
        // Appends one log row and saves the whole definition, so progress and status reach storage
        // after each step.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("logentry");
        DynamicObjectType sType = entrys.getDynamicObjectType();
        DynamicObject entry = new DynamicObject(sType);
        // Progress arithmetic: 30 plus 20 gives 50; 90 plus 20 is capped at 100; an increment of 0
        // or less resets to 0.
        if (per > 0) {
            BigDecimal bval = bill.getBigDecimal(CALCULATEPRO).add(new BigDecimal(per));
            if (bval.compareTo(new BigDecimal(100)) > 0) {
                bill.set(CALCULATEPRO, 100);
            } else {
                bill.set(CALCULATEPRO, bval);
            }
        } else {
            bill.set(CALCULATEPRO, 0);
        }
        // A failure result also sets execstatus to "B".
        if (ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common").equals(reString)) {
            bill.set("execstatus", "B");
        }
        // The step sequence is the log size plus one, so rows number 1, 2, 3 in insertion order
        // once the log was cleared.
        entry.set("entrystepseq", String.valueOf((entrys.size() + 1)));
        entry.set("seq", (entrys.size() + 1));
        entry.set("entrystepname", stepname);
        entry.set("entryprocessdata", datacount);
        entry.set("entryoperatmin", SetOffCommonUtil.calLastedTime(sDate, eDate));
        entry.set("entryresult", reString);
        // Messages longer than 1000 characters are cut to their first 900.
        if (remrk.length() > 1000) {
            entry.set("entrydetailmsg", remrk.substring(0, 900));
        } else {
            entry.set("entrydetailmsg", remrk);
        }
        entrys.add(entry);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /**
     * 生成公共取数逻辑
     * 
     * @param setitem 取数逻辑
     * @return List<Matinfo>
     */
    private List<Matinfo> genCommonRecords(DynamicObject setitem) {
        // Reads demand rows for one configuration. It loads the data configuration and its field
        // mapping, requires mappings for date, material and quantity, and queries the source
        // entity with the configured filter. It then builds one Matinfo per source row.
        StringBuilder errsb = new StringBuilder();
        QFilter qfilter = new QFilter("id", "=", setitem.getLong("setid.id"));
        DynamicObject sourfield = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt",
            this.getDataSourceSelectors(), new QFilter[] {qfilter});
        // The error prefix names the configuration and is reused, so a conversion error below is
        // appended after it.
        errsb.append(setitem.getString("setid.number"));
        errsb.append(ResManager.loadKDString("字段设置错误。", "WeekrollMain_28", "mmc-mds-common"));
        if (sourfield == null) {
            throw new KDBizException(errsb.toString());
        }
        // A mapping id that yields no rows fails with the same message as a missing configuration.
        qfilter = new QFilter("id", "=", sourfield.getLong("billfieldtransfer"));
        DynamicObjectCollection billfield = QueryServiceHelper.query("mrp_billfieldtransfer",
            this.getTransferSelectors(), new QFilter[] {qfilter});
        if (billfield == null || billfield.isEmpty()) {
            throw new KDBizException(errsb.toString());
        }
        boolean flag = false;
        boolean mflag = false;
        boolean qflag = false;
        // The three flags record which target fields are mapped; throwError rejects a mapping that
        // lacks any of them.
        for (DynamicObject item : billfield) {
            if ("recorddate".equals(item.getString("entryentity.destfieldflag"))) {
                flag = true;
            }
            if ("materiel".equals(item.getString("entryentity.destfieldflag"))) {
                mflag = true;
            }
            if ("qty".equals(item.getString("entryentity.destfieldflag"))) {
                qflag = true;
            }
        }
        this.throwError(flag, mflag, qflag);
        // The source entity is taken from the first mapping row.
        String sourcebill = billfield.get(0).getString("srcbill.id");
        String filter = sourfield.getString("filter_tag");
        List<Matinfo> items = new ArrayList<Matinfo>(50000);
        // 根据过滤条件获取原始单据数据
        String ftag = "";
        try (
            DataSet ds = this.getDataByFilter(billfield, sourcebill, filter, null)) {
            while (ds.hasNext()) {
                Row srcData = ds.next();
                Matinfo matitem = new Matinfo();
                // eid is the source row id, read under the name "id", which
                // getOtherBillSearchField always selects.
                matitem.setEid(srcData.getLong("id"));
                for (DynamicObject item : billfield) {
                    String contype = item.getString("entryentity.converttype");
                    String stag = item.getString("entryentity.destfieldflag");
                    try {
                        // converttype "0" reads the source field named by sourcefieldflag, and "4"
                        // reads the field named by calculateexc. Any other type treats
                        // calculateexc as a formula or a field name.
                        if ("0".equals(contype)) {
                            switch (stag) {
                                case "recorddate": // 需求日期
                                    ftag = ResManager.loadKDString("记录日期", "WeekrollMain_32", "mmc-mds-common");
                                    matitem.setNdate(
                                        srcData.getDate(item.getString("entryentity.sourcefieldflag")));
                                    break;
                                case "materiel": // 料号
                                    ftag = ResManager.loadKDString("物料", "WeekrollMain_33", "mmc-mds-common");
                                    matitem.setMatid(
                                        srcData.getLong(item.getString("entryentity.sourcefieldflag")));
                                    break;
                                case "qty": // 数量
                                    matitem.setQty(
                                        srcData.getBigDecimal(item.getString("entryentity.sourcefieldflag")));
                                    matitem.setRmqty(matitem.getQty());
                                    break;
                            }
                        } else if ("4".equals(contype)) {
                            switch (stag) {
                                case "recorddate": // 需求日期
                                    ftag = ResManager.loadKDString("记录日期", "WeekrollMain_32", "mmc-mds-common");
                                    matitem.setNdate(
                                        srcData.getDate(item.getString("entryentity.calculateexc")));
                                    break;
                                case "materiel": // 料号
                                    ftag = ResManager.loadKDString("物料", "WeekrollMain_33", "mmc-mds-common");
                                    matitem.setMatid(
                                        srcData.getLong(item.getString("entryentity.calculateexc")));
                                    if (matitem.getMatid() == null) {
                                        throw new KDBizException(ResManager.loadKDString("物料ID值为空。",
                                            "WeekrollMain_34", "mmc-mds-common"));
                                    }
                                    break;
                                case "qty": // 数量
                                    ftag = ResManager.loadKDString("数量", "WeekrollMain_35", "mmc-mds-common");
                                    matitem.setQty(
                                        srcData.getBigDecimal(item.getString("entryentity.calculateexc")));
                                    matitem.setRmqty(matitem.getQty());
                                    break;
                            }
                        } else {
                            // 此处检查是表达式字段还是正常字段
                            String exestr = item.getString("entryentity.calculateexc");
                            // In formula mode the evaluated value is used only for the date;
                            // material and quantity mappings in that form set nothing.
                            if (FormulaExec.IsexecMode(exestr) == true) {
                                ftag = ResManager.loadKDString("记录日期", "WeekrollMain_32", "mmc-mds-common");
                                Object execval = FormulaExec.exec(exestr, srcData);
                                if (execval != null) {
                                    if ("recorddate".equals(stag)) {
                                        matitem.setNdate((Date)execval);
                                    }
                                }

                            } else {
                                switch (stag) {
                                    case "recorddate": // 需求日期
                                        ftag = ResManager.loadKDString("记录日期", "WeekrollMain_32",
                                            "mmc-mds-common");
                                        matitem.setNdate(srcData.getDate(item.getString("entryentity.calculateexc")));
                                        break;
                                    case "materiel": // 料号
                                        ftag = ResManager.loadKDString("物料", "WeekrollMain_33", "mmc-mds-common");
                                        matitem.setMatid(
                                            srcData.getLong(item.getString("entryentity.calculateexc")));
                                        if (matitem.getMatid() == null) {
                                            throw new KDBizException(ResManager
                                                .loadKDString("物料ID值为空。", "WeekrollMain_34", "mmc-mds-common"));
                                        }
                                        break;
                                    case "qty": // 数量
                                        ftag = ResManager.loadKDString("数量", "WeekrollMain_35", "mmc-mds-common");
                                        // The quantity is read from the column whose name
                                        // WeekrollExecUtil.getExecfiledName returns for the
                                        // expression.
                                        String execfiledName = WeekrollExecUtil.getExecfiledName(exestr, stag);
                                        matitem.setQty(srcData.getBigDecimal(execfiledName));
                                        matitem.setRmqty(matitem.getQty());
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // The message names the last field label set, the source id and the cause.
                        // The outer handler rethrows it with the message only.
                        String errMsg = String.format(
                            ResManager.loadKDString("发货取数%1$s字段单据ID(%2$s)转换失败,%3$s", "WeekrollMain_43",
                                "mmc-mds-common"),
                            ftag, srcData.getString("id"), e.getMessage());
                        errsb.append(errMsg);
                        throw new KDBizException(errsb.toString());
                    }
                }
                items.add(matitem);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return items;
    }

    /**
     * 校验抛错
     * 
     * @param flag
     * @param mflag
     * @param qflag
     */
    private void throwError(boolean flag, boolean mflag, boolean qflag) {
        // Checked in the order date, material, quantity; the first missing mapping throws.
        if (!flag) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体销售记录日期字段的映射信息。",
                "WeekrollMain_29", "mmc-mds-common"));
        }
        if (!mflag) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体物料字段的映射信息。",
                "WeekrollMain_30", "mmc-mds-common"));
        }
        if (!qflag) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体数量的映射信息。", "WeekrollMain_31",
                "mmc-mds-common"));
        }
    }

    /**
     * 获取过滤行的数据
     * 
     * @param billfield 字段映射
     * @param entityNumber 实体编码
     * @param filter 过滤条件
     * @param addqfs 附加过滤条件
     * @return
     */
    private DataSet getDataByFilter(DynamicObjectCollection billfield, String entityNumber,
        String filter, List<QFilter> addqfs) {
        // Builds the query filter. A non-blank filter string is deserialized into FilterCondition,
        // and FilterBuilder, with time and user services, turns it into one QFilter.
        FilterCondition filterCondition = new FilterCondition();
        if (!StringUtils.isBlank(filter)) {
            filterCondition =
                SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }
        // The raw filter string is also set on the condition.
        filterCondition.setFilter(filter);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
        TimeService timeService = new TimeService();
        fb.setTimeService(timeService);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        QFilter filters = fb.getQFilter();
        String selfield = this.getOtherBillSearchField(billfield, mainType);
        DataSet coll;
        // A select list shorter than 10 characters is rejected; "id" alone, for example, fails.
        if (selfield.length() < 10) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("%s获取发货取数查询条件失败。", "WeekrollMain_41", "mmc-mds-common"), entityNumber));
        }
        // 符合条件的数据
        if (addqfs == null) {
            // The DataSet is closed by the try-with-resources in genCommonRecords.
            coll = QueryServiceHelper.queryDataSet("getDataByFilterMDS", entityNumber, selfield,
                new QFilter[] {filters}, null);
        } else {
            // With extra filters, the built filter is appended to the caller's list before it is
            // turned into an array.
            addqfs.add(filters);
            QFilter[] qfs = new QFilter[addqfs.size()];
            addqfs.toArray(qfs);
            coll = QueryServiceHelper.queryDataSet("getDataByFilterMDS", entityNumber, selfield, qfs, null);
        }
        return coll;
    }

    /**
     * 根据配置获取查询字段
     * 
     * @param billfieldentry 字段映射
     * @return
     */
    private String getOtherBillSearchField(DynamicObjectCollection billfieldentry, MainEntityType mainType) {
        // Collects the select fields: id first, then per mapping the source field for type "0" and
        // calculateexc for type "4". For other types it adds either an aliased expression or the
        // entity fields found in it.
        Set<String> reSet = new HashSet<String>();
        reSet.add("id");
        for (DynamicObject item : billfieldentry) {
            String contype = item.getString("entryentity.converttype");
            if ("0".equals(contype)) {
                reSet.add(item.getString("entryentity.sourcefieldflag"));
            } else if ("4".equals(contype)) {
                reSet.add(item.getString("entryentity.calculateexc"));
            } else {
                // Recomputed for every mapping row of this kind.
                Set<String> allfiled = this.getBillAllField(mainType);
                // 包含+、-、*、/ 时按表达式处理
                String exestr = item.getString("entryentity.calculateexc");
                // An expression containing +, -, * or / is selected as "expr as tmpexe<target>";
                // for example, "qty*price" for qty becomes "qty*price as tmpexeqty".
                if (exestr.indexOf('+') >= 0 || exestr.indexOf('-') >= 0 || exestr.indexOf('*') >= 0
                    || exestr.indexOf('/') >= 0) {
                    // 两个字段进行加减乘除的解析
                    reSet.add(this.getAsString(exestr, item.getString("entryentity.destfieldflag")));
                    continue;
                }
                // Longer text adds every entity field whose name occurs in it as a substring.
                // Shorter text is added only when it is exactly a field name.
                if (exestr.length() > 20) {
                    for (String itemfield : allfiled) {
                        if (exestr.indexOf(itemfield) >= 0) {
                            reSet.add(itemfield);
                        }
                    }
                } else {
                    if (allfiled.contains(exestr)) {
                        reSet.add(exestr);
                    }
                }
            }
        }
        return String.join(",", reSet);
    }

    /**
     * 处理涉及到多字段获取值的情况
     * 
     * @param exestr
     * @return
     */
    private String getAsString(String exestr, String destflag) {
        // Alias form used for arithmetic expressions by getOtherBillSearchField.
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(exestr);
        sBuilder.append(" as tmpexe");
        sBuilder.append(destflag);
        return sBuilder.toString();
    }

    /**
     * 获取单据所有的字段
     */
    private Set<String> getBillAllField(MainEntityType mainType) {
        // Lists queryable field names: header fields by key, and entry fields expanded by
        // addDefKey into entry.id, entry.seq and entry.key. Fields with a null or empty alias are
        // skipped.
        Set<String> reSet = new HashSet<String>();
        Map<String, IDataEntityProperty> fields = mainType.getAllFields();
        Iterator<Map.Entry<String, IDataEntityProperty>> fits = fields.entrySet().iterator();
        int i = 0;
        while (fits.hasNext()) {
            Map.Entry<String, IDataEntityProperty> entry = fits.next();
            IDataEntityProperty entity = entry.getValue();
            String key = entry.getKey();
            String alias = entity.getAlias();
            // The counter runs before the alias checks, so only the first 500 entries of the field
            // map are examined, skipped ones included.
            i++;
            if (i > 500) {
                break;
            }
            if (alias == null) {
                continue;
            }
            if ("".equals(alias)) {
                continue;
            }
            if (!(entity.getParent() instanceof EntryType)) {
                reSet.add(key);
            } else {
                if ((entity.getParent() instanceof EntryType)) {
                    String pname = entity.getParent().getName();
                    reSet.addAll(this.addDefKey(pname, key));
                }
            }
        }
        return reSet;
    }

    private Set<String> addDefKey(String pname, String key) {
        // An empty entry name yields no keys. Example: entry "billentry" with key "qty" gives
        // billentry.id, billentry.seq and billentry.qty.
        Set<String> reSet = new HashSet<String>();
        if ("".equals(pname)) {
            return reSet;
        }
        String idkey = pname + ".id";
        reSet.add(idkey);
        String seqkey = pname + ".seq";
        reSet.add(seqkey);
        String skey = pname + "." + key;
        reSet.add(skey);
        return reSet;
    }
}
