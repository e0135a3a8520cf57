/*
 * Builds one entry row per group from a header id given by the caller, a freshly generated entry
 * id, the unique-key values of the first row, and one decimal column per distinct date column key.
 * dateMap maps a date's epoch millis to its column key. The constructor orders the columns by
 * those millis, and reduce uses the same map to route each row's fdatenode to its column and add
 * ffcqty.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.bos.id.ID;

/**
 * 按唯一键汇聚：每个唯一键一行计划分录，日期数量放入日期对应的分布列
 *
 */
public class PlanDataConvergeReduceGroupFunction extends ReduceGroupFunction {
    private RowMeta resultRowMeta;
    /**
     * Keys must equal fdatenode.getTime() exactly, so the same day at another time of day finds no
     * column.
     */
    private Map<Long, String> dateMap;
    private String[] uniqueKeys;
    private long plandataId;
    /** 分布列字段 → 结果行中的位置 */
    private Map<String, Integer> columnIndex = new LinkedHashMap<>(16);

    /**
     * The result row is fid, fentryid, the unique keys, then one "f"+fieldkey column per date
     * column in date order; these are the column names of t_mds_fcdatatsentry.
     */
    public PlanDataConvergeReduceGroupFunction(RowMeta rowMeta, Map<Long, String> dateMap, String[] uniqueKeys, long plandataId) {
        this.dateMap = dateMap;
        this.uniqueKeys = uniqueKeys;
        this.plandataId = plandataId;
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("fid", DataType.LongType));
        fields.add(new Field("fentryid", DataType.LongType));
        for (String key : uniqueKeys) {
            Field field = rowMeta.getField(key, true);
            fields.add(new Field(key, field.getDataType()));
        }
        // Sorting by millis puts the columns in date order; dates that share a fieldkey share one
        // column, placed at the earliest of them.
        for (String fieldkey : new TreeMap<>(dateMap).values()) {
            String column = "f" + fieldkey;
            if (!columnIndex.containsKey(column)) {
                columnIndex.put(column, fields.size());
                fields.add(new Field(column, DataType.BigDecimalType));
            }
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Each date's quantity is added to its column; a date with no column in dateMap is left out.
     * Columns without a quantity hold zero.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Object[] values = null;
        for (RowX row : rows) {
            // The array is created on the first row, so an empty group emits nothing.
            if (values == null) {
                values = new Object[resultRowMeta.getFieldCount()];
                values[0] = plandataId;
                // Each group gets its own new entry id.
                values[1] = ID.genLongId();
                for (int i = 0; i < uniqueKeys.length; i++) {
                    values[i + 2] = row.get(uniqueKeys[i]);
                }
                for (Integer index : columnIndex.values()) {
                    values[index] = BigDecimal.ZERO;
                }
            }
            Date date = row.getDate("fdatenode");
            String fieldkey = date == null ? null : dateMap.get(date.getTime());
            BigDecimal qty = row.getBigDecimal("ffcqty");
            // A skipped row adds nothing, but the group still emits a row, with zeros if every row
            // was skipped.
            if (fieldkey == null || qty == null) {
                continue;
            }
            // With dateMap {t1 → "m1"}, rows at t1 with qty 2 and 3 give fm1 = 5.
            int index = columnIndex.get("f" + fieldkey);
            values[index] = ((BigDecimal) values[index]).add(qty);
        }
        if (values != null) {
            collector.collect(new RowX(resultRowMeta, values));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
