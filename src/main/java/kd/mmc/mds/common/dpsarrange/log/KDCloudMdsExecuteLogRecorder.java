/*
 * Writes one run-log row (entity "mds_dpsrunlog") for a DPS arrange-set run and copies its state
 * onto the arrange-set record. The constructor loads the arrange set, stores the set id and start
 * time, then calls createLog with an empty message. createLog saves a new log row with calstatus
 * "A" and sets the arrange set's result to "待运算". Each later updateLog call reloads that row by
 * primary key and writes the status, end time, duration and error text. It then saves the row and
 * the same in-memory arrange-set object again.
 */
package kd.mmc.mds.common.dpsarrange.log;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.MDSUtils;

public class KDCloudMdsExecuteLogRecorder {
	private static final Log logger = LogFactory.getLog(KDCloudMdsExecuteLogRecorder.class);
	private final static ORM orm = ORM.create();
	private final static String MDS_DPSRUNLOG = "mds_dpsrunlog";

	private Long dpsarrangesetid;
	private DynamicObject dpsarrangeset;
	private Long starttime;
	private DynamicObject logObj;

	public KDCloudMdsExecuteLogRecorder(Long _dpsarrangesetid, Long _starttime) {

		// The loaded arrange set is kept for the recorder's whole life, and both createLog and
		// updateLog write to this same object.
		dpsarrangeset = BusinessDataServiceHelper.loadSingle(_dpsarrangesetid, "mds_dpsarrangeset");
		this.dpsarrangesetid = _dpsarrangesetid;
		this.starttime = _starttime;
		// Runs last because createLog reads dpsarrangesetid, starttime and dpsarrangeset; if the
		// id is null, logObj stays null and every updateLog call only logs an error.
		this.logObj = createLog("");
	}

	/**
	 * Returns null without saving anything when no set id is known; otherwise it returns the saved
	 * log row, whose primary key updateLog uses to reload it.
	 */
	public final DynamicObject createLog(String errormessage) {
		if (this.dpsarrangesetid == null) {
			logger.error("DPS待排产定义为空，创建日志失败。");
			return null;
		}
		DynamicObject dynamicObject = orm.newDynamicObject(MDS_DPSRUNLOG);
		dynamicObject.set("dpsarrangeset", dpsarrangesetid);
		dynamicObject.set("calstatus", "A");
		dynamicObject.set("starttime", this.starttime);
		dynamicObject.set("enable", 1);
		dynamicObject.set("status", "C");
		dynamicObject.set("errormessage", errormessage);
		SaveServiceHelper.saveOperate(MDS_DPSRUNLOG, new DynamicObject[] { dynamicObject }, OperateOption.create());

		dpsarrangeset.set("result", ResManager.loadKDString("待运算", "KDCloudMdsExecuteLogRecorder_0", "mmc-mds-common"));
		dpsarrangeset.set("detailmsg", errormessage);
		// starttime is epoch milliseconds, so it converts straight to a Date for the arrange set.
		dpsarrangeset.set("starttime", new Date(starttime));
		SaveServiceHelper.update(dpsarrangeset);
		return dynamicObject;

	}

	/**
	 * 更新运行日志及待排产定义的运算结果
	 */
	public void updateLog(String calstatus, Long endtime, String errormessage) {
		if (this.logObj == null) {
			logger.error("日志为空，更新日志失败。");
			return;
		}
		// The log row is reloaded by primary key rather than reusing logObj, so each update starts
		// from the stored state.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(this.logObj.getPkValue(), MDS_DPSRUNLOG);
		dynamicObject.set("calstatus", calstatus);// 记录运算状态
		if (endtime != null) {
			// Duration in seconds from millisecond timestamps: a start of 1000 and an end of 3500
			// give (3500-1000)/1000 = 2.5.
			float sumtime = (endtime - starttime) / 1000f;
			dynamicObject.set("endtime", endtime);// 更新日志结束时间
			dynamicObject.set("sumtime", sumtime);// 计算运算时长
			dpsarrangeset.set("endtime", new Date(endtime));

		}

		// An empty message leaves the earlier error text on both records unchanged, so a later
		// success does not erase it.
		if (MDSUtils.isNotEmpty(errormessage)) {
			dynamicObject.set("errormessage", errormessage);// 运行结果有错误情况，将原因记录
			dpsarrangeset.set("detailmsg", errormessage);

		}

		SaveServiceHelper.update(dynamicObject);
		// Maps status codes A–D to localized result text; any other code leaves the result as it
		// was, but the arrange set is still saved.
		if ("A".equals(calstatus)) {
			dpsarrangeset.set("result", ResManager.loadKDString("待运算", "KDCloudMdsExecuteLogRecorder_0", "mmc-mds-common"));
		} else if ("B".equals(calstatus)) {
			dpsarrangeset.set("result", ResManager.loadKDString("运算中", "KDCloudMdsExecuteLogRecorder_1", "mmc-mds-common"));
		} else if ("C".equals(calstatus)) {
			dpsarrangeset.set("result", ResManager.loadKDString("运算成功", "KDCloudMdsExecuteLogRecorder_2", "mmc-mds-common"));
		} else if ("D".equals(calstatus)) {
			dpsarrangeset.set("result", ResManager.loadKDString("运算错误", "KDCloudMdsExecuteLogRecorder_3", "mmc-mds-common"));
		}
		SaveServiceHelper.update(dpsarrangeset);
	}

}
