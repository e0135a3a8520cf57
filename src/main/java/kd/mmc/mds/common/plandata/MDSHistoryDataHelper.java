/*
 * Keeps a nine-period history of plan quantities per version in mds_receivedata and rolls aged
 * plan data columns into it. getHistoryDateByCytype produces the period dates that both directions
 * share. The read path queries the stored rows, keys them by the version's key fields plus a
 * yyyy-MM-dd day, and expands them into nine-value lists aligned with those dates.
 * movePlanData2HisData picks date columns older than the newest history date. It copies each row's
 * quantity into a receive record matched on the same key shape, zeroes the plan cell, saves,
 * starts a plan-to-forecast sync and deletes records older than the window. Every sync it starts
 * is preceded by a saved mds_syncplanlog record whose id goes to the transfer utility.
 */
package kd.mmc.mds.common.plandata;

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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/**
 * 获取历史数据的帮助类
 */
public class MDSHistoryDataHelper {

    private static final Log logger = LogFactory.getLog(MDSHistoryDataHelper.class);

    /**
     * 获取历史数据日期列表
     *
     * @param cytype 周、日、月
     * @param curDate 当前时间
     * @param dayofweek 星期几
     * @return 历史数据日期列表
     */
    public static List<Date> getHistoryDateByCytype(String cytype, Date curDate, String dayofweek) {
        // The base list is computed first. For week and month types its dates are then shifted by
        // DateUtil according to dayofweek; daily and any other type return the base list
        // unchanged.
        List<Date> result = getHistoryDateByCytype(cytype, curDate);
        if ("1".equals(cytype)) {
            result = DateUtil.getMondaysOffset(result, dayofweek);
        } else if ("3".equals(cytype)) {
            result = DateUtil.getMonthOffset(result, dayofweek);
        }
        return result;
    }

