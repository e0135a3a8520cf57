/*
 * Truncates one date column of each row to midnight of its day in the JVM default time zone and
 * copies every other column unchanged.
 */
package kd.mmc.mds.common.deliveryquery.algo;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按日：发货日期转义
 * 
 *
 */
public class DayTransformMapFunctionByAlgo extends MapFunction {
	private RowMeta rowMeta;
	private int transformFieldIndex;

	public DayTransformMapFunctionByAlgo(RowMeta rowMeta, String transformField) {
		this.rowMeta = rowMeta;
		this.transformFieldIndex = rowMeta.getFieldIndex(transformField);
	}

	@Override
	public Object[] map(Row row) {
		Object[] newRow = new Object[rowMeta.getFieldCount()];
		for(int i = 0; i < rowMeta.getFieldCount(); i++) {
			if(transformFieldIndex == i) {
				Date  d = row.getDate(i);
				// A null date leaves that slot null in the new row; otherwise, for example,
				// 15:42:10.123 becomes 00:00:00.000 on the same day.
				if(d != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(d);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					newRow[i] = cal.getTime();
				}
			} else {
				newRow[i] = row.get(i);
			}
		}
		
		return newRow;
	}

	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
}
