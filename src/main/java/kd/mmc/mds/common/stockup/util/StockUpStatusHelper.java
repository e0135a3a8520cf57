/*
 * Works out lock (stock-up) status for planning rows. calcStockUpStatus keys each row by plan and
 * project and merges lock records already saved in mds_stockuprecord through joinRecord. For each
 * of the three backup columns it then runs the lock rules against the range entries, but only over
 * rows whose column is still 0 or null. It writes the chosen status back through an id-keyed map
 * and passes that map to StockUpRecorder. addToDBField separately stamps audit columns, the
 * scheme, the status and an id onto a dataset, and the static lists fix which columns are read,
 * joined and required.
 */
package kd.mmc.mds.common.stockup.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.deliveryquery.algo.AddIdMapFunctionByAlgo;
import kd.mmc.mds.common.stockup.algo.UpdateMapFunctionByAlgo;
import kd.mmc.mds.common.stockup.model.StockUpRangeEntry;
import kd.mmc.mds.common.stockup.model.StockUpRuleEntry;

/**
 * 锁定状态计算帮助类
 */
public class StockUpStatusHelper {

    private static final Log logger = LogFactory.getLog(StockUpStatusHelper.class);

    /**
     * Columns read from mds_stockuprecord; the record query groups by all of them, so identical
     * saved rows collapse into one before the join.
     */
    private static List<String> selectFields;
    /**
     * The three lock columns; calcStockUpStatus computes them one at a time in this order, each
     * pass working on the dataset as rewritten by the pass before.
     */
    private static List<String> backUpFields;
    /**
     * Columns that rule and range expressions may reference; calcStockUpStatus adds any absent one
     * as a null column before the rules run.
     */
    private static List<String> matchField;
    /**
     * Columns taken from the record side of the join. Cabin configuration gets a _c suffix so it
     * can be merged with the input's _a copy, and the audit columns get a list suffix to stay
     * apart from same-named input columns.
     */
    private static List<String> rightJoinField;

    static {
        selectFields = new ArrayList<>(16);
        selectFields.add("backupbom");
        selectFields.add("backuphis");
        selectFields.add("backupcustmor");
        selectFields.add("polarisstatus");
        selectFields.add("polarisstatus.name");
        selectFields.add("polarisstatus.number");
        selectFields.add("stockupmode");
        selectFields.add("cabinconfig");
        selectFields.add("cabinconfig.name");
        selectFields.add("cabinconfig.number");
        selectFields.add("queryindex");
        selectFields.add("planid");
        selectFields.add("projectid");
        selectFields.add("creator");
        selectFields.add("modifier");
        selectFields.add("createtime");
        selectFields.add("modifytime");
        rightJoinField = new ArrayList<>(16);
        rightJoinField.add("backupbom");
        rightJoinField.add("backuphis");
        rightJoinField.add("backupcustmor");
        rightJoinField.add("polarisstatus");
        rightJoinField.add("stockupmode");
        rightJoinField.add("polarisstatus.name");
        rightJoinField.add("polarisstatus.number");
        rightJoinField.add("cabinconfig as cabinconfig_c");
        rightJoinField.add("cabinconfig.name as cabinconfig.name_c");
        rightJoinField.add("cabinconfig.number as cabinconfig.number_c");
        rightJoinField.add("creator as creatorlist");
        rightJoinField.add("modifier as modifierlist");
        rightJoinField.add("createtime as createtimelist");
        rightJoinField.add("modifytime as modifytimelist");

        backUpFields = new ArrayList<>(16);
        backUpFields.add("backupbom");
        backUpFields.add("backuphis");
        backUpFields.add("backupcustmor");
        matchField = new ArrayList<>(16);
        matchField.add("cabinconfig");
        matchField.add("schdstatus");
        matchField.add("customer");
        matchField.add("checktype");
        matchField.add("mrtype");
    }

    /**
     * 增加入库字段
     * @param dataSet dataSet
     * @param schemeId 方案id
     * @return DataSet
     */
    public static DataSet addToDBField(DataSet dataSet, Long schemeId) {
        // The user id and scheme id become literal expressions, so every row gets the same
        // creator, modifier and scheme, and status is the constant string A.
        Long userId = RequestContext.get().getCurrUserId();
        dataSet = dataSet.addField(String.valueOf(userId), "creator");
        dataSet = dataSet.addField(String.valueOf(userId), "modifier");
        dataSet = dataSet.addField("now()", "createtime");
        dataSet = dataSet.addField("now()", "modifytime");
        dataSet = dataSet.addField(String.valueOf(schemeId), "stockupscheme");
        dataSet = dataSet.addField("'A'", "status");
        // id starts as null and is filled by the map function, which is given the row meta that
        // already holds the id column.
        dataSet = dataSet.addNullField("id");
        return dataSet.map(new AddIdMapFunctionByAlgo(dataSet.getRowMeta(), "id"));
    }

