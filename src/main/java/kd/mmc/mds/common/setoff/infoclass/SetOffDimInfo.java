/*
 * Pairs the demand-side dimension keys with the supply-side dimension keys that are used to match
 * demand orders to supply orders. Both lists are null until set.
 */
package kd.mmc.mds.common.setoff.infoclass;

import java.util.List;

/**
 * 需求订单与供给订单匹配维度
 */
public class SetOffDimInfo {
	private List<String> reqDimList;// 需求维度
	private List<String> proDimList;// 供给维度

	public List<String> getReqDimList() {
		return reqDimList;
	}

	/**
	 * The list is kept by reference, so later changes the caller makes to it show through the
	 * getter.
	 */
	public void setReqDimList(List<String> reqDimList) {
		this.reqDimList = reqDimList;
	}

	public List<String> getProDimList() {
		return proDimList;
	}

	public void setProDimList(List<String> proDimList) {
		this.proDimList = proDimList;
	}

}
