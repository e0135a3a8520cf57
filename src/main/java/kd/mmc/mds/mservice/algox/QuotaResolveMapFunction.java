/*
 * Expands one quota row into one row per calendar day, from its effect date through whichever ends
 * first of its lose date and the outlook date. Each output row is a copy of the input with only
 * the effect column overwritten, so the input meta serves unchanged as the result meta.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.mmc.mds.common.util.DateUtil;

/**
 * 配额解析：按生效日期到失效日期（不超过展望日期）逐日展开，每天一行，日期写入生效日期字段
 *
 */
public class QuotaResolveMapFunction extends FlatMapFunction {
    private RowMeta rowMeta;
    private int effectFieldIndex;
    private int loseFieldIndex;
    private Date outlookDate;

    public QuotaResolveMapFunction(RowMeta rowMeta, String effectField, String loseField, Date outlookDate) {
        this.rowMeta = rowMeta;
        this.effectFieldIndex = rowMeta.getFieldIndex(effectField);
        this.loseFieldIndex = rowMeta.getFieldIndex(loseField);
        this.outlookDate = outlookDate;
    }

    /**
     * Both ends are inclusive, as in the site quota handler. A quota with no effect date gives no
     * rows; one with no lose date runs to the outlook date.
     */
    @Override
    public void flatMap(RowX row, Collector collector) {
        Date effectdate = row.getDate(effectFieldIndex);
        if (effectdate == null) {
            return;
        }
        Date losedate = row.getDate(loseFieldIndex);
        // The outlook date is the end when there is no lose date or when it falls before the lose
        // date; otherwise the lose date is. For example, a lose date of the 10th and an outlook of
        // the 5th give the 5th. With neither date set, end is null and the row is dropped.
        Date end = losedate == null || outlookDate != null && outlookDate.before(losedate) ? outlookDate : losedate;
        if (end == null) {
            return;
        }
        // Both ends are cut to midnight so the loop counts whole days. An effect time of 09:00 on
        // the 1st and an end on the 3rd give the 1st, 2nd and 3rd. An effect date after the end
        // gives no rows.
        Date last = DateUtil.getZeroTime(end);
        for (Date day = DateUtil.getZeroTime(effectdate); !day.after(last); day = DateUtil.dateAddDays(day, 1)) {
            RowX newRow = row.copy();
            newRow.set(effectFieldIndex, day);
            collector.collect(newRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
