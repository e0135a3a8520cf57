/*
 * Holds six date boundaries for a calculation: the current week, the current month and the next
 * month, each as a start and an end. The fields are only set and read through accessors. toString
 * formats all six dates with the platform's date format for log output.
 */
package kd.mmc.mds.common.dpsarrange.pojo;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import kd.bos.service.KDDateFormatUtils;

public class CalcDatePOJO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Date curWeekStart;
    private Date curWeekEnd;
    private Date curMonthStart;
    private Date curMonthEnd;
    private Date nextMonthStart;
    private Date nextMonthEnd;

    public Date getCurWeekStart() {
        return curWeekStart;
    }

    public void setCurWeekStart(Date curWeekStart) {
        this.curWeekStart = curWeekStart;
    }

    public Date getCurWeekEnd() {
        return curWeekEnd;
    }

    public void setCurWeekEnd(Date curWeekEnd) {
        this.curWeekEnd = curWeekEnd;
    }

	public Date getCurMonthStart() {
		return curMonthStart;
	}

	public void setCurMonthStart(Date curMonthStart) {
		this.curMonthStart = curMonthStart;
	}

	public Date getCurMonthEnd() {
		return curMonthEnd;
	}

	public void setCurMonthEnd(Date curMonthEnd) {
		this.curMonthEnd = curMonthEnd;
	}

	public Date getNextMonthStart() {
		return nextMonthStart;
	}

	public void setNextMonthStart(Date nextMonthStart) {
		this.nextMonthStart = nextMonthStart;
	}

	public Date getNextMonthEnd() {
		return nextMonthEnd;
	}

	public void setNextMonthEnd(Date nextMonthEnd) {
		this.nextMonthEnd = nextMonthEnd;
	}

	@Override
    public String toString() {
        // All six dates must be set before this is called, since DateFormat.format takes a
        // non-null Date.
        DateFormat df = KDDateFormatUtils.getDateFormat();
        return "CalcDatePOJO{" +
                "curWeekStart=" + df.format(curWeekStart) +
                ", curWeekEnd=" + df.format(curWeekEnd) +
                ", curMonthStart=" + df.format(curMonthStart) +
                ", curMonthEnd=" + df.format(curMonthEnd) +
                ", nextMonthStart=" + df.format(nextMonthStart) +
                ", nextMonthEnd=" + df.format(nextMonthEnd) +
                '}';
    }
}
