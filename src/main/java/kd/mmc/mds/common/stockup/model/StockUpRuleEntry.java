/*
 * Holds one stock-up rule: a stock status, field-value match pairs, a query filter, whether
 * adjustment is allowed together with its range, and a priority. Every field is an object type, so
 * each is null until set, allowAdjust and level included.
 */
package kd.mmc.mds.common.stockup.model;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class StockUpRuleEntry {
	/**
	 * 备货状态
	 */
	private Long stockStatus;
	
	/**
	 * 匹配字段条件<过滤字段,过滤值>
	 */
	private List<String[]> match;
	
	/**
	 * 表达式过滤条件
	 */
	private QFilter filterCondition;
	
	/**
	 * 允许调整
	 */
	private Boolean allowAdjust;
	
	/**
	 * 调整范围
	 */
	private List<Long> adjustRange;
	
	/**
	 * 优先级
	 */
	private Integer level; 
	
	
	public Long getStockStatus() {
		return stockStatus;
	}
	public void setStockStatus(Long stockStatus) {
		this.stockStatus = stockStatus;
	}
	public List<String[]> getMatch() {
		return match;
	}
	/**
	 * The arrays are stored as given; nothing here checks that each one holds exactly two entries.
	 */
	public void setMatch(List<String[]> match) {
		this.match = match;
	}
	public QFilter getFilterCondition() {
		return filterCondition;
	}
	public void setFilterCondition(QFilter filterCondition) {
		this.filterCondition = filterCondition;
	}
	public Boolean getAllowAdjust() {
		return allowAdjust;
	}
	/**
	 * This is a Boolean object, so unboxing it into a boolean while it is null throws
	 * NullPointerException.
	 */
	public void setAllowAdjust(Boolean allowAdjust) {
		this.allowAdjust = allowAdjust;
	}
	public List<Long> getAdjustRange() {
		return adjustRange;
	}
	public void setAdjustRange(List<Long> adjustRange) {
		this.adjustRange = adjustRange;
	}
	public Integer getLevel() {
		return level;
	}
	/**
	 * Comparing an unset level after unboxing throws NullPointerException in the same way.
	 */
	public void setLevel(Integer level) {
		this.level = level;
	}
	
}
