/*
 * Collapses each group of usage rows into one summary row. The key columns and contract fields
 * come from the first row, and a single pass accumulates quantity per month key, per day key, per
 * calendar month and per plan, plus the before-transform texts and ATA ids. After the pass the
 * sparse month and day maps become statistics over the whole span from first to last used month,
 * quarters are summed from the twelve calendar months, and the peak quarter is picked. monthKey,
 * dayKey and spanDays share one noon-of-day calendar convention, and divide and standardDeviation
 * return zero when the span is empty.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;

/**
 * 历史使用结果：按客户、机型、检修级别、物料类别、物料、单位汇总使用明细。
 * <p>
 * qty is the total; the monthly series runs from the month of the first use to the month of the
 * last use (months without use count as 0): usemonthcount is the number of months with use,
 * averageqty the mean of the series, monthstandadev its standard deviation, averageyearqty twelve
 * times averageqty. The daily series covers the days of those months: averagedayqty and
 * daystandadev. mqty1..12 and ordercount1..12 are the quantity and the number of distinct plans
 * (planno) per calendar month, quarter1..4 the quantity per calendar quarter and qcode the quarter
 * with the largest quantity; ordercountall counts distinct plans. The before-transform names,
 * ATA chapters (distinct ids, comma separated) and contract data are gathered from the rows.
 */
public class HisUseResultReduceGroupFunction extends ReduceGroupFunction {
    /**
     * The order here fixes the first six result columns, which reduce fills by position 0..5.
     */
    static final String[] KEYS = {"customer", "actype", "checktype", "materialtype", "material", "unit"};
    /**
     * Decimal places kept for the averages and deviations.
     */
    private static final int SCALE = 6;
    private RowMeta resultRowMeta;
    /**
     * The input layout is kept so that optional columns can be checked for before a row is read.
     */
    private RowMeta inMeta;

