/*
 * Keeps one mds_stockuprecord row per plan/project pair, plus adjustment history rows in
 * mds_adjustrecord. initUpdateRecord creates any missing rows from a DataSet, and updateRecord
 * only changes rows that already exist, so the first must run before the second can succeed.
 * addAdjustRecord inserts a manual adjustment row with issystem false. updateAdjustRecord upserts
 * system rows with issystem true from a map keyed "planId#projectId", the same form used for locks
 * and queryindex. Each write saves a single object through SaveServiceHelper.save.
 */
package kd.mmc.mds.common.stockup.util;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 接触子单据级别的状态、阶段、结果、未判断原因
 */
public class StockUpRecorder {

    /**
     * 更新指定子单据的状态，只更新发生变化的节点
     */
    public static boolean updateRecord(long planId, long projectId, String field, Object value) {
        // The caller's field fills %s, so only that field and the two audit fields are loaded.
        String selectField = "%s,modifier,modifytime";

        // Example: planId 101 and projectId 7 give "101#7", the same value initUpdateRecord stores
        // in queryindex.
        String key = String.join("#", String.valueOf(planId), String.valueOf(projectId));
        // Serialises the read-compare-write for the same pair across nodes; the finally block
        // releases the lock even if the load or save throws.
        DLock lock = DLock.create(key, "StockUpRecorder_update");
        lock.lock();
        try {
            QFilter filter = new QFilter("planid", "=", planId);
            filter.and("projectid", "=", projectId);
            DynamicObject stockuprecord = BusinessDataServiceHelper
                    .loadSingle("mds_stockuprecord",
                            String.format(selectField, field),
                            new QFilter[]{filter});
            // No record means false and nothing is created; initUpdateRecord is responsible for
            // creating rows.
            if (stockuprecord == null) {
                return false;
            }
            Object old = stockuprecord.get(field);
            // An unchanged non-null value returns true without saving, so modifier and modifytime
            // are kept. A null old value is always rewritten, even when the new value is null too.
            if (old != null && old.equals(value)) {

                return true;
            }
            stockuprecord.set(field, value);
            stockuprecord.set("modifier", RequestContext.get().getCurrUserId());
            stockuprecord.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{stockuprecord});
        } finally {
            lock.unlock();
        }
        // Reached only after a successful save.
        return true;
    }

    /**
     * 初始化数据，确保数据在调整前存在
     *
     * @param dataSet
     */
    public static void initUpdateRecord(DataSet dataSet) {
        // One fixed lock name serialises every call of this method, so two concurrent calls cannot
        // both find the same pair missing and insert it twice.
        DLock lock = DLock.create("mds_StockUpStatus_initUpdateRecord", "StockUpRecorder_initupdate");
        lock.lock();
        try {
            RowMeta rowMeta = dataSet.getRowMeta();
            for (Row row : dataSet) {
                long planId = 0;
                long projectId = 0;
                Object srcbill = null;
                Object plancode = null;
                // Rows are handled only if both the planid and projectid columns exist; otherwise
                // the loop creates nothing. sourcebilltype and plancode are optional columns.
                if (rowMeta.getField("planid", false) != null) {
                    planId = row.getLong("planid");
                    if (rowMeta.getField("projectid", false) != null) {
                        projectId = row.getLong("projectid");

                        if (rowMeta.getField("sourcebilltype", false) != null) {
                            srcbill = row.get("sourcebilltype");
                        }
                        if (rowMeta.getField("plancode", false) != null) {
                            plancode = row.get("plancode");
                        }


                        // An existing record is left as it is, even if its sourcebilltype or
                        // plancode differ from the row; only whether it exists matters here.
                        String selectField = "id,modifier,modifytime,%s,%s";

                        String key = String.join("#", String.valueOf(planId), String.valueOf(projectId));
                        QFilter filter = new QFilter("planid", "=", planId);
                        filter.and("projectid", "=", projectId);
                        DynamicObject stockuprecord = getRecord("mds_stockuprecord",
                                String.format(selectField, "sourcebilltype", "plancode"),
                                filter);
                        // A new record starts with billstatus A and queryindex set to the
                        // "planId#projectId" key.
                        if (stockuprecord == null) {
                            stockuprecord = new DynamicObject(EntityMetadataCache.getDataEntityType("mds_stockuprecord"));
                            stockuprecord.set("planid", planId);
                            stockuprecord.set("projectid", projectId);
                            stockuprecord.set("creator", RequestContext.get().getCurrUserId());
                            stockuprecord.set("createtime", new Date());
                            stockuprecord.set("queryindex", key);
                            stockuprecord.set("billstatus", "A");

                            // Optional values are copied only when the column exists and the row
                            // value is non-null.
                            if (srcbill != null) {
                                stockuprecord.set("sourcebilltype", srcbill);
                            }
                            if (plancode != null) {
                                stockuprecord.set("plancode", plancode);
                            }

                            SaveServiceHelper.save(new DynamicObject[]{stockuprecord});
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Returns the single record that matches the one filter, or null if none matches.
     */
    private static DynamicObject getRecord(String entityName, String select, QFilter filter) {
        return BusinessDataServiceHelper.loadSingle(
                entityName,
                select,
                new QFilter[]{filter});
    }


    /**
     * 记录单个字段的变化原因
     */
    public static void addAdjustRecord(String field, DynamicObject beforeAdjstus, DynamicObject afterAdjstus, String adjustReason, long planId, long projectId) {
        // This method takes no lock and does no lookup, so each call adds a new row. issystem
        // false separates these manual rows from the system rows that updateAdjustRecord reuses.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("mds_adjustrecord");
        obj.set("field", field);
        obj.set("beforeadjstus", beforeAdjstus);
        obj.set("afteradjstus", afterAdjstus);
        obj.set("adjustreason", adjustReason);
        obj.set("planid", planId);
        obj.set("projectid", projectId);
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("createtime", new Date());
        obj.set("billstatus", "A");
        obj.set("issystem", false);

        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * 记录单个字段的变化原因
     */
    public static void updateAdjustRecord(String field, Map<String, Long> updateMap) {
        // One lock name is shared by all fields and callers, so concurrent upserts run one at a
        // time.
        DLock lock = DLock.create("AdjustRecord_update", "AdjustRecord_update");
        lock.lock();
        try {
            for (Map.Entry<String, Long> entry : updateMap.entrySet()) {
                String key = entry.getKey();
                // Null or empty keys are skipped.
                if (StringUtils.isEmpty(key)) {
                    continue;
                }
                // Keys must look like "101#7". A key without "#" throws
                // ArrayIndexOutOfBoundsException, and non-numeric parts throw
                // NumberFormatException. Either error stops the remaining entries, but the finally
                // block still releases the lock.
                String[] idArr = key.split("#");
                Long planId = Long.parseLong(idArr[0]);
                Long projectId = Long.parseLong(idArr[1]);


                QFilter filter = new QFilter("planid", "=", planId);
                filter.and("projectid", "=", projectId);
                filter.and("field", "=", field);
                // Only the system row for this plan, project and field is reused; manual rows from
                // addAdjustRecord are never matched.
                filter.and("issystem", "=", true);

                DynamicObject adjustRecord = getRecord("mds_adjustrecord", "id,afteradjstus,createtime", filter);
                if (adjustRecord == null) {
                    // A first-time system row gets no before value, creator id 1 and the localised
                    // reason text.
                    adjustRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("mds_adjustrecord"));
                    adjustRecord.set("field", field);
                    adjustRecord.set("beforeadjstus", null);
                    adjustRecord.set("adjustreason", ResManager.loadKDString("系统计算生成",
                            "StockUpRecorder_0", "mmc-mds-common", new Object[0]));
                    adjustRecord.set("planid", planId);
                    adjustRecord.set("projectid", projectId);
                    adjustRecord.set("creator", 1L);
                    adjustRecord.set("billstatus", "A");
                    adjustRecord.set("issystem", true);
                }
                // The value and timestamp are overwritten on every call, so the row holds only the
                // latest value; a null map value is saved as null.
                adjustRecord.set("afteradjstus", entry.getValue());
                adjustRecord.set("createtime", new Date());

                SaveServiceHelper.save(new DynamicObject[]{adjustRecord});
            }
        } finally {
            lock.unlock();
        }
    }
}
