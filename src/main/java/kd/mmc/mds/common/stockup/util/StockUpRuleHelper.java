/*
 * Reads stock status rules from mds_stockstatusrule and converts their entry rows into
 * StockUpRuleEntry objects. getRuleData loads only headers with status C and enable 1, and picks
 * one targetstatus code by rule type. Each entry row keeps its seq as level, the stock status id,
 * parsed match elements, and a QFilter built from the stored condition against mds_stockupstatus.
 * It also keeps the allow-adjust flag and the adjust-range ids. Match elements have the {field,
 * range field} shape that StockUpRangeHelper.buildRangeWhereExpr expects.
 */
package kd.mmc.mds.common.stockup.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;
import kd.mmc.mds.common.stockup.model.StockUpRuleEntry;

/**
 * 备货状态规则，规则定义界面的获取数据
 */
public class StockUpRuleHelper {
    /**
     * Entity holding the rule headers and their entry rows.
     */
    private static final String MDS_STOCKSTATUSRULE = "mds_stockstatusrule";
    /**
     * Entity whose fields the stored filter condition is parsed against.
     */
    private static final String MDS_STOCKUPSTATUS = "mds_stockupstatus";

    /**
     * Each type matches exactly one targetstatus code (0, 1 or 2), unlike the range helper. A null
     * or unknown type returns an empty list.
     */
    public static List<StockUpRuleEntry> getRuleData(String ruleType) {
        List<StockUpRuleEntry> entries = null;
        QFilter commonFilter = new QFilter("status", "=", "C");
        commonFilter.and("enable", "=", "1");
        if ("backupbom".equalsIgnoreCase(ruleType)) {//bom备货
            QFilter targetStatusQFilter = new QFilter("targetstatus", "=", "0");
            DynamicObject[] rule = BusinessDataServiceHelper.load(
                    MDS_STOCKSTATUSRULE,
                    "targetstatus,entryentity.seq,entryentity.stockstatus,entryentity.matchelement,entryentity.filterconditionval,entryentity.allowadjust,entryentity.adjustrange",
                    new QFilter[]{commonFilter, targetStatusQFilter},
                    "");
            entries = buildStockUpRuleEntry(rule);
        } else if ("backuphis".equalsIgnoreCase(ruleType)) {//历史基准备货
            QFilter targetStatusQFilter = new QFilter("targetstatus", "=", "1");
            DynamicObject[] rule = BusinessDataServiceHelper.load(
                    MDS_STOCKSTATUSRULE,
                    "targetstatus,entryentity.seq,entryentity.stockstatus,entryentity.matchelement,entryentity.filterconditionval,entryentity.allowadjust,entryentity.adjustrange",
                    new QFilter[]{commonFilter, targetStatusQFilter},
                    "");
            entries = buildStockUpRuleEntry(rule);
        } else if ("backupcustmor".equalsIgnoreCase(ruleType)) {//客户基准备货
            QFilter targetStatusQFilter = new QFilter("targetstatus", "=", "2");
            DynamicObject[] rule = BusinessDataServiceHelper.load(
                    MDS_STOCKSTATUSRULE,
                    "targetstatus,entryentity.seq,entryentity.stockstatus,entryentity.matchelement,entryentity.filterconditionval,entryentity.allowadjust,entryentity.adjustrange",
                    new QFilter[]{commonFilter, targetStatusQFilter},
                    "");
            entries = buildStockUpRuleEntry(rule);
        }
        if (entries == null) {
            entries = new LinkedList<>();
        }
        return entries;
    }

    /**
     * 构建备货规则数据
     *
     * @param range
     * @return
     */
    private static List<StockUpRuleEntry> buildStockUpRuleEntry(DynamicObject[] range) {
        // 16 is only the starting capacity; the list grows as needed.
        List<StockUpRuleEntry> list = new ArrayList<>(16);

        if (range == null || range.length <= 0) {
            return list;
        }
        for (DynamicObject item : range) {
            DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.size() <= 0) {
                continue;
            }
            for (DynamicObject dynamicObject : entryentity) {
                // Every entry row becomes a rule, because there is no per-row enabled flag like
                // isuse in the range helper.
                StockUpRuleEntry entry = new StockUpRuleEntry();
                // 层级
                Integer seq = dynamicObject.getInt("seq");
                entry.setLevel(seq);
                // 备货状态
                entry.setStockStatus(dynamicObject.getLong("stockstatus.id"));
                // 匹配元素
                String matchElementVal = dynamicObject.getString("matchelement");
                // An empty matchelement value leaves match null rather than an empty list.
                entry.setMatch(getMatchData(matchElementVal));
                // 过滤条件
                String filterConditionVal = dynamicObject.getString("filterconditionval");
                // With no stored condition, filterCondition stays unset.
                if (StringUtils.isNotEmpty(filterConditionVal)) {
                    FilterBuilder filterBuilder = ProbabilityUtil.getFilterBuilder(filterConditionVal, MDS_STOCKUPSTATUS);
                    entry.setFilterCondition(filterBuilder.getQFilter());
                }


                // 允许手工调整
                Boolean allowAdjust = dynamicObject.getBoolean("allowadjust");
                entry.setAllowAdjust(allowAdjust);
                // 调整范围
                DynamicObjectCollection adjustRange = dynamicObject.getDynamicObjectCollection("adjustrange");
                // The setter is skipped for a null or empty collection, leaving the entry's
                // default.
                if (adjustRange != null && !adjustRange.isEmpty()) {
                    entry.setAdjustRange(adjustRange.stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toList()));
                }
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * 构造匹配元素数据
     *
     * @param matchElementVal
     * @return
     */
    private static List<String[]> getMatchData(String matchElementVal) {
        // Callers get null, not an empty list, for an empty value.
        if (StringUtils.isEmpty(matchElementVal)) {
            return null;
        }
        List<String[]> data = new ArrayList<>(16);
        // The value is a comma-separated list of codes. Example: "0,3" gives {customer, customer}
        // and {cabinconfig, cabinconfig}. Unknown codes, or codes with spaces around them, are
        // ignored, and repeated codes produce repeated pairs.
        String[] values = matchElementVal.split(",");
        for (String val : values) {
            // 匹配元素（客户、机型、校验类型、柜型配置、排产状态）
            if ("0".equals(val)) {// 客户
                data.add(new String[]{"customer", "customer"});
            } else if ("1".equals(val)) {//机型
                data.add(new String[]{"mrtype", "mrtype"});
            } else if ("2".equals(val)) {//校验类型
                data.add(new String[]{"checktype", "checktype"});
            } else if ("3".equals(val)) {//柜型配置
                data.add(new String[]{"cabinconfig", "cabinconfig"});
            } else if ("4".equals(val)) {//排产状态
                data.add(new String[]{"schdstatus", "schdstatus"});
            }
        }
        return data;
    }
}
