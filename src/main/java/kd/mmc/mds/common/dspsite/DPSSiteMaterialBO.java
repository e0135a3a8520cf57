package kd.mmc.mds.common.dspsite;

import java.io.Serializable;
import java.util.List;

import kd.mmc.mds.common.impl.KDCloudMdsNewLogRecorder;

/*
 * 物料Key实体类
 */
public class DPSSiteMaterialBO implements Serializable {

	/**
	 * Every field starts as null, and the setters accept null without checks.
	 */
	private Long materialid = null;// 物料ID

	private Long basedataid = null;// 物料基础资料ID
	
	private Long siteschemeid = null; // 计划方案ID
	
	/**
	 * A Boolean rather than a boolean, so an unset value (null) stays distinct from false.
	 */
	private Boolean quota = null;     // 是否配额
	
	private Long dummysiteid = null;  // 虚拟仓ID

	private Long fnschemeid = null;  // 组织资金方案定义上ID
	
	/**
	 * Holds the snapshot scheme id separately from siteschemeid. Callers choose which one a lookup
	 * uses.
	 */
	private Long snapshotschemeid = null;  // 快照id;
	
	private KDCloudMdsNewLogRecorder logger = null;  // 日志记录
	
	/**
	 * The list passed to setSaleorders is stored as given, so later changes by the caller are
	 * visible through getSaleorders.
	 */
	private List<DPSSiteSaleOrderBO> saleorders = null; //需求数据

	/**
	 * @return the siteschemeid
	 */
	public Long getSiteschemeid() {
		return siteschemeid;
	}

	/**
	 * @param siteschemeid the siteschemeid to set
	 */
	public void setSiteschemeid(Long siteschemeid) {
		this.siteschemeid = siteschemeid;
	}

	/**
	 * @return the quota
	 */
	public Boolean getQuota() {
		return quota;
	}

	/**
	 * @param quota the quota to set
	 */
	public void setQuota(Boolean quota) {
		this.quota = quota;
	}

	/**
	 * @return the dummysiteid
	 */
	public Long getDummysiteid() {
		return dummysiteid;
	}

	/**
	 * @param dummysiteid the dummysiteid to set
	 */
	public void setDummysiteid(Long dummysiteid) {
		this.dummysiteid = dummysiteid;
	}

	/**
	 * @return the basedataid
	 */
	public Long getBasedataid() {
		return basedataid;
	}

	/**
	 * @param basedataid the basedataid to set
	 */
	public void setBasedataid(Long basedataid) {
		this.basedataid = basedataid;
	}

	/**
	 * @return the materialid
	 */
	public Long getMaterialid() {
		return materialid;
	}

	/**
	 * @param materialid the materialid to set
	 */
	public void setMaterialid(Long materialid) {
		this.materialid = materialid;
	}

	/**
	 * @return the saleorders
	 */
	public List<DPSSiteSaleOrderBO> getSaleorders() {
		return saleorders;
	}

	/**
	 * @param saleorders the saleorders to set
	 */
	public void setSaleorders(List<DPSSiteSaleOrderBO> saleorders) {
		this.saleorders = saleorders;
	}

	/**
	 * @return the logger
	 */
	public KDCloudMdsNewLogRecorder getLogger() {
		return logger;
	}

	/**
	 * @param logger the logger to set
	 */
	public void setLogger(KDCloudMdsNewLogRecorder logger) {
		this.logger = logger;
	}

	/**
	 * @return the fnschemeid
	 */
	public Long getFnschemeid() {
		return fnschemeid;
	}

	/**
	 * @param fnschemeid the fnschemeid to set
	 */
	public void setFnschemeid(Long fnschemeid) {
		this.fnschemeid = fnschemeid;
	}

	/**
	 * @return the snapshotschemeid
	 */
	public Long getSnapshotschemeid() {
		return snapshotschemeid;
	}

	/**
	 * @param snapshotschemeid the snapshotschemeid to set
	 */
	public void setSnapshotschemeid(Long snapshotschemeid) {
		this.snapshotschemeid = snapshotschemeid;
	}

}
