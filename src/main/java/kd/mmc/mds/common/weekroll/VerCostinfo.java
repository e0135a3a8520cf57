/*
 * Mutable holder tying a verid and eid to a matid, a qty and a vertype string; fields start at 0L,
 * zero and "1", so getters return non-null values until a setter passes null.
 */
package kd.mmc.mds.common.weekroll;

import java.math.BigDecimal;

class VerCostinfo {
	public String getVertype() {
		return vertype;
	}
	public void setVertype(String vertype) {
		this.vertype = vertype;
	}

	public Long getMatid() {
		return matid;
	}
	public void setMatid(Long matid) {
		this.matid = matid;
	}
	private Long verid = 0L;
	private Long eid = 0L;
	private String vertype = "1";
	
	private BigDecimal qty = new BigDecimal(0);
	private Long matid = 0L;
	public Long getVerid() {
		return verid;
	}
	public void setVerid(Long verid) {
		this.verid = verid;
	}
	public Long getEid() {
		return eid;
	}
	public void setEid(Long eid) {
		this.eid = eid;
	}
	public BigDecimal getQty() {
		return qty;
	}
	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}
		
}