    /**
     * 获取历史数据日期列表
     *
     * @param cytype 周、日、月
     * @param curDate 当前时间
     * @return 历史数据日期列表
     */
    public static List<Date> getHistoryDateByCytype(String cytype, Date curDate) {
        // Builds nine dates, newest first, each one step before the previous, starting one step
        // before the period start of curDate. Index 0 is the newest and index 8 the oldest.
        List<Date> result = new LinkedList<>();
        // Any cytype other than "1" or "3" keeps these defaults and steps back one calendar day at
        // a time, so index 0 is the day before curDate.
        int type = Calendar.DATE;
        int amount = -1;
        if ("1".equals(cytype)) {
            // Weekly: anchors on the week start computed by DateUtil with Monday as first day and
            // steps back seven days. Index 0 is that start minus 7 days and index 8 is that start
            // minus 63 days.
            curDate = DateUtil.getTheWeekStart(curDate, Calendar.MONDAY);
            amount = -7;
        } else if ("3".equals(cytype)) {
            // Monthly: anchors on the first day of the month and steps back one month, so index 8
            // is nine months before that first day.
            curDate = DateUtil.findFirstCurrentMonth(curDate);
            type = Calendar.MONTH;
            amount = -1;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(curDate);
        // Clearing the time fields makes every generated date midnight, so yyyy-MM-dd formatting
        // and the range comparisons in the move path see whole days.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The count of nine is relied on by getHisStartDate, which reads index 8, and by the
        // nine-value lists built in buildHistoryData.
        for (int i = 0; i < 9; i++) {
            c.add(type, amount);
            result.add(c.getTime());
        }
        return result;
    }

    /**
     * 获取最新9组历史数据 fqty,targetdate
     * 
     * @param vrnNumber 版本编码
     * @param cytype
     * @return MAP M1 2018-08-20 0 M1 2018-08-13 1 gp 2018-08-20 8 gp
     *         2018-08-13 8 ....
     */
    public static Map<String, List<BigDecimal>> getHistoryDataByVersionNumber(String vrnNumber, String cytype) {
        // An unknown version number yields an empty map; otherwise the call delegates with the
        // default day of week.
        QFilter qFilter = new QFilter("number", "=", vrnNumber);
        DynamicObject vrn = BusinessDataServiceHelper.loadSingleFromCache("mds_vrds", new QFilter[] {qFilter});
        if (vrn == null) {
            return new HashMap<>(16);
        }
        return getHistoryDataByVersionId(vrn.getPkValue(), cytype);
    }

    /**
     * 根据版本编码 查id
     * 
     * @param vrnNumber 版本编码
     * @return 版本id
     */
    public static Object getVersionIdByNumber(String vrnNumber) {
        QFilter qFilter = new QFilter("number", "=", vrnNumber);
        DynamicObject vrn = BusinessDataServiceHelper.loadSingleFromCache("mds_vrds", new QFilter[] {qFilter});
        if (vrn == null) {
            return null;
        }
        return vrn.getPkValue();
    }


    /**
     * 根据版本编码 查版本类型
     *
     * @param vrnNumber 版本编码
     * @return vertype
     */
    public static String getVersionTypeByNumber(String vrnNumber) {
        QFilter qFilter = new QFilter("number", "=", vrnNumber);
        DynamicObject vrn = BusinessDataServiceHelper.loadSingleFromCache("mds_vrds", new QFilter[] {qFilter});
        // An unknown version number yields "0" rather than null.
        if (vrn == null) {
            return "0";
        }
        return vrn.getString("vertype");
    }

    /**
     * 根据版本编码 查历史数据起始星期
     *
     * @param vrnNumber 版本编码
     * @return dayofweek
     */
    public static String getVersionDayOfWeekByNumber(String vrnNumber) {
        QFilter qFilter = new QFilter("number", "=", vrnNumber);
        DynamicObject vrn = BusinessDataServiceHelper.loadSingleFromCache("mds_vrds", new QFilter[] {qFilter});
        if (vrn == null) {
            return null;
        }
        return vrn.getString("dayofweek");
    }

    /**
     * 获取最新9组历史数据 fqty,targetdate
     * 
     * @param vrnPk 版本ID
     * @param cytype 计划时间类型
     * @param dayOfWeek 星期
     * @return MAP M1 2018-08-20 0 M1 2018-08-13 1 gp 2018-08-20 8 gp
     *         2018-08-13 8 ...
     */
    public static Map<String, List<BigDecimal>> getHistoryDataByVersionId(Object vrnPk, String cytype, String dayOfWeek) {
        // The version record decides which columns identify a history series. Without one, only
        // fmaterialid is used.
        DynamicObject vrds = BusinessDataServiceHelper.loadSingleFromCache(vrnPk, "mds_vrds");
        List<String> uniqueKeyList = new ArrayList<>(16);
        uniqueKeyList.add("fmaterialid");
        if (vrds != null) {
            // The list from getHisDataKeyAlias is spliced into the SQL select as column names and
            // read back from each Row, so its entries must be column names of t_mds_receivedata.
            uniqueKeyList = PlanDataFieldsSetter.getHisDataKeyAlias(vrds.getString("vertype"));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // History dates come from the current time, so the same stored data gives different lists
        // on different days.
        List<Date> hisDateList = getHistoryDateByCytype(cytype, new Date(), dayOfWeek);
        String sqlplan =
            String.format("select  ffcvrnnum, %s, fqty, ftargetdate,fcreatetime from t_mds_receivedata where ffcvrnnum = ? ",
                String.join(",", uniqueKeyList));
        DataSet dataSet = DB.queryDataSet("getHistoryDataMDS", DBRoute.of("scm"), sqlplan, new Object[] {vrnPk});
        // Sorting by creation time ascending means that when several rows share a key and day, the
        // latest created row is put last and wins in valCacheMap.
        dataSet = dataSet.orderBy(new String[] {"fcreatetime asc"});
        Set<String> materialSet = new HashSet<>(2048);
        Map<String, BigDecimal> valCacheMap = new HashMap<>(2048);
        try {
        for (Row row : dataSet) {
            StringBuilder keySb = new StringBuilder();
            Date date = row.getDate("ftargetdate");
            BigDecimal fqty = row.getBigDecimal("fqty");
            // Only the calendar day of ftargetdate is kept. A row counts for a history date only
            // when it falls on that exact day; rows on other days are ignored by buildHistoryData.
            String dateStr = sdf.format(date);
            String id = buildHistoryKey(uniqueKeyList, row);
            keySb.append(id);
            keySb.append("#");
            keySb.append(dateStr);
            valCacheMap.put(keySb.toString(), fqty);
            // materialSet collects every key seen, including keys whose rows all lie outside the
            // nine history dates; those keys still get an all-zero list.
            materialSet.add(id);
        }
        } finally {
            // Closing in finally releases the DataSet even if reading a row throws.
            dataSet.close();
        }
        return buildHistoryData(hisDateList, materialSet, valCacheMap);
    }

    /**
     * Joins the values of the given fields with "#" in list order. For basedata fields the
     * referenced id is used, with "0" for an empty reference. For example, basedata fields with
     * ids 11 and 22 give "11#22".
     */
    public static String buildHistoryKey(List<String> uniqueKeyList, DynamicObject entry) {
        StringBuilder id = new StringBuilder();
        DynamicObjectType dynamicObjectType = entry.getDynamicObjectType();
        for (String uniqueKey : uniqueKeyList) {
            if (id.length() > 0) {
                id.append("#");
            }
            DynamicProperty property = dynamicObjectType.getProperty(uniqueKey);
            String filedVal = entry.getString(uniqueKey);
            if (property instanceof BasedataProp) {
                filedVal = entry.getString(uniqueKey + ".id");
                if (StringUtils.isEmpty(filedVal)) {
                    filedVal = "0";
                }
            }
            id.append(filedVal);
        }
        return id.toString();
    }

    /**
     * Builds the same "#"-joined shape from raw column values read as strings. A null value is
     * appended as the text "null" by StringBuilder.
     */
    public static String buildHistoryKey(List<String> uniqueKeyList, Row row) {
        StringBuilder fmaterialid = new StringBuilder();
        for (String uniqueKey : uniqueKeyList) {
            if (fmaterialid.length() > 0) {
                fmaterialid.append("#");
            }
            String uniqueVal = row.getString(uniqueKey);
            fmaterialid.append(uniqueVal);
        }
        return fmaterialid.toString();
    }

    /**
     * 获取最新9组历史数据 fqty,targetdate
     *
     * @param vrnPk 版本ID
     * @param cytype 计划时间类型
     * @return MAP M1 2018-08-20 0 M1 2018-08-13 1 gp 2018-08-20 8 gp
     *         2018-08-13 8 ...
     */
    public static Map<String, List<BigDecimal>> getHistoryDataByVersionId(Object vrnPk, String cytype) {
        // The fixed "Mon" is what DateUtil receives for week and month offsets.
        return MDSHistoryDataHelper.getHistoryDataByVersionId(vrnPk, cytype, "Mon");
    }

    private static Map<String, List<BigDecimal>> buildHistoryData(List<Date> hisDateList, Set<String> materialSet,
        Map<String, BigDecimal> valCacheMap) {
        // For each key, walks the history dates in order and looks up key#day, with missing values
        // becoming zero, so every list matches hisDateList in length and order. For example, a key
        // with quantity 5 stored only on the day at index 1 maps to [0, 5, 0, 0, 0, 0, 0, 0, 0].
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, List<BigDecimal>> result = new HashMap<>(2048);
        for (String materialId : materialSet) {
            List<BigDecimal> valList = new LinkedList<>();
            for (Date date : hisDateList) {
                String dateStr = sdf.format(date);
                StringBuilder keySb = new StringBuilder();

                keySb.append(materialId);
                keySb.append("#");
                keySb.append(dateStr);
                BigDecimal val = valCacheMap.get(keySb.toString());
                if (val == null) {
                    val = BigDecimal.ZERO;
                }
                valList.add(val);
            }
            result.put(materialId, valList);
        }
        return result;
    }

    /**
     * 轮转计划数据到历史数据
     * 
     * @param vrnPk version pk
     * @param tranFcDataToPlanData 是否触发轮转
     * @return 是否成功
     */
    public static boolean movePlanData2HisData(Object vrnPk, boolean tranFcDataToPlanData) {
        boolean success = true;
        // vrn is dereferenced below without a null check, so vrnPk must identify an existing
        // version.
        DynamicObject vrn = BusinessDataServiceHelper.loadSingleFromCache(vrnPk, "mds_vrds");
        // 触发轮转时触发一个同步
        if (tranFcDataToPlanData) {
            // The log is saved before the transfer call so that its primary key exists and can be
            // passed to tranFcDataToPlanDataByTask.
            DynamicObject objlog = ORM.create().newDynamicObject("mds_syncplanlog");
            objlog.set("version", vrn);
            objlog.set("direction", "B");
            objlog.set("status", "C");
            objlog.set("enable", 1);
            objlog.set("creator", RequestContext.get().getCurrUserId());
            objlog.set("createtime", Calendar.getInstance().getTime());
            SaveServiceHelper.save(new DynamicObject[] {objlog});
            PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask(vrn.getString("number"),
                objlog.getPkValue());
        }
        // 1.计算需要转移的日期
        String cytype = vrn.getString("cytype");
        String dayofweek = vrn.getString("dayofweek");
        // hisLastDate is the newest history date at 23:59:59 and hisStartDate is the day before
        // the oldest. For weekly and monthly versions both are shifted by dayofweek, as the read
        // path shifts its dates.
        Date hisLastDate = getHisLastDate(cytype);
        Date hisStartDate = getHisStartDate(cytype);
        if ("1".equals(cytype)) {
            hisLastDate = DateUtil.getMondayOffset(hisLastDate, dayofweek);
            hisStartDate = DateUtil.getMondayOffset(hisStartDate, dayofweek);
        } else if ("3".equals(cytype)) {
            hisLastDate = DateUtil.getMonthOffset(hisLastDate, dayofweek);
            hisStartDate = DateUtil.getMonthOffset(hisStartDate, dayofweek);
        }
        QFilter qFilter = new QFilter("fcvrnnum", "=", vrnPk);
        // The first load selects only id to find this version's plan data. The second load fetches
        // the whole object with its entries by that key.
        DynamicObject plandata = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[] {qFilter});
        if (plandata == null) {
            // Missing plan data is the only case reported as false. Having no date columns, or
            // nothing old enough, both count as success.
            return false;
        }
        Object plandataPk = plandata.getPkValue();
        plandata = BusinessDataServiceHelper.loadSingle(plandataPk, "mds_plandata");
        DynamicObjectCollection dateentity = plandata.getDynamicObjectCollection("dateentity");
        if (dateentity == null || dateentity.isEmpty()) {
            return true;
        }
        // A column moves when it is not a delivery column and its target date lies strictly before
        // hisLastDate.
        List<String> hisFieldkeyList = getHisFieldKeyList(dateentity, hisLastDate);
        if (hisFieldkeyList.size() > 0) {
            // Existing receive records are loaded first so that createReceivedata updates the
            // stored record for the same version, key and day instead of adding another.
            Map<String, DynamicObject> receiveDataMap = loadReceiveData(plandata);
            createReceivedata(plandata, hisFieldkeyList, hisStartDate, receiveDataMap);
        } else {
            return true;
        }
        return success;
    }

    private static Map<String, DynamicObject> loadReceiveData(DynamicObject plandata) {
        Map<String, DynamicObject> receiveDataMap = new HashMap<>(2048);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // fcvrnnum must be set on the plan data. Its id both filters the query and forms the first
        // part of each map key.
        DynamicObject fcvrnnum = plandata.getDynamicObject("fcvrnnum");
        QFilter filter = new QFilter("fcvrnnum", "=", fcvrnnum.getPkValue());
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load("mds_receivedata", "id", new QFilter[] {filter});
        // 先只取id，再按id加载完整数据
        Set<Object> pkSet = new HashSet<>(128);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject receiveData : dynamicObjects) {
                Object id = receiveData.getPkValue();
                pkSet.add(id);
            }
        }
        // When no ids were found, the load receives an empty array. The branch below skips a null
        // or empty result, leaving the map empty.
        dynamicObjects = BusinessDataServiceHelper.load(pkSet.toArray(),
            EntityMetadataCache.getDataEntityType("mds_receivedata"));
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            StringBuilder keySb = new StringBuilder();
            String vertype = fcvrnnum.getString("vertype");
            // This key list and its format, version id#key fields#yyyy-MM-dd, must match what
            // createReceivedata builds. Otherwise existing records are not found and new ones are
            // added instead of updated.
            List<String> uniqueKeyList = PlanDataFieldsSetter.getHisDataKey(vertype);
            for (DynamicObject receiveData : dynamicObjects) {
                keySb.setLength(0);
                String fcvrnnumId = receiveData.getString("fcvrnnum.id");
                Date d = receiveData.getDate("targetdate");
                String dateStr = sdf.format(d);
                keySb.append(fcvrnnumId).append("#");
                String id = buildHistoryKey(uniqueKeyList, receiveData);
                keySb.append(id).append("#");
                keySb.append(dateStr);
                receiveDataMap.put(keySb.toString(), receiveData);
            }
        }
        return receiveDataMap;
    }

    private static void createReceivedata(DynamicObject plandata, List<String> hisFieldkeyList, Date hisStartDate,
        Map<String, DynamicObject> receiveDataMap) {
        Long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> receivedataList = new LinkedList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject fcvrnnum = plandata.getDynamicObject("fcvrnnum");
        DynamicObjectCollection entryentity = plandata.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection dateentity = plandata.getDynamicObjectCollection("dateentity");
        String fcvrnnumId = fcvrnnum.getString("id");
        // 记录要转移列对应的日期，并从日期分录中移除
        Map<String, Date> hisFieldRelDate = new HashMap<>(16);
        // Removing through the iterator lets moved dates be dropped from dateentity while looping
        // over it. Their dates are kept in hisFieldRelDate for the copy below.
        Iterator<DynamicObject> dateIterator = dateentity.iterator();
        while (dateIterator.hasNext()) {
            DynamicObject dateEntry = dateIterator.next();
            String fieldkey = dateEntry.getString("fieldkey");
            Date targetdate = dateEntry.getDate("targetdate");
            if (hisFieldkeyList.contains(fieldkey)) {
                hisFieldRelDate.put(fieldkey, targetdate);
                dateIterator.remove();
            }
        }
        String vertype = fcvrnnum.getString("vertype");
        List<String> uniqueKeyList = PlanDataFieldsSetter.getHisDataKey(vertype);
        StringBuilder keySb = new StringBuilder();
        // 接收数据写入接收数据表并且实体行清零
        plandata.set("modifier", userId);
        plandata.set("modifytime", new Date());
        for (DynamicObject entry : entryentity) {
            entry.set("entrymodifier", userId);
            entry.set("editdate", new Date());
            for (String field : hisFieldkeyList) {
                keySb.setLength(0);
                Date targetdate = hisFieldRelDate.get(field);
                // Each row and moved column yields one receive record keyed by version id, the
                // row's key fields and the column's day. For example, version id v, key 11 and a
                // column dated on day d give "v#11#d".
                BigDecimal qty = entry.getBigDecimal(field);
                String dateStr = sdf.format(targetdate);
                keySb.append(fcvrnnumId).append("#");
                String id = buildHistoryKey(uniqueKeyList, entry);
                keySb.append(id).append("#");
                keySb.append(dateStr);
                String key = keySb.toString();
                DynamicObject item = receiveDataMap.get(key);
                // Only a new record gets creator and create time. An existing record keeps them
                // and has its other fields overwritten.
                if (item == null) {
                    item = createReceivedataItem();
                    item.set("createtime", new Date());
                    item.set("creator", userId);
                    receiveDataMap.put(key, item);
                }
                item.set("fcvrnnum", fcvrnnum);
                List<String> uniqueKey = PlanDataFieldsSetter.getHisDataKey(fcvrnnum.getString("vertype"));
                for (String unique : uniqueKey) {
                    item.set(unique, entry.get(unique));
                }
                item.set("qty", qty);
                item.set("targetdate", targetdate);
                item.set("modifytime", new Date());
                item.set("modifier", userId);
                item.set("status", "A");
                receivedataList.add(item);
                // The plan cell is zeroed after its quantity is copied, so the moved period no
                // longer counts in plan data.
                entry.set(field, 0.00);
            }
        }
        // Plan data is saved with the moved columns removed and their cells zeroed, then the
        // plan-to-forecast sync starts. After that the receive records are saved, and this
        // version's records dated before hisStartDate are deleted.
        SaveServiceHelper.save(new DynamicObject[] {plandata});


        tranPlanDataToFcData(plandata);
        SaveServiceHelper.save(receivedataList.toArray(new DynamicObject[] {}));
        QFilter filter = new QFilter("fcvrnnum", "=", fcvrnnum.getPkValue());
        filter.and("targetdate", "<", hisStartDate);
        DeleteServiceHelper.delete("mds_receivedata", new QFilter[] {filter});
    }

    private static DynamicObject createReceivedataItem() {
        return ORM.create().newDynamicObject("mds_receivedata");
    }

    private static List<String> getHisFieldKeyList(DynamicObjectCollection dateentity, Date lastDate) {
        List<String> hisFieldKeyList = new LinkedList<>();
        for (DynamicObject dateEntry : dateentity) {
            Date targetdate = dateEntry.getDate("targetdate");
            String fieldkey = dateEntry.getString("fieldkey");
            boolean deliverycolumn = dateEntry.getBoolean("deliverycolumn");
            // The comparison is strict, so a column dated exactly at hisLastDate stays. Columns
            // flagged as delivery columns are never moved.
            if (!deliverycolumn && lastDate.compareTo(targetdate) > 0) { // 排除专门发货日
                hisFieldKeyList.add(fieldkey);
            }
        }
        return hisFieldKeyList;
    }

    private static Date getHisStartDate(String cytype) {
        List<Date> list = getHistoryDateByCytype(cytype, new Date());
        // Index 8 is the oldest of the nine history dates. The day before it becomes the deletion
        // cutoff.
        Date startDate = list.get(8);
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        c.add(Calendar.DATE, -1);
        return c.getTime();
    }

    private static Date getHisLastDate(String cytype) {
        List<Date> list = getHistoryDateByCytype(cytype, new Date());
        // Index 0 is the newest history date. It is pushed to 23:59:59 so that columns dated on or
        // before that day compare earlier.
        Date lastDate = list.get(0);
        Calendar c = Calendar.getInstance();
        c.setTime(lastDate);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    /**
     * Saves a direction A log with status and result C for the plan data's version to obtain its
     * key. It then starts the plan-to-forecast transfer task with the version number and that key.
     */
    public static void tranPlanDataToFcData(DynamicObject obj) {
        DynamicObject version = obj.getDynamicObject("fcvrnnum");
        DynamicObject objlog = ormCreate("mds_syncplanlog");
        objlog.set("version", version);
        objlog.set("direction", "A");
        objlog.set("status", "C");
        objlog.set("enable", 1);
        objlog.set("syncresult", "C");
        objlog.set("creator", RequestContext.get().getUserId());
        objlog.set("createtime", Calendar.getInstance().getTime());
        SaveServiceHelper.save(new DynamicObject[] {objlog});
        PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask(version.getString("number"), objlog.getPkValue());
    }

    private static DynamicObject ormCreate(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

}
