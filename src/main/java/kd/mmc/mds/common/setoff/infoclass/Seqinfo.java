/*
 * Holds the grouping settings for an offsetting pass: an order type code and a quantity type code,
 * both defaulting to "B", and a pair of bounds.
 */
package kd.mmc.mds.common.setoff.infoclass;

/**
 * 参数平推分组依据
 */
public class Seqinfo {
	private String ordertype = "B";// 生计划一次平推（B），生产订单\采购申请、订单真实平推才能灵活分组
	private String qtype = "B";
	/**
	 * Together with tails, this gives a default span of -10000 to 10000. The setters store any
	 * value they are given.
	 */
	private Long aheads = -10000L;
	private Long tails = 10000L;

	public String getOrdertype() {
		return ordertype;
	}

	public void setOrdertype(String ordertype) {
		this.ordertype = ordertype;
	}

	public String getQtype() {
		return qtype;
	}

	public void setQtype(String qtype) {
		this.qtype = qtype;
	}

	public Long getAheads() {
		return aheads;
	}

	public void setAheads(Long aheads) {
		this.aheads = aheads;
	}

	public Long getTails() {
		return tails;
	}

	public void setTails(Long tails) {
		this.tails = tails;
	}

}
