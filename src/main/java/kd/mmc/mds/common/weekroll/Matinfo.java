/*
 * Mutable record of a material id, unit id, date, two further ids, three flags and two quantities,
 * ordered by material id, then unit id, then date. Defaults are zero or false, and the date starts
 * as the construction time, so compareTo works on a fresh object; setting matid, unitid or ndate
 * to null makes compareTo throw.
 */
package kd.mmc.mds.common.weekroll;

import java.math.BigDecimal;
import java.util.Date;

import kd.mmc.mds.common.setoff.SetOffCommonUtil;

class Matinfo implements Comparable<Matinfo> {
	private Date ndate = new java.util.Date();
	private Long matid = 0L;
	private Long unitid = 0L;
	public Long getUnitid() {
		return unitid;
	}
	public void setUnitid(Long unitid) {
		this.unitid = unitid;
	}
	private Long eid = 0L;
	private Long verid = 0L;
	private boolean ismain = false;
	private boolean iscutnode = false;			
	public boolean isIscutnode() {
		return iscutnode;
	}
	public void setIscutnode(boolean iscutnode) {
		this.iscutnode = iscutnode;
	}
	private boolean isoldnode = false;
	private BigDecimal qty = new BigDecimal(0);
	private BigDecimal rmqty = new BigDecimal(0);
			
	public boolean isIsmain() {
		return ismain;
	}
	public void setIsmain(boolean ismain) {
		this.ismain = ismain;
	}
	public Long getVerid() {
		return verid;
	}
	public void setVerid(Long verid) {
		this.verid = verid;
	}
	public BigDecimal getRmqty() {
		return rmqty;
	}
	public void setRmqty(BigDecimal rmqty) {
		this.rmqty = rmqty;
	}	
	public Long getEid() {
		return eid;
	}
	public void setEid(Long eid) {
		this.eid = eid;
	}
	public Date getNdate() {
		return ndate;
	}
	
	/**
	 * Same instant as ndate as a java.sql.Date, or null when ndate is null.
	 */
	public java.sql.Date getNdate2() {
		if (this.ndate == null)
			return null;
		
		return new java.sql.Date(this.ndate.getTime());
	}
	public void setNdate(Date ndate) {
		// Stores what SetOffCommonUtil.formatDate returns, not the argument itself, so getNdate
		// may differ from the value passed in.
		this.ndate =  SetOffCommonUtil.formatDate(ndate);
	}
	public Long getMatid() {
		return matid;
	}
	public void setMatid(Long matid) {
		this.matid = matid;
	}
	public boolean isIsoldnode() {
		return isoldnode;
	}
	public void setIsoldnode(boolean isoldnode) {
		this.isoldnode = isoldnode;
	}
	public BigDecimal getQty() {
		return qty;
	}
	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}
	@Override
	public int compareTo(Matinfo o) {		
		int flag= this.getMatid().compareTo(o.getMatid());
		if (flag == 0)	{
			flag= this.getUnitid().compareTo(o.getUnitid());
			if (flag==0)
				return  this.getNdate().compareTo(o.getNdate());
			else
				return  flag;
				
		}
		else
			return  flag;
	}	
	
}
