/*
 * Cuts one date field of each row down to midnight using DateUtil.getZeroTime, working on a copy.
 * The input row meta is kept because the field stays a date.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.mmc.mds.common.util.DateUtil;

/**
 * 按日：日期转义，去掉时分秒
 *
 */
public class DayTransformMapFunction extends MapFunction {
    private RowMeta rowMeta;
    private int transformFieldIndex;

    public DayTransformMapFunction(RowMeta rowMeta, String transformField) {
        this.rowMeta = rowMeta;
        // The index is looked up once, so every row is read and written at the same position.
        this.transformFieldIndex = rowMeta.getFieldIndex(transformField);
    }

    @Override
    public RowX map(RowX row) {
        RowX newRow = row.copy();
        // The date is read from the original row and written only to the copy.
        Date d = row.getDate(transformFieldIndex);
        // The same rule as DayTransformMapFunctionByAlgo: midnight of the day. A null date stays null.
        if (d != null) {
            newRow.set(transformFieldIndex, DateUtil.getZeroTime(d));
        }
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
