/*
 * Splits each input row's forecast quantity ffcqty across a list of dates and emits one copied row
 * per date, as a group-reduce step over rows that share rowMeta. reduce takes the cycle type from
 * the constructor, or from the row's curcytype when that is empty, and gets the dates from
 * getDateList. It divides ffcqty evenly by the date count, using the row's precision and rounding
 * rule, and the last date takes whatever is left. Each output row keeps every input column, with
 * only fdatenode and ffcqty replaced.
 */
package kd.mmc.mds.common.plancalc.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mds.common.util.DateUtil;

/**
 * @description 根据计划周期那对预估数拆分预估提前期天
 */
public class PlanDataSplitReduceGroupFunction extends ReduceGroupFunctionWithCollector {

    /**
     * Used for both the input field indexes and the result shape, so output rows have exactly the
     * input columns.
     */
    private RowMeta rowMeta;
    private String cytype;

    public PlanDataSplitReduceGroupFunction(RowMeta rowMeta,String cytype) {
        super();
        this.rowMeta = rowMeta;
        this.cytype = cytype;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        int dateIndex = rowMeta.getFieldIndex("fdatenode");
        int qtyIndex = rowMeta.getFieldIndex("ffcqty");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Date fdatenode = row.getDate("fdatenode");
            // An empty constructor value lets each row choose its own cycle type.
            String curcytype = cytype;
            if(StringUtils.isEmpty(curcytype)){
                curcytype = row.getString("curcytype");
            }
            // The list must not be empty, or the divide below throws ArithmeticException.
            List<Date> dateList=getDateList(fdatenode,curcytype);
            // 拆分
            BigDecimal periods = BigDecimal.valueOf(dateList.size());
            BigDecimal qty = row.getBigDecimal("ffcqty");
            int precision = row.getInteger("fprecision");
            String precisionaccount = row.getString("fprecisionaccount");
            // fprecisionaccount "2" truncates, "3" rounds away from zero, and any other value
            // rounds half up.
            RoundingMode roundingMode = RoundingMode.HALF_UP;
            // 精度处理
            if ("2".equals(precisionaccount)) {
                roundingMode = RoundingMode.DOWN;
            } else if ("3".equals(precisionaccount)) {
                roundingMode = RoundingMode.UP;
            }
            // 每期拆分数
            BigDecimal newQty = qty.divide(periods, precision, roundingMode);
            BigDecimal balance = qty;
            // Example: qty 10 over 3 dates at precision 0 with HALF_UP gives 3, then 3, then the
            // remaining 4; with UP it gives 4, then 4, then only the 2 left.
            for (int i = 0; i < dateList.size(); i++) {
                // 处理负数
                if (BigDecimal.ZERO.compareTo(balance) > 0){
                    // Once the balance is below zero, every remaining date gets zero, so a
                    // negative qty comes out as zero rows.
                    newQty = BigDecimal.ZERO;
                }else if (newQty.compareTo(balance) > 0) {
                    // newQty keeps this capped value, so every later date then gets zero.
                    newQty = balance;
                } else if (i == dateList.size() - 1) {
                    // The last date absorbs the rounding remainder.
                    newQty = balance;
                }
                balance = balance.subtract(newQty);
                Object[] newRow = copyRow(row);
                newRow[dateIndex] = dateList.get(i);
                newRow[qtyIndex] = newQty;
                collector.collect(newRow);
            }

        }
    }

    /**
     * 复制行数据
     */
    private Object[] copyRow(Row row) {
        Object[] newRow = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            newRow[i] = row.get(i);
        }
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    private List<Date> getDateList(Date fdatenode,String cytype) {
        List<Date> dateList = new ArrayList<>(16);
        // Cycle "1" gives five consecutive days, starting at the week start that DateUtil computes
        // with Monday as the first day.
        if ("1".equals(cytype)) {
            fdatenode = DateUtil.getTheWeekStart(fdatenode, Calendar.MONDAY);
            Calendar startc = Calendar.getInstance();
            startc.setTime(fdatenode);
            for (int i = 0; i < 5; i++) {
                dateList.add(startc.getTime());
                startc.add(Calendar.DAY_OF_YEAR, 1);
            }
        } else if("3".equals(cytype)){
            // type is 3
            Date start = DateUtil.getMonthOffset(fdatenode, "Mbeg");
            // Cycle "3" takes every date from DateUtil's month start to its month end, then drops
            // Saturdays and Sundays. Any other cycle keeps only the row's own date.
            Date end = DateUtil.getMonthOffset(fdatenode, "Mend");
            dateList = DateUtil.getBetweenDates(start, end);
            // 工作日
            Calendar calendar = Calendar.getInstance();
            dateList = dateList.stream().filter(o -> {
                calendar.setTime(o);
                int dayofweek = calendar.get(Calendar.DAY_OF_WEEK);
                return dayofweek != Calendar.SUNDAY && dayofweek != Calendar.SATURDAY;
            }).collect(Collectors.toList());
        }else{
            dateList.add(fdatenode);
        }
        return dateList;
    }

}
