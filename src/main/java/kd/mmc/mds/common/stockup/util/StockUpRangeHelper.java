/*
 * Loads stock-up range definitions and turns them into query conditions. getRangeData loads
 * mds_stockrangedef headers with status C and enable 1, restricted to the provisionmode codes for
 * the requested range type. buildStockUpRangeEntry then flattens every in-use entry row into a
 * StockUpRangeEntry that holds id lists for customer, mrtype, checktype, cabinconfig and
 * schdstatus. buildRangeWhereExpr takes one such entry and a list of field pairs, and joins one
 * "in" clause per pair with a non-empty id list.
 */
package kd.mmc.mds.common.stockup.util;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.stockup.model.StockUpRangeEntry;

/**
 * 备货范围数据
 */
public class StockUpRangeHelper {

    /**
     * Each recognised type adds a provisionmode "in" filter that also contains code 3, so headers
     * with mode 3 are returned for all three types. Types are compared case-insensitively. A null
     * or unknown type matches no branch and returns an empty list, never null.
     */
    public static List<StockUpRangeEntry> getRangeData(String rangeType) {
        List<StockUpRangeEntry> entries = null;
        QFilter commonFilter = new QFilter("status", "=", "C");
        commonFilter.and("enable", "=", "1");
        if ("backupbom".equalsIgnoreCase(rangeType)) {//bom备货
            QFilter typeQFilter = new QFilter("provisionmode", "in", new String[]{"0", "3"});
            DynamicObject[] range = BusinessDataServiceHelper.load("mds_stockrangedef",
                    "entryentity.isuse,entryentity.customer,entryentity.mrtype,entryentity.checktype,entryentity.cabinconfig,entryentity.schdstatus"
                    , new QFilter[]{commonFilter, typeQFilter}, "");
            entries = buildStockUpRangeEntry(range);
        } else if ("backuphis".equalsIgnoreCase(rangeType)) {//历史基准备货
            QFilter typeQFilter = new QFilter("provisionmode", "in", new String[]{"1", "3"});
            DynamicObject[] range = BusinessDataServiceHelper.load("mds_stockrangedef",
                    "entryentity.isuse,entryentity.customer,entryentity.mrtype,entryentity.checktype,entryentity.cabinconfig,entryentity.schdstatus"
                    , new QFilter[]{commonFilter, typeQFilter}, "");
            entries = buildStockUpRangeEntry(range);
        } else if ("backupcustmor".equalsIgnoreCase(rangeType)) {//客户基准备货
            QFilter typeQFilter = new QFilter("provisionmode", "in", new String[]{"2", "3"});
            DynamicObject[] range = BusinessDataServiceHelper.load("mds_stockrangedef",
                    "entryentity.isuse,entryentity.customer,entryentity.mrtype,entryentity.checktype,entryentity.cabinconfig,entryentity.schdstatus"
                    , new QFilter[]{commonFilter, typeQFilter}, "");
            entries = buildStockUpRangeEntry(range);
        }
        // Only reached with null when rangeType matched none of the branches, because
        // buildStockUpRangeEntry itself never returns null.
        if (entries == null) {
            entries = new LinkedList<>();
        }
        return entries;
    }