    /**
     * 合并已保存的锁定记录
     * @param dataSet dataSet
     * @return result
     */
    public static DataSet joinRecord(DataSet dataSet) {
        // The input's cabinconfig, name and number move to _a names, or are added as null when
        // absent, so they can later be merged with the record's _c columns into fresh cabinconfig
        // columns.
        RowMeta meta = dataSet.getRowMeta();
        Field cabinconfig = meta.getField("cabinconfig",false);
        if (cabinconfig == null) {
            dataSet = dataSet.addNullField("cabinconfig_a");
        }else {
            dataSet = dataSet.addField("cabinconfig", "cabinconfig_a");
            dataSet = dataSet.removeFields("cabinconfig");
        }
        Field cabinconfigname = meta.getField("cabinconfig.name",false);
        if (cabinconfigname == null) {
            dataSet = dataSet.addNullField("cabinconfig.name_a");
        }else {
            dataSet = dataSet.addField("cabinconfig.name", "cabinconfig.name_a");
            dataSet = dataSet.removeFields("cabinconfig.name");
        }
        Field cabinconfignnumber = meta.getField("cabinconfig.number",false);
        if (cabinconfignnumber == null) {
            dataSet = dataSet.addNullField("cabinconfig.number_a");
        } else {
            dataSet = dataSet.addField("cabinconfig.number", "cabinconfig.number_a");
            dataSet = dataSet.removeFields("cabinconfig.number");
        }

        meta = dataSet.getRowMeta();
        Field[] fields = meta.getFields();

        // The left side keeps each input column whose name is not in rightJoinField, so the three
        // backup columns, polarisstatus and stockupmode come only from the saved record and are
        // null when no record matches.
        Set<String> r = new HashSet<>(rightJoinField);
        Set<String> l = new ArrayList<>(Arrays.asList(fields)).stream()
                .map(Field::getName)
                .filter(o -> !r.contains(o))
                .collect(Collectors.toSet());

        // The filter 1 = 1 matches all rows, so every saved record is read and the join alone
        // decides which ones apply.
        DataSet record = QueryServiceHelper.queryDataSet(StockUpStatusHelper.class.getName(), "mds_stockuprecord",
                String.join(",", selectFields),  new QFilter[]{new QFilter("1","=",1)}, null);

        record = record.groupBy(selectFields.toArray(new String[0])).finish();
        // Rows match on both planid and projectid; input rows without a saved record stay, with
        // null right-side columns.
        DataSet joinDataSet = dataSet.leftJoin(record).on("planid", "planid").on("projectid", "projectid")
                .select(l.toArray(new String[]{}), r.toArray(new String[]{})).finish();
        // The record value wins unless it is null or 0; for example, input cabinconfig 100 and
        // saved cabinconfig_c 0 give 100. Name and number fall back to the input only on null.
        joinDataSet = joinDataSet.addField("case when cabinconfig_c is null or  cabinconfig_c = 0  then cabinconfig_a else cabinconfig_c end as cabinconfig", "cabinconfig");
        joinDataSet = joinDataSet.addField("case when cabinconfig.name_c is null then cabinconfig.name_a else cabinconfig.name_c end as cabinconfig.name", "cabinconfig.name");
        joinDataSet = joinDataSet.addField("case when cabinconfig.number_c is null then cabinconfig.number_a else cabinconfig.number_c end as cabinconfig.number", "cabinconfig.number");
        return joinDataSet;
    }

