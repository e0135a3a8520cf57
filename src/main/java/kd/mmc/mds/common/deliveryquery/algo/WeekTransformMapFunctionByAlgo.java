/*
 * Maps one date column of each row to a chosen day of the week that the date falls in, and copies
 * every other column unchanged. It first moves the date back to that week's Monday at midnight,
 * then forward by the day named in dayofweek. The two static helpers do these two steps, and map
 * chains them in that order.
 */
package kd.mmc.mds.common.deliveryquery.algo;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按周：发货日期转义，选择发货日期所在周的周一日期，再按dayofweek偏移
 *
 */
public class WeekTransformMapFunctionByAlgo extends MapFunction {
	private RowMeta rowMeta;
	private int transformFieldIndex;
	/**
	 * A three-letter day name compared ignoring case; any other value, including null, leaves the
	 * result on Monday.
	 */
	private String dayofweek;

	public WeekTransformMapFunctionByAlgo(RowMeta rowMeta, String transformField, String dayofweek) {
		this.rowMeta = rowMeta;
		this.transformFieldIndex = rowMeta.getFieldIndex(transformField);
		this.dayofweek = dayofweek;
	}

	@Override
	public Object[] map(Row row) {
		Object[] newRow = new Object[rowMeta.getFieldCount()];
		for (int i = 0; i < rowMeta.getFieldCount(); i++) {
			if (transformFieldIndex == i) {
				Date d = row.getDate(i);
				if (d != null) {
					Date monday = getTheWeekStart(d, Calendar.MONDAY);
					monday = getMondayOffset(monday, dayofweek);
					newRow[i] = monday;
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

	/**
	 * 获取所在周的周一
	 */
	public static Date getTheWeekStart(Date baseDate, int firstDay) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(baseDate);
		cal.set(cal.HOUR_OF_DAY, 0);
		cal.set(cal.MINUTE, 0);
		cal.set(cal.SECOND, 0);
		cal.set(cal.MILLISECOND, 0);
		// With Monday as the first day, as map passes it, setting DAY_OF_WEEK to MONDAY moves
		// backwards: a Sunday at 15:00 becomes the Monday six days earlier at 00:00, and a
		// Thursday becomes the Monday three days earlier.
		cal.setFirstDayOfWeek(firstDay);
		cal.set(cal.DAY_OF_WEEK, Calendar.MONDAY);
		return cal.getTime();
	}

	/**
	 * 获取周一偏移日期
	 */
	public static Date getMondayOffset(Date monday, String dayOfWeek) {
		// The offset counts whole 24-hour days in milliseconds; for "Wed", 2 × 86,400,000 =
		// 172,800,000 ms moves Monday 00:00 to Wednesday 00:00.
		long offsetMillis = 0;  // 从周一开始
		long time = 0;

		if ("Mon".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis = 0;
		} else if ("Tue".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis += 1000 * 60 * 60 * 24;
		} else if ("Wed".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis += 1000 * 60 * 60 * 24 * 2;
		} else if ("Thu".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis += 1000 * 60 * 60 * 24 * 3;
		} else if ("Fri".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis += 1000 * 60 * 60 * 24 * 4;
		} else if ("Sat".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis += 1000 * 60 * 60 * 24 * 5;
		} else if ("Sun".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis = 1000 * 60 * 60 * 24 * 6;
		}

		if (monday != null) {
			time = monday.getTime();
		}
		return new Date(time + offsetMillis);
	}
}
