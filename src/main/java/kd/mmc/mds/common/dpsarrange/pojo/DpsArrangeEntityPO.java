/*
 * Holds one week row of a DPS arrange result, pairing a week date with its planned quantity;
 * DpsArrangeBO keeps these in its entity list.
 */
package kd.mmc.mds.common.dpsarrange.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class DpsArrangeEntityPO implements Serializable {
	private static final long serialVersionUID = -3628051729089215175L;
	private Date weekdate;
	/**
	 * Null until set, as there is no default.
	 */
	private BigDecimal weekplan;

	public Date getWeekdate() {
		return weekdate;
	}

	public void setWeekdate(Date weekdate) {
		this.weekdate = weekdate;
	}

	public BigDecimal getWeekplan() {
		return weekplan;
	}

	public void setWeekplan(BigDecimal weekplan) {
		this.weekplan = weekplan;
	}

}
