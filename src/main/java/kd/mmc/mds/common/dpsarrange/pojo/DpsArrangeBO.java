/*
 * Carries the working data of one DPS arrange calculation for a single material. It holds grouped
 * SOP and DPS plan data, the calculation dates, the material sets in scope, and the quantity
 * figures for the current week, the current month and the following month. The per-week plan rows
 * are kept in entity. Every field is read and written through plain accessors that store and
 * return the given reference as it is. The nested types shown here implement Serializable, so the
 * whole object can serialize as long as the chosen Map, List and Set implementations can too.
 */
package kd.mmc.mds.common.dpsarrange.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DpsArrangeBO implements Serializable {
	private static final long serialVersionUID = -3628071727089215155L;
	/**
	 * SOP plan data as lists of PlanDataEntity under Long keys, set wholesale through
	 * setSopEntity.
	 */
	private Map<Long, List<PlanDataEntity>> sopEntity;
	/**
	 * DPS plan data in the same shape as sopEntity.
	 */
	private Map<Long, List<PlanDataEntity>> dpsEntity;
	/**
	 * Week and month boundaries for the calculation; the value is replaced as a whole object.
	 */
	private CalcDatePOJO calcDate;
	private List<Date> calcDateList;// 单据实体日期区间
	private Long dpsarrangeset;// Dps待排产方案
	private Date lastupdatetime;// 更新时间
	private Long user;// 用户id
	private Long mitem;// 物料
	private Long pbom;// Mbom物料
	/**
	 * Starts as FALSE rather than null, so getOpenProductFamily returns a non-null value unless
	 * null is set on purpose.
	 */
	private Boolean openProductFamily = Boolean.FALSE;// 产品族是否开启
	private Set<Long> mbomSet;// Mbom物料
	private Set<Long> dpsPlanMaterialSet;// Dps物料
	private Set<Long> dpsPlanMaterialOrgSet;// Dps物料+生产组织
	private Long baseunit;// 基本单位
	/**
	 * None of the BigDecimal quantities below has a default, so each reads as null until it is
	 * set, and callers doing arithmetic have to handle that.
	 */
	private BigDecimal weekdelivery;// 本周交货量
	private BigDecimal avastock;// 可用库存
	private BigDecimal process;// 在制量(未完工)
	private BigDecimal baremargin;// 裸边界
	private BigDecimal weekdelivered;// 本周已交货
	private BigDecimal curMonthDemand;// 本月需求
	private BigDecimal demandsend;// 缺口发货
	private BigDecimal displacement;// 需求位移
	private BigDecimal waitdisplace;// 待位移
	private BigDecimal predisplace;// 位移至下期
	private BigDecimal monegap;// 本月缺口
	private BigDecimal mtwodemand;// 次2月需求
	private BigDecimal mtwopredisplace;// 位移(留挂于次2月)
	private BigDecimal mtwogap;// 次2月缺口

	private List<DpsArrangeEntityPO> entity;// 单据实体

	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

	public Long getUser() {
		return user;
	}

	public void setUser(Long user) {
		this.user = user;
	}

	public Long getMitem() {
		return mitem;
	}

	public void setMitem(Long mitem) {
		this.mitem = mitem;
	}

	public Long getPbom() {
		return pbom;
	}

	public void setPbom(Long pbom) {
		this.pbom = pbom;
	}

	public Long getBaseunit() {
		return baseunit;
	}

	public void setBaseunit(Long baseunit) {
		this.baseunit = baseunit;
	}

	public BigDecimal getWeekdelivery() {
		return weekdelivery;
	}

	public void setWeekdelivery(BigDecimal weekdelivery) {
		this.weekdelivery = weekdelivery;
	}

	public BigDecimal getAvastock() {
		return avastock;
	}

	public void setAvastock(BigDecimal avastock) {
		this.avastock = avastock;
	}

	public BigDecimal getProcess() {
		return process;
	}

	public void setProcess(BigDecimal process) {
		this.process = process;
	}

	public BigDecimal getBaremargin() {
		return baremargin;
	}

	public void setBaremargin(BigDecimal baremargin) {
		this.baremargin = baremargin;
	}

	public BigDecimal getWeekdelivered() {
		return weekdelivered;
	}

	public void setWeekdelivered(BigDecimal weekdelivered) {
		this.weekdelivered = weekdelivered;
	}

	public BigDecimal getDemandsend() {
		return demandsend;
	}

	public void setDemandsend(BigDecimal demandsend) {
		this.demandsend = demandsend;
	}

	public BigDecimal getDisplacement() {
		return displacement;
	}

	public void setDisplacement(BigDecimal displacement) {
		this.displacement = displacement;
	}

	public BigDecimal getWaitdisplace() {
		return waitdisplace;
	}

	public void setWaitdisplace(BigDecimal waitdisplace) {
		this.waitdisplace = waitdisplace;
	}

	public BigDecimal getPredisplace() {
		return predisplace;
	}

	public void setPredisplace(BigDecimal predisplace) {
		this.predisplace = predisplace;
	}

	public BigDecimal getMonegap() {
		return monegap;
	}

	public void setMonegap(BigDecimal monegap) {
		this.monegap = monegap;
	}

	public BigDecimal getMtwodemand() {
		return mtwodemand;
	}

	public void setMtwodemand(BigDecimal mtwodemand) {
		this.mtwodemand = mtwodemand;
	}

	public BigDecimal getMtwopredisplace() {
		return mtwopredisplace;
	}

	public void setMtwopredisplace(BigDecimal mtwopredisplace) {
		this.mtwopredisplace = mtwopredisplace;
	}

	public BigDecimal getMtwogap() {
		return mtwogap;
	}

	public void setMtwogap(BigDecimal mtwogap) {
		this.mtwogap = mtwogap;
	}

	public List<DpsArrangeEntityPO> getEntity() {
		return entity;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through getEntity.
	 */
	public void setEntity(List<DpsArrangeEntityPO> entity) {
		this.entity = entity;
	}

	public Long getDpsarrangeset() {
		return dpsarrangeset;
	}

	public void setDpsarrangeset(Long dpsarrangeset) {
		this.dpsarrangeset = dpsarrangeset;
	}

	public Set<Long> getMbomSet() {
		return mbomSet;
	}

	/**
	 * Like the other collection setters, this keeps the given set by reference rather than copying
	 * it.
	 */
	public void setMbomSet(Set<Long> mbomSet) {
		this.mbomSet = mbomSet;
	}

	public Set<Long> getDpsPlanMaterialSet() {
		return dpsPlanMaterialSet;
	}

	public void setDpsPlanMaterialSet(Set<Long> dpsPlanMaterialSet) {
		this.dpsPlanMaterialSet = dpsPlanMaterialSet;
	}

	public Map<Long, List<PlanDataEntity>> getSopEntity() {
		return sopEntity;
	}

	public void setSopEntity(Map<Long, List<PlanDataEntity>> sopEntity) {
		this.sopEntity = sopEntity;
	}

	public Map<Long, List<PlanDataEntity>> getDpsEntity() {
		return dpsEntity;
	}

	public void setDpsEntity(Map<Long, List<PlanDataEntity>> dpsEntity) {
		this.dpsEntity = dpsEntity;
	}

	public Set<Long> getDpsPlanMaterialOrgSet() {
		return dpsPlanMaterialOrgSet;
	}

	public void setDpsPlanMaterialOrgSet(Set<Long> dpsPlanMaterialOrgSet) {
		this.dpsPlanMaterialOrgSet = dpsPlanMaterialOrgSet;
	}

	/**
	 * Returns the Boolean object, so unboxing it fails only if null was passed to the setter.
	 */
	public Boolean getOpenProductFamily() {
		return openProductFamily;
	}

	public void setOpenProductFamily(Boolean openProductFamily) {
		this.openProductFamily = openProductFamily;
	}

	public CalcDatePOJO getCalcDate() {
		return calcDate;
	}

	public void setCalcDate(CalcDatePOJO calcDate) {
		this.calcDate = calcDate;
	}

	public List<Date> getCalcDateList() {
		return calcDateList;
	}

	public void setCalcDateList(List<Date> calcDateList) {
		this.calcDateList = calcDateList;
	}

	/**
	 * Current-month demand sits beside monegap and the next-month fields; all are plain holders
	 * with no calculation here.
	 */
	public BigDecimal getCurMonthDemand() {
		return curMonthDemand;
	}

	public void setCurMonthDemand(BigDecimal curMonthDemand) {
		this.curMonthDemand = curMonthDemand;
	}

}