    public HisUseResultReduceGroupFunction(RowMeta rowMeta) {
        this.inMeta = rowMeta;
        // The six key columns come first, typed as in the input; nothing may be inserted before
        // them, because reduce writes them by index.
        List<Field> fields = keyFields(rowMeta);
        addDecimal(fields, "qty", "averageqty", "averagedayqty", "averageyearqty", "monthstandadev", "daystandadev");
        fields.add(new Field("usemonthcount", DataType.IntegerType));
        fields.add(new Field("ordercountall", DataType.IntegerType));
        for (int i = 1; i <= 12; i++) {
            fields.add(new Field("ordercount" + i, DataType.IntegerType));
            fields.add(new Field("mqty" + i, DataType.BigDecimalType));
        }
        for (int i = 1; i <= 4; i++) {
            fields.add(new Field("quarter" + i, DataType.BigDecimalType));
        }
        for (String name : new String[]{"qcode", "beforematerialnumber", "beforematerialname", "beforeunitname", "atachapterno",
            "conmtypename", "conmtypenumber", "conmtypeid", "supplyresp"}) {
            fields.add(new Field(name, DataType.StringType));
        }
        fields.add(new Field("materialchange", DataType.BooleanType));
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    static List<Field> keyFields(RowMeta rowMeta) {
        List<Field> fields = new ArrayList<>();
        for (String key : KEYS) {
            fields.add(new Field(key, rowMeta.getField(key, true).getDataType()));
        }
        return fields;
    }

    static void addDecimal(List<Field> fields, String... names) {
        for (String name : names) {
            fields.add(new Field(name, DataType.BigDecimalType));
        }
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        BigDecimal qty = BigDecimal.ZERO;
        TreeMap<Integer, BigDecimal> monthQty = new TreeMap<>();
        // Keyed by dayKey, so entries sort by day and same-day rows add up.
        Map<Integer, BigDecimal> dayQty = new TreeMap<>();
        // Indexed by Calendar.MONTH 0..11 and pooled across years: January 2022 and January 2023
        // both land in index 0.
        BigDecimal[] calendarMonthQty = new BigDecimal[12];
        List<Set<String>> calendarMonthPlans = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            calendarMonthQty[i] = BigDecimal.ZERO;
            calendarMonthPlans.add(new LinkedHashSet<>());
        }
        Set<String> plans = new LinkedHashSet<>();
        Set<String> before = new LinkedHashSet<>();
        Set<String> beforeName = new LinkedHashSet<>();
        Set<String> beforeUnit = new LinkedHashSet<>();
        Set<String> atas = new LinkedHashSet<>();
        boolean materialChange = false;
        boolean first = true;
        for (RowX row : rows) {
            // Rows of a group share the keys, so these are read once; the contract fields are
            // taken from the first row only.
            if (first) {
                for (int i = 0; i < KEYS.length; i++) {
                    values[i] = row.get(KEYS[i]);
                }
                for (String name : new String[]{"conmtypename", "conmtypenumber", "conmtypeid", "supplyresp"}) {
                    values[resultRowMeta.getFieldIndex(name)] = text(row, name);
                }
                first = false;
            }
            // A null qty counts as zero.
            BigDecimal rowQty = MaterialTransformMapFunction.toDecimal(row.get("qty"));
            qty = qty.add(rowQty);
            String planNo = text(row, "planno");
            // Blank plan numbers are skipped, but a kept number is stored untrimmed, so "P1" and
            // "P1 " count as two plans.
            if (planNo != null && !planNo.trim().isEmpty()) {
                plans.add(planNo);
            }
            Date useDate = row.getDate("usedate");
            // A row without usedate still adds to qty and the plan count but to no month or day,
            // so the month series can sum to less than qty while averageqty still divides the full
            // qty.
            if (useDate != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(useDate);
                int month = c.get(Calendar.MONTH);
                monthQty.merge(monthKey(c), rowQty, BigDecimal::add);
                dayQty.merge(dayKey(c), rowQty, BigDecimal::add);
                calendarMonthQty[month] = calendarMonthQty[month].add(rowQty);
                if (planNo != null && !planNo.trim().isEmpty()) {
                    calendarMonthPlans.get(month).add(planNo);
                }
            }
            addText(before, text(row, "beforematerial.number"));
            addText(beforeName, text(row, "beforematerial.name"));
            addText(beforeUnit, text(row, "beforeunit.name"));
            // atachapterno is optional. Only non-zero numbers are kept, as long text, and the set
            // drops repeats and keeps first-seen order.
            Object ata = inMeta.getField("atachapterno", false) == null ? null : row.get("atachapterno");
            if (ata instanceof Number && ((Number) ata).longValue() != 0L) {
                atas.add(String.valueOf(((Number) ata).longValue()));
            }
            materialChange = materialChange || Target4TimeHandlerReduceGroupFunction.flag(inMeta, row, "materialchange");
        }
        // An empty group emits nothing.
        if (first) {
            return;
        }
        // First use in March 2023 (key 24278) and last in May 2023 (key 24280) give months = 3, so
        // qty 30 gives averageqty 10.000000 and averageyearqty 120. usemonthcount counts only
        // months whose total is non-zero.
        int months = monthQty.isEmpty() ? 0 : spanMonths(monthQty);
        // For the same span, days runs from March 1 to June 1: 31 + 30 + 31 = 92, so averagedayqty
        // = 30 / 92 ≈ 0.326087.
        int days = monthQty.isEmpty() ? 0 : spanDays(monthQty);
        BigDecimal averageQty = divide(qty, months);
        set(values, "qty", qty);
        set(values, "usemonthcount", (int) monthQty.values().stream().filter(q -> q.signum() != 0).count());
        set(values, "averageqty", averageQty);
        set(values, "averageyearqty", averageQty.multiply(BigDecimal.valueOf(12)));
        set(values, "monthstandadev", standardDeviation(monthQty.values(), months));
        set(values, "averagedayqty", divide(qty, days));
        set(values, "daystandadev", standardDeviation(dayQty.values(), days));
        set(values, "ordercountall", plans.size());
        // Calendar month i goes to quarter i / 3: months 0..2 form Q1 and months 9..11 form Q4.
        BigDecimal[] quarters = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (int i = 0; i < 12; i++) {
            set(values, "mqty" + (i + 1), calendarMonthQty[i]);
            set(values, "ordercount" + (i + 1), calendarMonthPlans.get(i).size());
            quarters[i / 3] = quarters[i / 3].add(calendarMonthQty[i]);
        }
        // Only a strictly larger quarter replaces the peak, so ties go to the earlier quarter;
        // when no quarter is positive, qcode is a single space.
        int peak = 0;
        for (int i = 0; i < 4; i++) {
            set(values, "quarter" + (i + 1), quarters[i]);
            if (quarters[i].compareTo(quarters[peak]) > 0) {
                peak = i;
            }
        }
        set(values, "qcode", quarters[peak].signum() > 0 ? String.valueOf(peak + 1) : " ");
        set(values, "beforematerialnumber", String.join(",", before));
        set(values, "beforematerialname", String.join(",", beforeName));
        set(values, "beforeunitname", String.join(",", beforeUnit));
        set(values, "atachapterno", String.join(",", atas));
        set(values, "materialchange", materialChange);
        collector.collect(new RowX(resultRowMeta, values));
    }

