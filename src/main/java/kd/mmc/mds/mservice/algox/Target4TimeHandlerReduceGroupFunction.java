/*
 * Folds the per-customer rows of one material group into a single row. The three grouping columns
 * come from the first row, and every statistic is accumulated in one pass, then written at a fixed
 * index of the result. The constructor's field order defines those indexes. The static helpers and
 * the Dates accumulator read a column only when the input meta has it, and
 * Target4EqHandlerReduceGroupFunction shares them.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;

/**
 * 按时间统计目标件：按物料类别、物料、单位汇总目标件明细（每行一个客户、机型、检修级别）。
 * <p>
 * qty, ordercountall, averageqty and averagedayqty are summed; daystandadev is the square root of
 * the summed variances (the users' demands are taken as independent); usemonthcount is the largest
 * of the rows; qcode is the quarter with the largest summed quarter quantity. shelflife, isgeneral
 * and islongcyclemater hold when any row holds them. actualintime is the earliest, actualleavetime
 * the latest; reqtime is the earliest requirement, and a requirement already past (or missing) is
 * due now. atachapterno gathers the distinct ids of the rows.
 */
public class Target4TimeHandlerReduceGroupFunction extends ReduceGroupFunction {
    private static final int SCALE = 6;
    private RowMeta inMeta;
    private RowMeta resultRowMeta;
    /**
     * The moment Dates.reqTime substitutes for a missing or past requirement.
     */
    private Date now;

    public Target4TimeHandlerReduceGroupFunction(RowMeta rowMeta, Date now) {
        this.inMeta = rowMeta;
        this.now = now;
        List<Field> fields = new ArrayList<>();
        for (String key : new String[]{"materialtype", "material", "unit"}) {
            fields.add(new Field(key, rowMeta.getField(key, true).getDataType()));
        }
        fields.add(new Field("qty", DataType.BigDecimalType));
        fields.add(new Field("ordercountall", DataType.IntegerType));
        fields.add(new Field("usemonthcount", DataType.IntegerType));
        fields.add(new Field("averageqty", DataType.BigDecimalType));
        fields.add(new Field("averagedayqty", DataType.BigDecimalType));
        fields.add(new Field("daystandadev", DataType.BigDecimalType));
        fields.add(new Field("shelflife", DataType.BooleanType));
        fields.add(new Field("qcode", DataType.StringType));
        fields.add(new Field("isgeneral", DataType.BooleanType));
        fields.add(new Field("islongcyclemater", DataType.BooleanType));
        fields.add(new Field("actualintime", DataType.DateType));
        fields.add(new Field("actualleavetime", DataType.DateType));
        fields.add(new Field("reqtime", DataType.DateType));
        fields.add(new Field("atachapterno", DataType.StringType));
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal averageQty = BigDecimal.ZERO;
        BigDecimal averageDayQty = BigDecimal.ZERO;
        // Deviations are squared and summed here, and the square root is taken once at the end.
        // Deviations of 3 and 4 give sqrt(9 + 16) = 5, not 7.
        double dayVariance = 0;
        int orderCount = 0;
        int useMonthCount = 0;
        BigDecimal[] quarters = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        Dates dates = new Dates();
        Set<String> atas = new LinkedHashSet<>();
        boolean shelfLife = false;
        boolean general = false;
        boolean longCycle = false;
        boolean first = true;
        for (RowX row : rows) {
            if (first) {
                values[0] = row.get("materialtype");
                values[1] = row.get("material");
                values[2] = row.get("unit");
                first = false;
            }
            qty = qty.add(decimal(inMeta, row, "qty"));
            averageQty = averageQty.add(decimal(inMeta, row, "averageqty"));
            averageDayQty = averageDayQty.add(decimal(inMeta, row, "averagedayqty"));
            double dev = decimal(inMeta, row, "daystandadev").doubleValue();
            dayVariance += dev * dev;
            orderCount += decimal(inMeta, row, "ordercountall").intValue();
            // The largest value across rows, not a sum: rows with 3 and 5 months give 5.
            useMonthCount = Math.max(useMonthCount, decimal(inMeta, row, "usemonthcount").intValue());
            // Each of quarter1 to quarter4 is summed into its own slot; a missing quarter column
            // adds zero.
            for (int i = 0; i < 4; i++) {
                quarters[i] = quarters[i].add(decimal(inMeta, row, "quarter" + (i + 1)));
            }
            shelfLife = shelfLife || flag(inMeta, row, "shelflife");
            general = general || flag(inMeta, row, "isgeneral");
            longCycle = longCycle || flag(inMeta, row, "islongcyclemater");
            dates.add(inMeta, row);
            addIds(atas, inMeta, row);
        }
        // An empty group emits no row.
        if (first) {
            return;
        }
        // Only a strictly larger sum moves the peak, so ties keep the earlier quarter. Sums of 5,
        // 8, 8 and 2 give quarter 2.
        int peak = 0;
        for (int i = 1; i < 4; i++) {
            if (quarters[i].compareTo(quarters[peak]) > 0) {
                peak = i;
            }
        }
        // Indexes 3 to 16 must follow the constructor's field order: qty at 3 through atachapterno
        // at 16.
        values[3] = qty;
        values[4] = orderCount;
        values[5] = useMonthCount;
        values[6] = averageQty;
        values[7] = averageDayQty;
        // The square root is computed in double and then rounded HALF_UP to 6 places. A summed
        // variance of 2 gives 1.414214.
        values[8] = BigDecimal.valueOf(Math.sqrt(dayVariance)).setScale(SCALE, RoundingMode.HALF_UP);
        values[9] = shelfLife;
        // When no quarter sum is above zero, qcode is a single space rather than a quarter number.
        values[10] = quarters[peak].signum() > 0 ? String.valueOf(peak + 1) : " ";
        values[11] = general;
        values[12] = longCycle;
        values[13] = dates.in;
        values[14] = dates.leave;
        values[15] = dates.reqTime(now);
        values[16] = String.join(",", atas);
        collector.collect(new RowX(resultRowMeta, values));
    }

