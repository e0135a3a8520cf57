/*
 * Carries one item record for the offsetting run together with the ids that locate it: a main id,
 * an extension-page id, and material, version and entry ids, each defaulting to 0, plus a
 * lead-time date. It is a plain holder that callers fill through setters and read back, and
 * nothing here links the fields to each other.
 */
package kd.mmc.mds.common.setoff.infoclass;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class NDBInfo {
	/**
	 * Stays null until setItemobj is called; no id field is derived from it.
	 */
	private DynamicObject itemobj;
	private Long mainid = 0L;// 物料主控页面id
	private Long newmainid = 0L;// 延伸页面id
	/**
	 * Unlike the Long ids, this has no default and stays null until set.
	 */
	private Date reDate;// 提前期日期
	private Long matid = 0L;
	private Long verid = 0L;
	private Long entryid = 0L;

	public Long getNewmainid() {
		return newmainid;
	}

	public void setNewmainid(Long newmainid) {
		this.newmainid = newmainid;
	}

	public Long getMatid() {
		return matid;
	}

	public void setMatid(Long matid) {
		this.matid = matid;
	}

	public Long getVerid() {
		return verid;
	}

	public void setVerid(Long verid) {
		this.verid = verid;
	}

	public Long getEntryid() {
		return entryid;
	}

	public void setEntryid(Long entryid) {
		this.entryid = entryid;
	}

	public Long getMainid() {
		return mainid;
	}

	public void setMainid(Long mainid) {
		this.mainid = mainid;
	}

	public DynamicObject getItemobj() {
		return itemobj;
	}

	public void setItemobj(DynamicObject itemobj) {
		this.itemobj = itemobj;
	}

	public Date getReDate() {
		return reDate;
	}

	public void setReDate(Date reDate) {
		this.reDate = reDate;
	}
}