    /**
     * 构造备货范围数据
     *
     * @param range
     * @return
     */
    private static List<StockUpRangeEntry> buildStockUpRangeEntry(DynamicObject[] range) {
        List<StockUpRangeEntry> list = new LinkedList<>();
        // A load that finds no headers gives an empty list.
        if (range == null || range.length <= 0) {
            return list;
        }
        for (DynamicObject item : range) {
            DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
            // Header rows without entry rows add nothing.
            if (entryentity == null || entryentity.size() <= 0) {
                continue;
            }
            for (DynamicObject dynamicObject : entryentity) {
                // Only rows with isuse true are used, and each one becomes its own
                // StockUpRangeEntry, so one header can yield several entries.
                if (!dynamicObject.getBoolean("isuse")) {
                    continue;
                }
                StockUpRangeEntry entry = new StockUpRangeEntry();
                // Customer is a multi-select base data field; each element's fbasedataid.id is
                // collected in collection order.
                entry.setCustomIds(dynamicObject.getDynamicObjectCollection("customer")
                        .stream()
                        .map(o -> o.getLong("fbasedataid.id"))
                        .collect(Collectors.toList()));
                // mrtype is single-valued. An id of 0 means it is unset, so the list stays empty
                // and buildExpr later adds no mrtype condition.
                List<Long> mrtypeIds = new LinkedList<>();
                long mrtype = dynamicObject.getLong("mrtype.id");
                if (mrtype != 0) {
                    mrtypeIds.add(mrtype);
                }
                entry.setMrTypeIds(mrtypeIds);
                entry.setCheckTypeIds(dynamicObject.getDynamicObjectCollection("checktype")
                        .stream()
                        .map(o -> o.getLong("fbasedataid.id"))
                        .collect(Collectors.toList()));
                entry.setCabinConfigIds(dynamicObject.getDynamicObjectCollection("cabinconfig")
                        .stream()
                        .map(o -> o.getLong("fbasedataid.id"))
                        .collect(Collectors.toList()));
                entry.setSchdStatusIds(dynamicObject.getDynamicObjectCollection("schdstatus")
                        .stream()
                        .map(o -> o.getLong("fbasedataid.id"))
                        .collect(Collectors.toList()));
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * 构造备货范围搜索条件
     *
     * @param stockUpRangeEntry
     * @param matchList
     * @return
     */
    public static String buildRangeWhereExpr(StockUpRangeEntry stockUpRangeEntry, List<String[]> matchList) {
        // Each match is a pair of {query field, range field}; pairs whose entry list is empty or
        // unknown are dropped. Example: pairs {customer, customer} with ids [11, 12] and {mrtype,
        // mrtype} with no ids give " customer in (11,12) ". If no pair applies, the result is an
        // empty string.
        List<String> exprList = new LinkedList<>();
        for (String[] match : matchList) {
            String expr = buildExpr(match, stockUpRangeEntry);
            if (StringUtils.isNotEmpty(expr)) {
                exprList.add(expr);
            }
        }
        // Every piece already has a leading and trailing space, so joining with " and " keeps the
        // clauses separated.
        return String.join(" and ", exprList);
    }

    /**
     * 构造备货范围数据的搜索子条件
     *
     * @param match
     * @return
     */
    private static String buildExpr(String[] match, StockUpRangeEntry stockUpRangeEntry) {
        // match[0] is written into the expression and match[1] picks which id list to use, so each
        // array needs at least two elements.
        String field = match[0];
        String rangField = match[1];
        List<Long> ids = null;
        // Checks are case-insensitive, and at most one name can match. An unrecognised range field
        // leaves ids null.
        if ("customer".equalsIgnoreCase(rangField)) {
            ids = stockUpRangeEntry.getCustomIds();
        }
        if ("mrtype".equalsIgnoreCase(rangField)) {
            ids = stockUpRangeEntry.getMrTypeIds();
        }
        if ("checktype".equalsIgnoreCase(rangField)) {
            ids = stockUpRangeEntry.getCheckTypeIds();
        }
        if ("cabinconfig".equalsIgnoreCase(rangField)) {
            ids = stockUpRangeEntry.getCabinConfigIds();
        }
        if ("schdstatus".equalsIgnoreCase(rangField)) {
            ids = stockUpRangeEntry.getSchdStatusIds();
        }
        if (ids != null && ids.size() > 0) {
            // Ids are longs written directly into the text, e.g. field "schdstatus" with [5, 7]
            // gives " schdstatus in (5,7) ".
            return String.format(" %s in (%s) ", field, ids.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        // null signals "no condition" and is filtered out by the isNotEmpty check in
        // buildRangeWhereExpr.
        return null;
    }
}
