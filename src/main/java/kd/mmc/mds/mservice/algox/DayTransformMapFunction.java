package kd.mmc.mds.mservice.algox;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 按日：日期转义，去掉时分秒
 *
 */
public class DayTransformMapFunction extends MapFunction {
    private RowMeta rowMeta;
    private int transformFieldIndex;

    public DayTransformMapFunction(RowMeta rowMeta, String transformField) {
        this.rowMeta = rowMeta;
        this.transformFieldIndex = rowMeta.getFieldIndex(transformField);
    }

    @Override
    public RowX map(RowX row) {
        RowX newRow = row.copy();
        Date d = row.getDate(transformFieldIndex);
        // The same rule as DayTransformMapFunctionByAlgo: midnight of the day. A null date stays null.
        if (d != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            newRow.set(transformFieldIndex, cal.getTime());
        }
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
