package kd.mmc.mds.mservice.algox;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.mmc.mds.common.util.DateUtil;

/**
 * 按周：日期转义，选择日期所在周的周一日期，再按dayofweek偏移
 *
 */
public class WeekTransformMapFunction extends MapFunction {
    private RowMeta rowMeta;
    private int transformFieldIndex;
    private String dayofweek;

    public WeekTransformMapFunction(RowMeta rowMeta, String transformField, String dayofweek) {
        this.rowMeta = rowMeta;
        this.transformFieldIndex = rowMeta.getFieldIndex(transformField);
        this.dayofweek = dayofweek;
    }

    @Override
    public RowX map(RowX row) {
        RowX newRow = row.copy();
        Date d = row.getDate(transformFieldIndex);
        // The same rule as the plan date columns (PlanDataToFcDataTranUtil.updatePlanDateEntryInfo),
        // so each mapped date is a key of the date-to-column map. A null date stays null.
        if (d != null) {
            Date monday = DateUtil.getTheWeekStart(d, Calendar.MONDAY);
            newRow.set(transformFieldIndex, DateUtil.getMondayOffset(monday, dayofweek));
        }
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
