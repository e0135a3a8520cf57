/*
 * Describes the scope of one stock-up range as five lists of ids: customers, demand types, check
 * types, cabinet configurations and scheduling statuses. Each list is null until set and is stored
 * and returned by reference, so the caller and this object share the same list.
 */
package kd.mmc.mds.common.stockup.model;

import java.util.List;

public class StockUpRangeEntry {
	/**
	 * 客户
	 */
	private List<Long> customIds;
	/**
	 * 需求类型
	 */
	private List<Long> mrTypeIds;
	/**
	 * 检验类型
	 */
	private List<Long> checkTypeIds;
	/**
	 * 机柜配置
	 */
	private List<Long> cabinConfigIds;
	/**
	 * 排产状态
	 */
	private List<Long> schdStatusIds;
	
	/**
	 * A null list and an empty list are distinct states here, and the class itself gives neither
	 * one a meaning.
	 */
	public List<Long> getCustomIds() {
		return customIds;
	}
	public void setCustomIds(List<Long> customIds) {
		this.customIds = customIds;
	}
	public List<Long> getMrTypeIds() {
		return mrTypeIds;
	}
	public void setMrTypeIds(List<Long> mrTypeIds) {
		this.mrTypeIds = mrTypeIds;
	}
	public List<Long> getCheckTypeIds() {
		return checkTypeIds;
	}
	public void setCheckTypeIds(List<Long> checkTypeIds) {
		this.checkTypeIds = checkTypeIds;
	}
	public List<Long> getCabinConfigIds() {
		return cabinConfigIds;
	}
	public void setCabinConfigIds(List<Long> cabinConfigIds) {
		this.cabinConfigIds = cabinConfigIds;
	}
	public List<Long> getSchdStatusIds() {
		return schdStatusIds;
	}
	public void setSchdStatusIds(List<Long> schdStatusIds) {
		this.schdStatusIds = schdStatusIds;
	}
	
}
