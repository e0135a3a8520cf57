/*
 * Database helpers for probability calculations, all static with no shared state. Three stamp
 * methods make a DataSet ready for insertion: they replace any audit, status and id columns with
 * the current user, now(), the given log id, status 'A' and a newly generated id. getSelectDataId
 * turns a list of selection configs into a set of row ids. The update methods then flag those rows
 * through raw SQL on the "scm" route, and deleteByLogId2 removes a log's rows there.
 */
package kd.mmc.mds.common.probability.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.deliveryquery.algo.AddIdMapFunctionByAlgo;
import kd.mmc.mds.common.probability.model.SelectDataConfig;
import kd.mmc.mds.common.util.SliceUtil;

public class ProbabilityDBHelper {
    /**
     * Each column that might already exist is removed first so that the later addField calls do
     * not collide with an existing name. Every DataSet call returns a new DataSet, which is why
     * each result is reassigned.
     */
    public static DataSet addToDBFieldBySample(DataSet dataSet, Object logId) {
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "creator")) {
            dataSet = dataSet.removeFields("creator");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "modifier")) {
            dataSet = dataSet.removeFields("modifier");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "createtime")) {
            dataSet = dataSet.removeFields("createtime");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "modifytime")) {
            dataSet = dataSet.removeFields("modifytime");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "logid")) {
            dataSet = dataSet.removeFields("logid");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "status")) {
            dataSet = dataSet.removeFields("status");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "billstatus")) {
            dataSet = dataSet.removeFields("billstatus");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "id")) {
            dataSet = dataSet.removeFields("id");
        }
        // The added values are expression text. The user id becomes a numeric literal, now() gives
        // the current time, and 'A' is a quoted string literal. logId is inserted through
        // String.valueOf, so it must render as a literal the expression can parse, such as a
        // numeric id.
        Long userId = RequestContext.get().getCurrUserId();
        //添加字段
        dataSet = dataSet.addField(String.valueOf(userId), "creator");
        dataSet = dataSet.addField(String.valueOf(userId), "modifier");
        dataSet = dataSet.addField("now()", "createtime");
        dataSet = dataSet.addField("now()", "modifytime");
        dataSet = dataSet.addField(String.valueOf(logId), "logid");
        dataSet = dataSet.addField("'A'", "status");
        dataSet = dataSet.addField("'A'", "billstatus");
        dataSet = dataSet.addNullField("id");
        //添加唯一id主键
        dataSet = dataSet.map(new AddIdMapFunctionByAlgo(dataSet.getRowMeta(), "id"));
        return dataSet;
    }

    /**
     * Performs exactly the same removals and stamps as addToDBFieldBySample, field for field.
     */
    public static DataSet addToDBFieldBySampleRecord(DataSet dataSet, Object logId) {
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "creator")) {
            dataSet = dataSet.removeFields("creator");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "modifier")) {
            dataSet = dataSet.removeFields("modifier");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "createtime")) {
            dataSet = dataSet.removeFields("createtime");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "modifytime")) {
            dataSet = dataSet.removeFields("modifytime");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "logid")) {
            dataSet = dataSet.removeFields("logid");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "status")) {
            dataSet = dataSet.removeFields("status");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "billstatus")) {
            dataSet = dataSet.removeFields("billstatus");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "id")) {
            dataSet = dataSet.removeFields("id");
        }
        Long userId = RequestContext.get().getCurrUserId();
        //添加字段
        dataSet = dataSet.addField(String.valueOf(userId), "creator");
        dataSet = dataSet.addField(String.valueOf(userId), "modifier");
        dataSet = dataSet.addField("now()", "createtime");
        dataSet = dataSet.addField("now()", "modifytime");
        dataSet = dataSet.addField(String.valueOf(logId), "logid");
        dataSet = dataSet.addField("'A'", "status");
        dataSet = dataSet.addField("'A'", "billstatus");
        dataSet = dataSet.addNullField("id");
        //添加唯一id主键
        dataSet = dataSet.map(new AddIdMapFunctionByAlgo(dataSet.getRowMeta(), "id"));
        return dataSet;
    }

    /**
     * Performs exactly the same removals and stamps as addToDBFieldBySample, field for field.
     */
    public static DataSet addToDBFieldByProbabilityResult(DataSet dataSet, Object logId) {
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "creator")) {
            dataSet = dataSet.removeFields("creator");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "modifier")) {
            dataSet = dataSet.removeFields("modifier");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "createtime")) {
            dataSet = dataSet.removeFields("createtime");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "modifytime")) {
            dataSet = dataSet.removeFields("modifytime");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "logid")) {
            dataSet = dataSet.removeFields("logid");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "status")) {
            dataSet = dataSet.removeFields("status");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "billstatus")) {
            dataSet = dataSet.removeFields("billstatus");
        }
        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), "id")) {
            dataSet = dataSet.removeFields("id");
        }
        Long userId = RequestContext.get().getCurrUserId();
        //添加字段
        dataSet = dataSet.addField(String.valueOf(userId), "creator");
        dataSet = dataSet.addField(String.valueOf(userId), "modifier");
        dataSet = dataSet.addField("now()", "createtime");
        dataSet = dataSet.addField("now()", "modifytime");
        dataSet = dataSet.addField(String.valueOf(logId), "logid");
        dataSet = dataSet.addField("'A'", "status");
        dataSet = dataSet.addField("'A'", "billstatus");
        dataSet = dataSet.addNullField("id");
        //添加唯一id主键
        dataSet = dataSet.map(new AddIdMapFunctionByAlgo(dataSet.getRowMeta(), "id"));
        return dataSet;
    }

    /**
     * Sets both fsysuse and fuse to 1 for the given ids. All batches run inside one TX.required
     * handle. On any Throwable the handle is marked for rollback before the error is rethrown, so
     * the batches are undone together.
     */
    public static void updateSelectField(Set<Long> ids, String tableName) {
        String sql = " update %s set fsysuse=1,fuse=1 where fid in (%s)";
        // For example, 2500 ids are split into slices of 1000, 1000 and 500, which gives three
        // UPDATE statements.
        List<List<Long>> slices = SliceUtil.slice(new ArrayList<>(ids), 1000);
        // 分批更新，每批最多1000个id
        try (TXHandle h = TX.required()) {
            try {
                for (List<Long> childIds : slices) {
                    // The ids are joined as literal text. For [5, 9] this gives "update t set
                    // fsysuse=1,fuse=1 where fid in (5,9)", and the table name is inserted
                    // verbatim. The isNotEmpty check skips any slice that joins to nothing.
                    String idStr = childIds.stream().map(String::valueOf).collect(Collectors.joining(","));
                    if (StringUtils.isNotEmpty(idStr)) {
                        String updataSql = String.format(sql, tableName, idStr);
                        dbExecute(updataSql);
                    }
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Resets only fuse, and does so for every row of the log while leaving fsysuse as it is. This
     * one statement runs without its own transaction handle.
     */
    public static void clearUserSelectField(long logid, String tableName) {
        String sql = " update %s set fuse=0 where flogid = %s";
        String updataSql = String.format(sql, tableName, logid);
        dbExecute(updataSql);
    }

    /**
     * Same batching and rollback as updateSelectField, but only fuse is set. Calling
     * clearUserSelectField for the log first and then this method leaves fuse at 1 for exactly
     * these ids.
     */
    public static void updateUserSelectField(Set<Long> ids, String tableName) {
        String sql = " update %s set fuse=1 where fid in (%s)";
        List<List<Long>> slices = SliceUtil.slice(new ArrayList<>(ids), 1000);
        // 分批更新，每批最多1000个id
        try (TXHandle h = TX.required()) {
            try {
                for (List<Long> childIds : slices) {
                    String idStr = childIds.stream().map(String::valueOf).collect(Collectors.joining(","));
                    if (StringUtils.isNotEmpty(idStr)) {
                        String updataSql = String.format(sql, tableName, idStr);
                        dbExecute(updataSql);
                    }
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Deletes every row of the table whose flogid matches. idObj is rendered into the SQL with
     * String.valueOf.
     */
    public static void deleteByLogId2(Object idObj, String tableName) {
        String deleteSql = "delete from %s where flogid=%s";
        deleteSql = String.format(deleteSql, tableName, String.valueOf(idObj));
        try (TXHandle h = TX.required()) {
            try {
                dbExecute(deleteSql);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    public static Set<Long> getSelectDataId(Object logId, String entityName, List<SelectDataConfig> sampleSelect) {
        // Delegates with an empty analysis dimension, so the analysisdim equality filter is still
        // applied.
        return getSelectDataId(logId, entityName, sampleSelect, "");
    }

    public static Set<Long> getSelectDataId(Object logId, String entityName, List<SelectDataConfig> sampleSelect, String analysisDimType) {
        // A single set collects ids from all configs, so a row picked by several configs is
        // counted once.
        Set<Long> ids = new HashSet<>(1024 * 4);
        for (SelectDataConfig cof : sampleSelect) {
            String filterContent = cof.getFilterContent();
            QFilter logfilter = new QFilter("logid", "=", logId);
            QFilter analysisDimTypeFilter = new QFilter("analysisdim", "=", analysisDimType);
            // filter stays null when the config has no filter content, and that null entry is
            // still passed along in the filter array.
            QFilter filter = null;
            if (StringUtils.isNotEmpty(filterContent)) {
                //不为空添加参数过滤
                filter = ProbabilityUtil.getQFilter(filterContent, entityName);
            }
            // Select-all takes every matching id and ignores count, group and order.
            if (cof.isSelectAll()) {
                try (DataSet select = queryDataSet( entityName, new QFilter[]{filter, logfilter, analysisDimTypeFilter}, "id", "id desc")) {
                    for (Row row : select) {
                        ids.add(row.getLong("id"));
                    }
                }
            } else {
                int count = cof.getSelectCount();
                if (count == 0) {
                    continue;
                }
                // Each order entry is a [field, direction] pair. For example,
                // [["qty","desc"],["id","asc"]] becomes "qty desc,id asc". Both order and group
                // must be non-null here.
                List<String[]> order = cof.getOrder();
                String orderStr = order.stream().map(m -> String.join(" ", m[0], m[1])).collect(Collectors.joining(","));
                String[] groupArr = cof.getGroup();
                String group = String.join(",", groupArr);
                StringBuilder selectSb = new StringBuilder("id");
                if (StringUtils.isNotEmpty(group)) {
                    selectSb.append(",").append(group);
                }
                // The query selects id plus the group fields, sorted by the config's order.
                try (DataSet select = queryDataSet( entityName, new QFilter[]{filter, logfilter, analysisDimTypeFilter}, selectSb.toString(), orderStr)) {
                    // 按分组维度取前count组，已选中组的其余行一并选中
                    Set<Integer> selectSet = new HashSet<>();
                    // Rows are read in sorted order, and each row's key is its group values joined
                    // with "#". The first count distinct keys are admitted, and later rows with an
                    // admitted key are taken as well. For example, with count=2 and keys
                    // A,B,A,C,B, rows 1, 2, 3 and 5 are taken and C is skipped. With no group
                    // fields every row has the same key, so all matching rows are taken.
                    for (Row row : select) {
                        StringBuilder sb = new StringBuilder();
                        for (String field : groupArr) {
                            sb.append(row.get(field)).append("#");
                        }
                        int code = sb.toString().hashCode();
                        if (selectSet.contains(code)) {
                            ids.add(row.getLong("id"));

                        } else {
                            if (selectSet.size() < count) {
                                ids.add(row.getLong("id"));
                                selectSet.add(code);
                            }
                        }
                    }
                }
            }
        }
        return ids;
    }

    private static DataSet queryDataSet(String entityName, QFilter[] qFilters, String selectFields, String orderBys) {
        // The class name is passed as the query's algorithm key.
        return QueryServiceHelper.queryDataSet(ProbabilityDBHelper.class.getName(), entityName, selectFields, qFilters, orderBys);
    }

    public static String genStringId() {
        return ID.genStringId();
    }

    private static void dbExecute(String updateSeqSql) {
        // Every raw SQL statement in this class goes to the "scm" route.
        DB.execute(DBRoute.of("scm"), updateSeqSql);
    }
}
