/*
 * Serializable record of one supply matched to a sale order line: supply type, matched quantity,
 * supply time, a bill entry flag and a matchreq id. The quota handler fills every field except
 * matchreq, and it uses the quota entry id as billflag.
 */
package kd.mmc.mds.common.dspsite;

import java.io.Serializable;
import java.math.BigDecimal;

public class DPSSiteSaleOrderDetailBO implements Serializable {

	private static final long serialVersionUID = -3838756090069788763L;
	private DPSSiteSupplyTypeEnum supplytype;		// 供应源单类型
	private BigDecimal matchqty;	// 匹配数量
	private Long supplytime;		// 供应时间
	/**
	 * The quota handler does not set this, so it stays null unless another caller sets it.
	 */
	private Long matchreq;
	private String billflag;		// 单据分录ID
	public Long getMatchreq() {
		return matchreq;
	}
	public void setMatchreq(Long matchreq) {
		this.matchreq = matchreq;
	}
	public String getBillflag() {
		return billflag;
	}
	public void setBillflag(String billflag) {
		this.billflag = billflag;
	}
	public DPSSiteSupplyTypeEnum getSupplytype() {
		return supplytype;
	}
	public void setSupplytype(DPSSiteSupplyTypeEnum supplytype) {
		this.supplytype = supplytype;
	}
	public BigDecimal getMatchqty() {
		return matchqty;
	}
	public void setMatchqty(BigDecimal matchqty) {
		this.matchqty = matchqty;
	}
	public Long getSupplytime() {
		return supplytime;
	}
	public void setSupplytime(Long supplytime) {
		this.supplytime = supplytime;
	}
	
}
