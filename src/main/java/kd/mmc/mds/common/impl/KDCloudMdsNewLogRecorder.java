/*
 * Writes step-by-step execution log rows for one run into t_mds_dpstreelogeentry under a parent
 * record, and stamps that record's end date and total time in t_mds_dpsplanexec. Each write opens
 * its own new transaction, and any exception is logged rather than thrown. An init method inserts
 * a node row and makes it the current node, which also restarts the step timer. createStepLog then
 * adds child rows under that node, each carrying the seconds since the previous step and a running
 * tree sequence. updateResultLog writes the node's result and step time and refreshes the parent
 * record. An init call is expected first, because the current node id and the step timer both
 * start at 0.
 */
package kd.mmc.mds.common.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

public class KDCloudMdsNewLogRecorder {
    private static final Log logger = LogFactory.getLog(KDCloudMdsNewLogRecorder.class);
    public static final DBRoute pur = new DBRoute("pur");
    public static final ORM orm = ORM.create();
    /**
     * Tree sequence given to step rows by getIndex; it starts at 1 and is never reset.
     */
    private Integer index = 1;

    /**
     * Entry id of the current node row: each init replaces it, step rows use it as their parent,
     * and updateResultLog updates that row.
     */
    private Long entryparentid = 0L;
    private Long parentid = null;

    /**
     * Start of the whole run in epoch milliseconds, used for the total seconds.
     */
    private Long inittime = null;

    /**
     * Epoch milliseconds of the last init or step. While it is still 0, an elapsed time equals the
     * whole current epoch value.
     */
    private Long pretime = 0L;

    /**
     * Parameter order: fid (the parent id), fentryid, fseq, parent entry id, tree seq, name,
     * elapsed time, result, detail message.
     */
    private String addsql = "insert into t_mds_dpstreelogeentry(fid,fentryid,fseq,fparententryid,fentrytreeseq,fentrytreename,fentrytreeoperatmin,fentrytreeresult,fentrytreedetailmsg) values(?,?,?,?,?,?,?,?,?)";
    private String updatesql = "update t_mds_dpstreelogeentry set fentrytreeresult = ?,fentrytreeoperatmin = ?,fentrytreedetailmsg = ? where fid = ? and fentryid = ?";

    private String updateMainSql = "update t_mds_dpsplanexec set fenddate = ?,fsummin = ? where fid = ?";


    public KDCloudMdsNewLogRecorder(Long _parentid, Long _inittime) {
        this.parentid = _parentid;
        this.inittime = _inittime;

    }

    public Long genLong() {
        return orm.genLongId("mds_dpsplanexec");
    }

    public void initMDSRunLog(String descinfo) {
        try (TXHandle handle = TX.requiresNew()) {
            entryparentid = genLong();
            // Node rows use parent entry 0, fseq and tree seq of 3, zero time, and empty result
            // and message.
            Object[] objs = new Object[]{parentid, entryparentid, 3, 0, 3, descinfo, 0, "", ""};
            DB.execute(pur, addsql, objs);
            // The timer restarts only when the insert did not throw.
            pretime = System.currentTimeMillis();
        } catch (Exception e) {
            logger.error("初始化物料开始时间出错" + e.getMessage());
        }
    }

    public void initMDSRunLog(String descinfo, int seq) {
        try (TXHandle handle = TX.requiresNew()) {
            entryparentid = genLong();
            Object[] objs = new Object[]{parentid, entryparentid, seq, 0, seq, descinfo, 0, "", ""};
            DB.execute(pur, addsql, objs);
            pretime = System.currentTimeMillis();
        } catch (Exception e) {
            logger.error("初始化物料开始时间出错" + e.getMessage());
        }
    }

    public void initMDSRunLogWithErrorInfo(String descinfo, int seq, String errorInfo) {
        try (TXHandle handle = TX.requiresNew()) {
            entryparentid = genLong();
            Object[] objs = new Object[]{parentid, entryparentid, seq, 0, seq, descinfo, 0, "", errorInfo};
            DB.execute(pur, addsql, objs);
            pretime = System.currentTimeMillis();
        } catch (Exception e) {
            logger.error("初始化物料开始时间出错" + e.getMessage());
        }
    }

    /**
     * Returns the current value, then increments it, so successive calls give 1, 2, 3.
     */
    public Integer getIndex() {
        Integer index = this.index;
        this.index = this.index + 1;
        return index;
    }

    /**
     * 更新当前步骤结果，并写入执行记录的结束时间和总耗时
     */
    public void updateResultLog(String result, String errorinfo) {
        try (TXHandle handle = TX.requiresNew()) {

            Long currtime = System.currentTimeMillis();
            // Milliseconds become seconds; for example, 125500 ms gives 125.5.
            BigDecimal suminterval = BigDecimal.valueOf(currtime - inittime).divide(BigDecimal.valueOf(1000), new MathContext(12));
            BigDecimal stepinterval = BigDecimal.valueOf(currtime - pretime).divide(BigDecimal.valueOf(1000), new MathContext(12));
            // A null message is replaced by a localized placeholder text, so the detail column is
            // never written as null.
            if (errorinfo == null) {
                errorinfo = ResManager.loadKDString("错误信息为空，请联系管理员。", "KDCloudMdsNewLogRecorder_0", "mmc-mds-common", new Object[0]);
            }
            Object[] objs = new Object[]{result, stepinterval, errorinfo, parentid, entryparentid};
            Object[] mainobjs = new Object[]{Calendar.getInstance().getTime(), suminterval, parentid};
            DB.execute(pur, updatesql, objs);

            // The parent's end date and total are overwritten on every call, so the last call's
            // values remain.
            DB.execute(pur, updateMainSql, mainobjs);

        } catch (Exception e) {
            logger.error("更新物料开始时间出错" + e.getMessage());
        }
    }

    public void createStepLog(boolean isParentLog, String stepDesc, String resultinfo, String exceptionInfo) {
        // The interval is taken before the transaction opens. For example, if pretime is 10000 and
        // now is 12345, the interval is 2.345.
        BigDecimal interval = BigDecimal.valueOf(System.currentTimeMillis() - pretime).divide(BigDecimal.valueOf(1000), new MathContext(12));
        try (TXHandle handle = TX.requiresNew()) {
            // The flag decides whether the text goes into the result column or the detail column;
            // fseq is fixed at 1.
            if (isParentLog) {
                //在当前节点下记录步骤结果
                Object[] objs = new Object[]{parentid, genLong(), 1, entryparentid, getIndex(), stepDesc, interval, resultinfo, ""};
                DB.execute(pur, addsql, objs);
            } else {
                //在当前节点下记录步骤异常信息
                Object[] objs = new Object[]{parentid, genLong(), 1, entryparentid, getIndex(), stepDesc, interval, "", exceptionInfo};
                DB.execute(pur, addsql, objs);
            }

            // This is skipped if the insert throws, so the next step's interval would include this
            // one.
            pretime = System.currentTimeMillis();
        } catch (Exception e) {
            logger.error("创建物料开始时间出错" + e.getMessage());
        }
    }


}
