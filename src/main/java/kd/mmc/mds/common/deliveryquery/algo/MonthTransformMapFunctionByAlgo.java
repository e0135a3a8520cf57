/*
 * Replaces one date column of each row with midnight on the first day of its month and copies
 * every other column unchanged. The static helper does the rounding and can also be called on its
 * own.
 */
package kd.mmc.mds.common.deliveryquery.algo;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按月：发货日期转义，选择当前月的第一天
 *
 */
public class MonthTransformMapFunctionByAlgo extends MapFunction {
	  private RowMeta rowMeta;
	  private int transformFieldIndex;
	  
	  public MonthTransformMapFunctionByAlgo(RowMeta rowMeta, String transformField) {
	    this.rowMeta = rowMeta;
	    this.transformFieldIndex = rowMeta.getFieldIndex(transformField);
	  }
	  
	  @Override
	  public Object[] map(Row row) {
	    Object[] newRow = new Object[rowMeta.getFieldCount()];
	    for(int i = 0; i < rowMeta.getFieldCount(); i++) {
	      if(transformFieldIndex == i) {
	        Date d = row.getDate(i);
	        // A null date leaves that slot null in the new row.
	        if(d != null) {
	          Date date = getTheMonthStart(d);
	          newRow[i] = date;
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
	  
	  public static Date getTheMonthStart(Date baseDate) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(baseDate);
	    cal.set(cal.HOUR_OF_DAY, 0);
	    cal.set(cal.MINUTE, 0);
	    cal.set(cal.SECOND, 0);
	    cal.set(cal.MILLISECOND, 0);
	    // Clearing the time and then setting the day to 1 maps, for example, the 17th at 15:42 to
	    // the 1st at 00:00 of the same month and year.
	    cal.set(cal.DAY_OF_MONTH, 1);
	    return cal.getTime();
	  }
}
