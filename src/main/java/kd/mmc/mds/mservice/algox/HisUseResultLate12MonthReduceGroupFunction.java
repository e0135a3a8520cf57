/*
 * Reduces each group of use rows to one row: the group's key fields followed by four decimal
 * statistics over the twelve-month window. The window comes from ProbabilityUtil.getLate12Month.
 * Only rows whose use date falls inside it are summed into totals per month and per day. The 12
 * months and the window's day count are then passed with those sums to the shared average and
 * deviation helpers in HisUseResultReduceGroupFunction.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * 最近12个月使用：只取最近12个整月（ProbabilityUtil.getLate12Month）的使用明细，
 * qty12m 为合计，averageqty12m 为月均，standadev12m 为12个月用量的标准差，daystandadev12m 为窗口内每日用量的标准差。
 */
public class HisUseResultLate12MonthReduceGroupFunction extends ReduceGroupFunction {
    private RowMeta resultRowMeta;
    private Date startDate;
    private Date endDate;

    public HisUseResultLate12MonthReduceGroupFunction(RowMeta rowMeta) {
        // The result meta is the key fields followed by the four new fields in this order, so
        // reduce writes them at indexes n to n+3.
        List<Field> fields = HisUseResultReduceGroupFunction.keyFields(rowMeta);
        HisUseResultReduceGroupFunction.addDecimal(fields, "qty12m", "averageqty12m", "standadev12m", "daystandadev12m");
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
        // The window is fixed when the function is built, not each time reduce runs.
        Map<String, Object> window = ProbabilityUtil.getLate12Month();
        this.startDate = (Date) window.get("startDate");
        this.endDate = (Date) window.get("endDate");
    }

    /**
     * Every group gives one row, with zeros when it has no use inside the window.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        BigDecimal qty = BigDecimal.ZERO;
        Map<Integer, BigDecimal> monthQty = new HashMap<>(16);
        Map<Integer, BigDecimal> dayQty = new HashMap<>(16);
        boolean first = true;
        for (RowX row : rows) {
            // The key values are taken from the group's first row, even if that row's date falls
            // outside the window.
            if (first) {
                for (int i = 0; i < HisUseResultReduceGroupFunction.KEYS.length; i++) {
                    values[i] = row.get(HisUseResultReduceGroupFunction.KEYS[i]);
                }
                first = false;
            }
            Date useDate = row.getDate("usedate");
            // The window is half-open: a use on startDate counts, a use on endDate does not, and a
            // row without a date is skipped.
            if (useDate == null || useDate.before(startDate) || !useDate.before(endDate)) {
                continue;
            }
            BigDecimal rowQty = MaterialTransformMapFunction.toDecimal(row.get("qty"));
            qty = qty.add(rowQty);
            Calendar c = Calendar.getInstance();
            c.setTime(useDate);
            // monthQty and dayQty hold entries only for months and days that had use.
            monthQty.merge(HisUseResultReduceGroupFunction.monthKey(c), rowQty, BigDecimal::add);
            dayQty.merge(HisUseResultReduceGroupFunction.dayKey(c), rowQty, BigDecimal::add);
        }
        // Only an empty iterable leaves first true, and it gives no row.
        if (first) {
            return;
        }
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        int days = HisUseResultReduceGroupFunction.dayKey(end) - HisUseResultReduceGroupFunction.dayKey(start);
        int n = HisUseResultReduceGroupFunction.KEYS.length;
        values[n] = qty;
        // The average always divides by 12, not by the months with use; for example, 240 used in 3
        // months gives 20.
        values[n + 1] = HisUseResultReduceGroupFunction.divide(qty, 12);
        values[n + 2] = HisUseResultReduceGroupFunction.standardDeviation(monthQty.values(), 12);
        values[n + 3] = HisUseResultReduceGroupFunction.standardDeviation(dayQty.values(), days);
        collector.collect(new RowX(resultRowMeta, values));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
