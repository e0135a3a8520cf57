/*
 * Mutable holder for one setoff row. It has plain getters and setters over ids, BigDecimal
 * quantities, status codes and dates, and no logic ties one field to another. Long ids default to
 * 0, quantities to BigDecimal zero, strings to empty or a one-letter code, and every date to the
 * moment the object is built. An untouched field therefore never reads back as null unless a
 * caller stores null. Date getters build a fresh java.sql.Date or Timestamp from the stored
 * millisecond value, or return null when the field is null. A separate list collects name and
 * value tuples added one at a time.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.Tuple;

public class FNSetOffList {
	private long fid = 0L;
	private String fbillno = "";
	/**
	 * Starts as "C" rather than empty, so a row that never calls setFbillstatus still carries that
	 * code.
	 */
	private String fbillstatus = "C";// 单据状态
	private long fcreatorid = 0L;// 制单人
	private long fmodifierid = 0L;// 最后修改人ID
	private long fauditorid = 0L;// 审核人
	private long funitid = 0L;// 基本单位ID

	// 计划单信息
	private long fplanid = 0L;
	private long fplanentryid = 0L;
	private long ftoolid = 0L;// 平衡组
	private long fsetid = 0L;// 分类
	private long fsrcmaterialid = 0L;// 联产品本源物料
	private long fmanufactureid = 0L;

	private long ftrackid = 0L;// 跟踪号
	// 辅助属性
	private long fconfigid = 0;
	private long fprojectid = 0;
	private long fplanscopeid = 0;
	private long fauxpropertyid = 0;
	// 子件辅助属性
	private long fproconfigid = 0;
	private long fproprojectid = 0;
	private long fproplanscopeid = 0;
	private long fproauxpropertyid = 0;
	
	
	/**
	 * Quantities start as new BigDecimal(0) with scale 0, and BigDecimal.equals also compares
	 * scale. So 0 and 0.00 are not equal by equals; use compareTo when testing a quantity against
	 * zero.
	 */
	private BigDecimal fhwremainqty = new BigDecimal(0);// 计划物料汇报数量;
	private BigDecimal fsalremainqty = new BigDecimal(0);// 销售订单剩余数量

	/**
	 * The getter sits above its field's declaration further down the class; Java allows this, and
	 * the field's initializer still runs at construction.
	 */
	public String getFdemandoffset() {
		return fdemandoffset;
	}

	public void setFdemandoffset(String fdemandoffset) {
		this.fdemandoffset = fdemandoffset;
	}

	public BigDecimal getFsalremainqty() {
		return fsalremainqty;
	}

	/**
	 * The reference is stored as given, with no null check, so a caller can replace the zero
	 * default with null.
	 */
	public void setFsalremainqty(BigDecimal fsalremainqty) {
		this.fsalremainqty = fsalremainqty;
	}

	public String getFisqtysetoff() {
		return fisqtysetoff;
	}

	public void setFisqtysetoff(String fisqtysetoff) {
		this.fisqtysetoff = fisqtysetoff;
	}

	/**
	 * These flags are kept as strings, "0" and "A" by default, not booleans or enums, so any
	 * string value is accepted.
	 */
	private String fisqtysetoff = "0";// 剩余非负验证
	private String fdemandoffset = "A";// 需求冲抵

	public long getFsrcmaterialid() {
		return fsrcmaterialid;
	}

	public void setFsrcmaterialid(long fsrcmaterialid) {
		this.fsrcmaterialid = fsrcmaterialid;
	}

	public long getFmanufactureid() {
		return fmanufactureid;
	}

	public void setFmanufactureid(long fmanufactureid) {
		this.fmanufactureid = fmanufactureid;
	}

	public BigDecimal getFhwremainqty() {
		return fhwremainqty;
	}

	public void setFhwremainqty(BigDecimal fhwremainqty) {
		this.fhwremainqty = fhwremainqty;
	}

	public long getFtoolid() {
		return ftoolid;
	}

	public void setFtoolid(long ftoolid) {
		this.ftoolid = ftoolid;
	}

	public long getFsetid() {
		return fsetid;
	}

	public void setFsetid(long fsetid) {
		this.fsetid = fsetid;
	}

	public long getFplanentryid() {
		return fplanentryid;
	}

	public void setFplanentryid(long fplanentryid) {
		this.fplanentryid = fplanentryid;
	}

	public long getFplanid() {
		return fplanid;
	}

	public void setFplanid(long fplanid) {
		this.fplanid = fplanid;
	}

	/**
	 * These three fields have no initializer and take Java's default of 0, the same value the
	 * other ids set explicitly.
	 */
	private long fsetoffverid;// 冲抵版本

	private long forderseq;// 订单建议序号
	private long forderentryid;// 订单分录ID标识
	private BigDecimal fforecastqty = new BigDecimal(0);// 预测数量

	/**
	 * Each new Date() call runs when the object is built, so a fresh row holds the construction
	 * time in every date field, give or take a few milliseconds between fields. A caller that
	 * wants no date must set null.
	 */
	private Date fauditdate = new Date();// 审核日期
	private Date fmodifytime = new Date();// 修改日期//to保留字段
	private Date fcreatetime = new Date();// 制单日期//to保留字段
	private Date fkqdate = new Date();// 关账日期
	/**
	 * The setter takes a java.util.Date but this getter returns a java.sql.Date. The millisecond
	 * value is kept, so a 15:30 time is still in getTime(), while toString() shows only the day.
	 */
	public java.sql.Date getFkqdate() {
		if (this.fkqdate == null) {
			return null;
		}
		// A new object on each call means changes to the returned date do not reach the stored
		// field.
		return new java.sql.Date(this.fkqdate.getTime());
	}

	public void setFkqdate(Date date) {
		// The argument is stored by reference, so later changes to the caller's Date object show
		// up in this row.
		this.fkqdate = date;

	}

	private BigDecimal fexecqty = new BigDecimal(0);// 计划数量

	public BigDecimal getFexecqty() {
		return fexecqty;
	}

	public void setFexecqty(BigDecimal fexecqty) {
		this.fexecqty = fexecqty;
	}

	private String forderno = "";// 订单号
	private long forderid = 0L;// 订单单据头内码
	private String frowno = "";// 订单行号
	private long fmaterialid = 0;// 产品编码
	/**
	 * Zero by default like the other quantities; nothing here links it to fsetoffqty or
	 * fremainqty.
	 */
	private BigDecimal fqty = new BigDecimal(0);// 数量
	
	public BigDecimal getFforecastqty() {
		return fforecastqty;
	}

	public void setFforecastqty(BigDecimal fforecastqty) {
		this.fforecastqty = fforecastqty;
	}

	private Date fokdate = new Date();// 交期

	public java.sql.Date getFokdate() {
		if (this.fokdate == null) {
			return null;
		}
		return new java.sql.Date(this.fokdate.getTime());
	}

	public void setFokdate(Date date) {
		this.fokdate = date;
	}

	private Date ffinishdate = new Date();// 订单完工日期
	private Date ffordate = new Date();// 业务日期

	public java.sql.Date getFfinishdate() {
		if (this.ffinishdate == null) {
			return null;
		}
		return new java.sql.Date(this.ffinishdate.getTime());
	}

	public void setFfinishdate(Date date) {
		this.ffinishdate = date;
	}

	public java.sql.Date getFfordate() {
		if (this.ffordate == null) {
			return null;
		}
		return new java.sql.Date(this.ffordate.getTime());
	}

	public void setFfordate(Date date) {
		this.ffordate = date;
	}

	private BigDecimal fsetoffqty = new BigDecimal(0);// 冲抵数量

	
	private BigDecimal fremainqty = new BigDecimal(0);// 剩余数量
	/**
	 * Starts at construction time like the other dates; only an explicit setFepddate(null) makes
	 * getFepddate return null.
	 */
	private Date fepddate = new Date();// to保留字段,可空不用
	
	
	private Date frpddate = new Date();// to保留字段,可空不用

	public BigDecimal getFremainqty() {
		return fremainqty;
	}

	public void setFremainqty(BigDecimal fremainqty) {
		this.fremainqty = fremainqty;
	}

	public java.sql.Date getFepddate() {
		if (this.fepddate == null) {
			return null;
		}
		return new java.sql.Date(this.fepddate.getTime());
	}

	public void setFepddate(Date date) {
		this.fepddate = date;
	}

	public java.sql.Date getFrpddate() {
		if (this.frpddate == null) {
			return null;
		}
		return new java.sql.Date(this.frpddate.getTime());
	}

	public void setFrpddate(Date date) {
		this.frpddate = date;
	}

	private long fsaleorg = 0L;// 销售组织
	private BigDecimal foutstockqty = new BigDecimal(0);// 出库数量
	private BigDecimal forderremainqty = new BigDecimal(0);// 订单剩余数量
	private long fbilltype = 0L;// 单据类型

	public long getFsaleorg() {
		return fsaleorg;
	}

	public void setFsaleorg(long fsaleorg) {
		this.fsaleorg = fsaleorg;
	}

	public BigDecimal getFoutstockqty() {
		return foutstockqty;
	}

	public void setFoutstockqty(BigDecimal foutstockqty) {
		this.foutstockqty = foutstockqty;
	}

	public BigDecimal getForderremainqty() {
		return forderremainqty;
	}

	public void setForderremainqty(BigDecimal forderremainqty) {
		this.forderremainqty = forderremainqty;
	}

	public long getFbilltype() {
		return fbilltype;
	}

	public void setFbilltype(long fbilltype) {
		this.fbilltype = fbilltype;
	}

	private Date fsendgoodsdate = new Date();// 计划发货日期

	public java.sql.Date getFsendgoodsdate() {
		if (this.fsendgoodsdate == null) {
			return null;
		}
		return new java.sql.Date(this.fsendgoodsdate.getTime());
	}

	public void setFsendgoodsdate(Date date) {
		this.fsendgoodsdate = date;
	}

	/**
	 * Single-letter status code defaulting to "A"; the setter accepts any string.
	 */
	private String forderstatus = "A";

	public String getForderstatus() {
		return forderstatus;
	}

	public void setForderstatus(String forderstatus) {
		this.forderstatus = forderstatus;
	}

	/**
	 * The list reference is final and has no setter, but getFieldSetValueList hands out the live
	 * list. Callers can add, remove or clear entries, and the changes land here directly. The
	 * ArrayList keeps insertion order.
	 */
	private final List<Tuple<String, Object>> fieldSetValueList = new ArrayList<Tuple<String, Object>>();// 自动匹配的字段

	/**
	 * Appends without looking for an existing tuple with the same name, so repeated names stay as
	 * separate entries in the order added.
	 */
	public void addFieldSetValue(Tuple<String, Object> value) {
		this.fieldSetValueList.add(value);
	}

	public List<Tuple<String, Object>> getFieldSetValueList() {
		return this.fieldSetValueList;
	}

	public long getFid() {
		return fid;
	}

	public void setFid(long fid) {
		this.fid = fid;
	}

	public String getFbillno() {
		return fbillno;
	}

	public void setFbillno(String fbillno) {
		this.fbillno = fbillno;
	}

	public String getFbillstatus() {
		return fbillstatus;
	}

	public void setFbillstatus(String fbillstatus) {
		this.fbillstatus = fbillstatus;
	}

	public long getFcreatorid() {
		return fcreatorid;
	}

	public void setFcreatorid(long fcreatorid) {
		this.fcreatorid = fcreatorid;
	}

	public long getFmodifierid() {
		return fmodifierid;
	}

	public void setFmodifierid(long fmodifierid) {
		this.fmodifierid = fmodifierid;
	}

	public long getFauditorid() {
		return fauditorid;
	}

	public void setFauditorid(long fauditorid) {
		this.fauditorid = fauditorid;
	}

	/**
	 * Unlike the java.sql.Date getters, the audit, modify and create times come back as Timestamp,
	 * so the time of day is kept in the value's string form as well.
	 */
	public Timestamp getFauditdate() {
		if (this.fauditdate == null) {
			return null;
		}
		return new Timestamp(this.fauditdate.getTime());
	}

	public void setFauditdate(Date newdate) {
		this.fauditdate = newdate;
	}

	public Timestamp getFmodifytime() {
		if (this.fmodifytime == null) {
			return null;
		}
		return new Timestamp(this.fmodifytime.getTime());
	}

	public void setFmodifytime(Date newdate) {
		this.fmodifytime = newdate;
	}

	public Timestamp getFcreatetime() {
		if (this.fcreatetime == null) {
			return null;
		}
		return new Timestamp(this.fcreatetime.getTime());
	}

	public void setFcreatetime(Date newdate) {
		this.fcreatetime = newdate;
	}

	public String getForderno() {
		return forderno;
	}

	public void setForderno(String forderno) {
		this.forderno = forderno;
	}

	public long getForderid() {
		return forderid;
	}

	public void setForderid(long forderid) {
		this.forderid = forderid;
	}

	public String getFrowno() {
		return frowno;
	}

	public void setFrowno(String frowno) {
		this.frowno = frowno;
	}

	public long getFmaterialid() {
		return fmaterialid;
	}

	public void setFmaterialid(long fmaterialid) {
		this.fmaterialid = fmaterialid;
	}

	public BigDecimal getFqty() {
		return fqty;
	}

	public void setFqty(BigDecimal fqty) {
		this.fqty = fqty;
	}

	public BigDecimal getFsetoffqty() {
		return fsetoffqty;
	}

	public void setFsetoffqty(BigDecimal fsetoffqty) {
		this.fsetoffqty = fsetoffqty;
	}

	/**
	 * The backing field is declared just below; it defaults to construction time, and a null field
	 * makes this getter return null.
	 */
	public java.sql.Date getFsetoffdate() {
		if (this.fsetoffdate == null) {
			return null;
		}
		return new java.sql.Date(this.fsetoffdate.getTime());
	}

	public void setFsetoffdate(Date fsetoffdate) {
		this.fsetoffdate = fsetoffdate;
	}

	private java.util.Date fsetoffdate = new java.util.Date();

	public long getFsetoffverid() {
		return fsetoffverid;
	}

	public void setFsetoffverid(long fsetoffverid) {
		this.fsetoffverid = fsetoffverid;
	}

	public long getForderseq() {
		return forderseq;
	}

	public void setForderseq(long forderseq) {
		this.forderseq = forderseq;
	}

	public long getForderentryid() {
		return forderentryid;
	}

	public void setForderentryid(long forderentryid) {
		this.forderentryid = forderentryid;
	}

	public long getFunitid() {
		return funitid;
	}

	public void setFunitid(long funitid) {
		this.funitid = funitid;
	}

	public long getFtrackid() {
		return ftrackid;
	}

	public void setFtrackid(long ftrackid) {
		this.ftrackid = ftrackid;
	}

	public long getFconfigid() {
		return fconfigid;
	}

	public void setFconfigid(long fconfigid) {
		this.fconfigid = fconfigid;
	}

	public long getFprojectid() {
		return fprojectid;
	}

	public void setFprojectid(long fprojectid) {
		this.fprojectid = fprojectid;
	}

	public long getFplanscopeid() {
		return fplanscopeid;
	}

	public void setFplanscopeid(long fplanscopeid) {
		this.fplanscopeid = fplanscopeid;
	}

	public long getFauxpropertyid() {
		return fauxpropertyid;
	}

	public void setFauxpropertyid(long fauxpropertyid) {
		this.fauxpropertyid = fauxpropertyid;
	}

	public long getFproconfigid() {
		return fproconfigid;
	}

	public void setFproconfigid(long fproconfigid) {
		this.fproconfigid = fproconfigid;
	}

	public long getFproprojectid() {
		return fproprojectid;
	}

	public void setFproprojectid(long fproprojectid) {
		this.fproprojectid = fproprojectid;
	}

	public long getFproplanscopeid() {
		return fproplanscopeid;
	}

	public void setFproplanscopeid(long fproplanscopeid) {
		this.fproplanscopeid = fproplanscopeid;
	}

	public long getFproauxpropertyid() {
		return fproauxpropertyid;
	}

	public void setFproauxpropertyid(long fproauxpropertyid) {
		this.fproauxpropertyid = fproauxpropertyid;
	}

	/**
	 * Unlike the primitive long ids, this is a boxed Long and can be null. A caller that unboxes
	 * it into a long will get a NullPointerException in that case.
	 */
	public Long getFreqmanufactureid() {
		return freqmanufactureid;
	}

	public void setFreqmanufactureid(Long freqmanufactureid) {
		this.freqmanufactureid = freqmanufactureid;
	}

	private Long freqmanufactureid = 0L;

}