    private void set(Object[] values, String name, Object value) {
        values[resultRowMeta.getFieldIndex(name)] = value;
    }

    /**
     * A missing column gives null instead of a read attempt.
     */
    private String text(RowX row, String name) {
        if (inMeta.getField(name, false) == null) {
            return null;
        }
        Object value = row.get(name);
        return value == null ? null : String.valueOf(value);
    }

    private static void addText(Set<String> set, String value) {
        if (value != null && !value.trim().isEmpty()) {
            set.add(value.trim());
        }
    }

    /** yyyy*12+month, so consecutive months differ by one. */
    static int monthKey(Calendar c) {
        // March 2023 gives 2023 * 12 + 2 = 24278; spanDays recovers the year with key / 12 and the
        // month with key % 12.
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }

    /** Days since the epoch in the local calendar. */
    static int dayKey(Calendar c) {
        // The day is rebuilt at noon, away from midnight, so a DST shift cannot push it into the
        // neighbouring day.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 12, 0, 0);
        // Adding ZONE_OFFSET and DST_OFFSET turns the UTC millis into local wall time before
        // dividing by 86,400,000 ms; floorDiv keeps days before 1970 negative instead of rounding
        // them toward zero.
        return (int) Math.floorDiv(day.getTimeInMillis() + day.get(Calendar.ZONE_OFFSET) + day.get(Calendar.DST_OFFSET), 86400000L);
    }

    private static int spanMonths(TreeMap<Integer, BigDecimal> monthQty) {
        // The span is inclusive and counts months without use in between.
        return monthQty.lastKey() - monthQty.firstKey() + 1;
    }

    private static int spanDays(TreeMap<Integer, BigDecimal> monthQty) {
        Calendar start = Calendar.getInstance();
        start.clear();
        // start is the first day of the first month and end the first day after the last month, so
        // their difference is the day count of every month in the span.
        start.set(monthQty.firstKey() / 12, monthQty.firstKey() % 12, 1, 12, 0, 0);
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(monthQty.lastKey() / 12, monthQty.lastKey() % 12, 1, 12, 0, 0);
        end.add(Calendar.MONTH, 1);
        return dayKey(end) - dayKey(start);
    }

    static BigDecimal divide(BigDecimal value, int count) {
        if (count <= 0) {
            return BigDecimal.ZERO;
        }
        // Rounded half up to SCALE places: 10 / 3 gives 3.333333.
        return value.divide(BigDecimal.valueOf(count), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Population standard deviation of a series of count values, of which the given ones are the
     * non-zero part (the others are 0).
     */
    static BigDecimal standardDeviation(Collection<BigDecimal> values, int count) {
        // Missing periods add nothing to sum or squares, but count includes them. March 30, no
        // April, May 0 give sum 30, squares 900 and count 3; the mean is 10, the variance 300 −
        // 100 = 200, and the result 14.142136.
        if (count <= 0) {
            return BigDecimal.ZERO;
        }
        double sum = 0;
        double squares = 0;
        for (BigDecimal value : values) {
            sum += value.doubleValue();
            squares += value.doubleValue() * value.doubleValue();
        }
        double mean = sum / count;
        // The floor at 0 absorbs small negative results of double rounding.
        double variance = Math.max(0, squares / count - mean * mean);
        return BigDecimal.valueOf(Math.sqrt(variance)).setScale(SCALE, RoundingMode.HALF_UP);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
