/*
 * Holds one material taking part in the offsetting run: its object, material, stock organisation
 * and manufacturing strategy ids, each defaulting to 0, plus a demand-offset code defaulting to
 * "B".
 */
package kd.mmc.mds.common.setoff.infoclass;

/**
 * 参与平推的物料信息：物料的內码、主业务组织、可用物料供给策略
 */
public class MatinvInfo {
	private Long objid = 0L;
	private Long matid = 0L;
	private Long Stockorgid = 0L;
	private Long Manustrategyid = 0L;
	private String demandoffset = "B";

	public Long getObjid() {
		return objid;
	}

	public Long getManustrategyid() {
		return Manustrategyid;
	}

	public String getDemandoffset() {
		return demandoffset;
	}

	public void setObjid(Long objid) {
		this.objid = objid;
	}

	public void setManustrategyid(Long manustrategyid) {
		this.Manustrategyid = manustrategyid;
	}

	public void setDemandoffset(String demandoffset) {
		// An empty string is ignored, so the field keeps its current value, initially "B". A null
		// argument is not equal to "" and so is stored.
		if (!"".equals(demandoffset))
			this.demandoffset = demandoffset;
	}

	public Long getMatid() {
		return matid;
	}

	public void setMatid(Long matid) {
		this.matid = matid;
	}

	public Long getStockorgid() {
		return Stockorgid;
	}

	public void setStockorgid(Long stockorgid) {
		Stockorgid = stockorgid;
	}

}
