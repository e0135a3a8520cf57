/*
 * Serializable carrier for one sale order line during site calculation. It holds identifying
 * fields, material and unit, quantities, order time, the chosen site and two mutable lists. The
 * quota handler reads the unshipped quantity and order time. When it assigns a site, it sets
 * dpssiteid, appends a supply detail to the details list and zeroes the unshipped quantity.
 * toString prints material, unshipped quantity and order time through a localized format.
 */
package kd.mmc.mds.common.dspsite;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class DPSSiteSaleOrderBO implements Serializable {

	private static final long serialVersionUID = -3638072727089218150L;
	private Long saleorderid;
	private String saleordernumber;
	private Long billtype ;
	private Long saleorg ;
	private Integer seq ;
	
	private Long materialid;		// 物料
	
	private Long baseunitid; //基本单位
	private BigDecimal qty ;//销售数量
	private BigDecimal accoutstockqty ;//基本数量

	private BigDecimal unyetqty;	// 未发货数量
	/**
	 * Separate copy of the unshipped quantity. Nothing in this class fills it from unyetqty, so it
	 * holds only what a caller sets.
	 */
	private BigDecimal unyetqtyBak;	// 未发货数量备份
	private Long ordertime;			// 订单日期
	/**
	 * Read through isCargo and written through the boolean setCargo overload, which shares its
	 * name with the list setter.
	 */
	private boolean isCargo;  //是否是尾货
	/**
	 * Null means no site yet. The quota handler treats any non-null value as already assigned and
	 * skips the line.
	 */
	private Long dpssiteid;  //生产地点
	/**
	 * Starts empty so callers can append without a null check. setDetials stores the given list
	 * itself instead of copying it.
	 */
	private List<DPSSiteSaleOrderDetailBO> detials = new ArrayList<>(2);
	/**
	 * Starts empty like the details list. getCargo returns the live list, so additions through it
	 * change this order.
	 */
	private List<DPSSiteSaleOrderBO> cargo = new ArrayList<>(2);  //该销售订单未发货数量能发货尾货明细
	
	@Override
	public String toString() {
		// Arguments are positional, %1$s to %3$s, so a translated format may reorder material,
		// quantity and order time.
		return String.format(ResManager.loadKDString("物料：%1$s，未发货数量：%2$s；订单日期：%3$s。",
				"DPSSiteSaleOrderBO_4", "mmc-mds-common", new Object[0]),
				this.materialid, this.unyetqty, this.ordertime);
	}
	public List<DPSSiteSaleOrderBO> getCargo() {
		return cargo;
	}
	public void setCargo(List<DPSSiteSaleOrderBO> cargo) {
		this.cargo = cargo;
	}
	public Long getSaleorderid() {
		return saleorderid;
	}
	public void setSaleorderid(Long saleorderid) {
		this.saleorderid = saleorderid;
	}
	public Long getMaterialid() {
		return materialid;
	}
	public void setMaterialid(Long materialid) {
		this.materialid = materialid;
	}

	public BigDecimal getUnyetqty() {
		return unyetqty;
	}
	public void setUnyetqty(BigDecimal unyetqty) {
		this.unyetqty = unyetqty;
	}
	public Long getDpssiteid() {
		return dpssiteid;
	}
	public void setDpssiteid(Long dpssiteid) {
		this.dpssiteid = dpssiteid;
	}
	public List<DPSSiteSaleOrderDetailBO> getDetials() {
		return detials;
	}
	public void setDetials(List<DPSSiteSaleOrderDetailBO> detials) {
		this.detials = detials;
	}
	public Long getOrdertime() {
		return ordertime;
	}
	public void setOrdertime(Long ordertime) {
		this.ordertime = ordertime;
	}
	public String getSaleordernumber() {
		return saleordernumber;
	}
	public void setSaleordernumber(String saleordernumber) {
		this.saleordernumber = saleordernumber;
	}
	public Long getBilltype() {
		return billtype;
	}
	public void setBilltype(Long billtype) {
		this.billtype = billtype;
	}
	public Long getSaleorg() {
		return saleorg;
	}
	public void setSaleorg(Long saleorg) {
		this.saleorg = saleorg;
	}
	public Integer getSeq() {
		return seq;
	}
	public void setSeq(Integer seq) {
		this.seq = seq;
	}
	public Long getBaseunitid() {
		return baseunitid;
	}
	public void setBaseunitid(Long baseunitid) {
		this.baseunitid = baseunitid;
	}
	public BigDecimal getQty() {
		return qty;
	}
	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}
	public BigDecimal getAccoutstockqty() {
		return accoutstockqty;
	}
	public void setAccoutstockqty(BigDecimal accoutstockqty) {
		this.accoutstockqty = accoutstockqty;
	}
	public boolean isCargo() {
		return isCargo;
	}
	public void setCargo(boolean isCargo) {
		this.isCargo = isCargo;
	}
	public BigDecimal getUnyetqtyBak() {
		return unyetqtyBak;
	}
	public void setUnyetqtyBak(BigDecimal unyetqtyBak) {
		this.unyetqtyBak = unyetqtyBak;
	}

}