    /** The earliest arrival and requirement and the latest leave of a group's rows. */
    static class Dates {
        /**
         * Each field stays null until a row supplies a value.
         */
        Date in;
        Date leave;
        Date req;

        /**
         * Arrival and requirement keep the earliest non-null value seen; leave keeps the latest.
         */
        void add(RowMeta meta, RowX row) {
            in = earlier(in, date(meta, row, "actualintime"));
            req = earlier(req, date(meta, row, "reqtime"));
            Date rowLeave = date(meta, row, "actualleavetime");
            // A leave still null takes the row's value even when that is null. A set leave is
            // replaced only by a later non-null date.
            if (leave == null || rowLeave != null && rowLeave.after(leave)) {
                leave = rowLeave;
            }
        }

        /**
         * A requirement that is missing or before now becomes now. A requirement next week is
         * kept; one yesterday is moved to now.
         */
        Date reqTime(Date now) {
            return req == null || req.before(now) ? now : req;
        }

        /**
         * If either side is null, the other is returned. On equal dates a is kept.
         */
        private static Date earlier(Date a, Date b) {
            return a == null || b != null && b.before(a) ? b : a;
        }
    }

    /**
     * A column missing from the meta adds zero; otherwise the value goes through
     * MaterialTransformMapFunction.toDecimal.
     */
    static BigDecimal decimal(RowMeta meta, RowX row, String name) {
        return meta.getField(name, false) == null ? BigDecimal.ZERO : MaterialTransformMapFunction.toDecimal(row.get(name));
    }

    /**
     * A column missing from the meta counts as false.
     */
    static boolean flag(RowMeta meta, RowX row, String name) {
        return meta.getField(name, false) != null && isTrue(row.get(name));
    }

    /** A boolean column's value, read as true when it is true, "1" or "true". */
    static boolean isTrue(Object value) {
        // A null value becomes the text "null", so it reads as false. "TRUE" is true, and "0" is
        // false.
        return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    /**
     * A column missing from the meta gives null, which Dates.earlier and the leave check skip.
     */
    static Date date(RowMeta meta, RowX row, String name) {
        return meta.getField(name, false) == null ? null : row.getDate(name);
    }

    /** The ids of the row's comma separated atachapterno, blanks and zeros left out. */
    static void addIds(Set<String> ids, RowMeta meta, RowX row) {
        // Rows without the column, or with a null value, add nothing.
        if (meta.getField("atachapterno", false) == null || row.get("atachapterno") == null) {
            return;
        }
        // For example, "12, 0,,13,12" adds 12 and 13 only. The set also drops ids repeated across
        // rows and keeps the first-seen order.
        for (String id : String.valueOf(row.get("atachapterno")).split(",")) {
            if (!id.trim().isEmpty() && !"0".equals(id.trim())) {
                ids.add(id.trim());
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