    /**
     * 计算锁定
     * @param dataSet 算法数据
     * @return DataSet
     */
    public static DataSet calcStockUpStatus(DataSet dataSet) {
        // The key identifies a row for the update map and the final map function; planid 10 and
        // projectid 20 give 10#20.
        DataSet resultDataSet = dataSet.addField("concat(planid,'#',projectid)","id");
        //锁定缓存模型合并到 默认值
        resultDataSet = joinRecord(resultDataSet);
        //获取需要的模型字段
        RowMeta meta = resultDataSet.getRowMeta();
        // meta is refreshed after each added column, so later existence checks see the columns
        // added so far.
        for (String field : matchField) {
            if(!MdsAlgoUtils.existField(meta, field)){
                resultDataSet = resultDataSet.addNullField(field);
                meta = resultDataSet.getRowMeta();
            }
        }

        // Rules run from highest level to lowest, and each match overwrites the id's entry in
        // updateMap. When several rules match a row, the status of the last one run is kept.
        for (String backUpField : backUpFields) {
            //临时保存更新数据
            Map<String, Long> updateMap = new HashMap<>();
            // 分类处理
            // step1. 获取预处理数据"0"
            DataSet calcDataSet = resultDataSet.copy().filter(String.format("%s = 0 or %s is null", backUpField, backUpField));
            // step2. 获取锁定规则模型
            List<StockUpRuleEntry> ruleEntries = StockUpRuleHelper.getRuleData(backUpField);
            // step3. 获取锁定范围模型
            List<StockUpRangeEntry> rangeEntries = StockUpRangeHelper.getRangeData(backUpField);
            // step3.1 规则排序(按优先级)
            ruleEntries.sort((o1, o2) -> o2.getLevel() - o1.getLevel());
            // step3.2 调用计算规则方法
            for (StockUpRuleEntry ruleEntry : ruleEntries) {
                //目标锁定状态
                Long stockStatus = ruleEntry.getStockStatus();
                //规则 范围
                List<String[]> matchList = ruleEntry.getMatch();
                // A rule with match conditions is tested against every range. A rule without them
                // applies to all candidate rows that its filter condition keeps.
                if (matchList != null) {
                    // Each range is tried on its own; a row matched by any range gets the rule's
                    // status, so ranges combine like an or.
                    for (StockUpRangeEntry rangeEntry : rangeEntries) {
                        // 构建计算表达式
                        String whereExpr = buildWhereExpr(rangeEntry, ruleEntry);
                        // Filtering works on a copy, leaving calcDataSet itself for the following
                        // ranges and rules.
                        DataSet whereDataSet = calcDataSet.copy();
                        //range + rule
                        if (StringUtils.isNotEmpty(whereExpr)) {
                            whereDataSet = whereDataSet.where(whereExpr);
                        }

                        // 满足规则，执行更新
                        for (Row row : whereDataSet) {
                            // 更新占用表锁定状态
                            updateMap.put(row.getString("id"), stockStatus);
                        }
                    }
                }else {
                    // 构建计算表达式
                    String whereExpr = buildWhereExpr(null, ruleEntry);
                    // Without a match list buildWhereExpr returns only the filter condition. With
                    // none it is empty, so every candidate row matches.
                    DataSet whereDataSet = calcDataSet.copy();
                    if (StringUtils.isNotEmpty(whereExpr)) {
                        whereDataSet = whereDataSet.where(whereExpr);
                    }
                    // 满足规则，执行更新
                    for (Row row : whereDataSet) {
                        // 更新占用表锁定状态
                        updateMap.put(row.getString("id"), stockStatus);
                    }
                }
            }
            // 存在更新作用更新结果
            //更新结果
            resultDataSet = resultDataSet.map(new UpdateMapFunctionByAlgo(resultDataSet.getRowMeta(), "id", backUpField, updateMap));
            // The map, which may be empty, holds only ids whose rows matched a rule in this pass.
            StockUpRecorder.updateAdjustRecord(backUpField, updateMap);
        }
        // projectid is also exposed under the name project.
        resultDataSet = resultDataSet.addField("projectid","project");
        return resultDataSet;
    }

    /**
     * 构建查询表达式
     * @param rangeEntry 范围
     * @param ruleEntry 规则
     * @return String
     */
    private static String buildWhereExpr(StockUpRangeEntry rangeEntry, StockUpRuleEntry ruleEntry) {
        // Empty when the rule has no filter condition and no match list or a blank range
        // expression. Callers then skip the where filter.
        List<String> whereExprList = new LinkedList<>();
        List<String[]> matchList = ruleEntry.getMatch();
        if (matchList != null) {
            // rangeEntry is not null on this path, because calcStockUpStatus passes null only for
            // rules without a match list.
            String rangeExpr = StockUpRangeHelper.buildRangeWhereExpr(rangeEntry, matchList);
            if (StringUtils.isNotBlank(rangeExpr)) {
                whereExprList.add(rangeExpr);
            }
        }
        // The rule line's own filter condition narrows the rows further.
        if (ruleEntry.getFilterCondition() != null) {
            // The parentheses keep an or inside the condition from joining with the range
            // expression; range X and condition Y give X and (Y).
            whereExprList.add("(" + ruleEntry.getFilterCondition() + ")");
        }

        return String.join(" and ", whereExprList);
    }
}
