/*
 * Copies each row and replaces one date column with DateUtil.getMonthOffset applied to the first
 * day of that date's month; the other columns and the row layout stay unchanged.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.mmc.mds.common.util.DateUtil;

/**
 * 按月：日期转义，选择日期所在月的第一天，再按dayofweek(Mbeg/Mmid/Mend)偏移
 *
 */
public class MonthTransformMapFunction extends MapFunction {
    private RowMeta rowMeta;
    /**
     * Resolved once from the input layout, which the result reuses.
     */
    private int transformFieldIndex;
    private String dayofweek;

    public MonthTransformMapFunction(RowMeta rowMeta, String transformField, String dayofweek) {
        this.rowMeta = rowMeta;
        this.transformFieldIndex = rowMeta.getFieldIndex(transformField);
        this.dayofweek = dayofweek;
    }

    @Override
    public RowX map(RowX row) {
        RowX newRow = row.copy();
        Date d = row.getDate(transformFieldIndex);
        // The same rule as the plan date columns (PlanDataToFcDataTranUtil.updatePlanDateEntryInfo).
        // A null date stays null.
        if (d != null) {
            Date first = DateUtil.findFirstCurrentMonth(d);
            newRow.set(transformFieldIndex, DateUtil.getMonthOffset(first, dayofweek));
        }
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
