/*
 * Drives a set-off run over batches of material ids and reports its percentage in t_mds_setofflog.
 * The constructor reads the log's current percentage as a base and chooses local or distributed
 * mode from the setofflocalmodel config. It also creates a BatchTask registered with FNSetOffEvent
 * and seeds an MDSJobCache, keyed by the log id, with the progress figures. Callers call setoff
 * for each batch and then waitForDone. In local mode setoff does the work and updates progress
 * itself; in distributed mode it only queues events, which waitForDone starts and which update
 * progress through the cache.
 */
package kd.mmc.mds.common.setoff.fntask;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ThreadLocals;
import kd.mmc.mds.common.setoff.FNSetoffExecUtil;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.util.MDSJobCache;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.batchtask.BatchTask;

public class FNTask {

    /**
     * 总数据
     */
    private int totalL = 0;
    /**
     * Percentage already recorded on the log when this run began; this run's progress is added on
     * top of it.
     */
    private int baseperL = 0;
    private int finishL = 0;
    /**
     * Percentage points this run may add, spread over totalL materials.
     */
    private int perL = 0;
    private BatchTask task = null;
    private MDSJobCache cache = null;
    private DynamicObject setoffsetL = null;
    private DynamicObject setseqL = null;
    private Long setoffLogIdL = null;
    private Long toolIdL = null;
    private Long dataveridL = null;
    /**
     * Batch size read in the constructor from setoffsize with default 500; a non-numeric value
     * also gives 500.
     */
    private  int runcount;//冲减数量控制

    public int  getRuncount() {
        return runcount;
    }

    final void setRuncount(int runcount) {
        this.runcount = runcount;
    }

    private boolean localmodel=true;

    private static final Log logger = LogFactory.getLog(FNTask.class);

     public boolean isLocalmodel() {
        return localmodel;
    }
    private Map<Long, Set<Long>> manumasteridsL = null;


    public FNTask(int per, int total,
             Long dataverid, DynamicObject setoffset,
             DynamicObject setseq, Long setoffLogId,
             Long toolId, Set<Long> orderidlst, Set<Long> mdsidlist,Map<Long, Set<Long>> manumasterids) {


        this.manumasteridsL = manumasterids;
        this.setoffLogIdL = setoffLogId;
        this.toolIdL = toolId;
        this.setoffsetL = setoffset;
        this.setseqL = setseq;
        this.perL =per;
        this.baseperL=getBasePercent(setoffLogId);
        // Only the exact text "true" selects local mode, and the default is true.
        this.localmodel="true".equals(MDSUtils.getMdsSysConfig("setofflocalmodel","true"));
        try {
            int setcount=Integer.parseInt(MDSUtils.getMdsSysConfig("setoffsize","500"));
            this.setRuncount(setcount);
        }catch (Exception e)
        {
            this.setRuncount(500);
        }
        this.totalL =total;
        this.finishL = 0;
        this.dataveridL = dataverid;
        // Task and cache are created in both modes; the cache keys written below must match those
        // read by FNSetOffEvent.setSpeed.
        task = BatchTask.create("SetOffRun");
        task.setQueueName("kd.mmc.mds.framework.safestock.mds_queue");
        task.registBizClass(FNSetOffEvent.class);
        cache = new MDSJobCache("setoff" + setoffLogId);
        cache.put("perL",String.valueOf(perL));
        cache.put("totalL",String.valueOf(totalL));
        cache.put("finishL","0");
        cache.put("baseperL",String.valueOf(baseperL));
    }

    public void FNTaskx(int per, int total,
                       DynamicObject setoffset,
                       DynamicObject setseq, Long setoffLogId,
                       Long toolId, Set<Long> orderidlst, Set<Long> mdsidlist,Map<Long, Set<Long>> manumasterids) {

    }

    /**
     * 统一的任务id
     */

    public String taskid() {
       return SetOffCommonUtil.getDateString();
    }

    public void setoff(List<Long> materialIds, Map<String, QFilter> matQFilter) {

        /**
         * 判断是否中断：
         * 是否存在C
         */
        String execstat = SetOffCommonUtil.getExecStat(setoffLogIdL);
        if ("C".equals(execstat)) {
            return;
        }

        // A failure in either mode is logged and rethrown as KDBizException with the same message.
        // The finally block releases thread locals even when the distributed branch returns early.
        try {
           if(this.localmodel) {
               FNSetoffExecUtil.setOffTask(setoffsetL, setseqL, dataveridL, toolIdL, materialIds, null, null, manumasteridsL, matQFilter);
           } else {
            Map params = new HashMap();
            params.put("setoffsetL", setoffsetL);
            params.put("setseqL", setseqL);
            params.put("setoffLogIdL", setoffLogIdL);
            params.put("dataveridL", dataveridL);
            params.put("toolIdL", toolIdL);
            params.put("manumasteridsL", manumasteridsL);
            params.put("materialIds", materialIds);
            params.put("matQFilter", matQFilter);


            // Events are only queued here; they run when waitForDone calls startTask.
            task.addEvent(params);
            // 分布式模式下进度由事件自行更新
            return;
           }

        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new KDBizException(e.getMessage());
        } finally {
            ThreadLocals.release();
        }

        // Reached only in local mode, after setOffTask has completed for this batch.
        this.finishL += materialIds.size();

        Double per = (double) this.perL;
        Double basePer = (double) this.baseperL;
        Double finished = (double) this.finishL;
        Double total = (double) this.totalL;


        // Example: with perL 60, baseperL 20, totalL 1000 and batches of 250, successive calls
        // store 35, 50 and 65. A total of zero gives an infinite or NaN value, which
        // BigDecimal.valueOf rejects with NumberFormatException.
        double tmpcount2 = finished / total;
        double tmpcount = basePer + per * tmpcount2;
        BigDecimal doublePre = BigDecimal.valueOf(tmpcount);
        int curPer = doublePre.setScale(0, BigDecimal.ROUND_DOWN).
                intValue();
        // Capped at 100 in case finishL exceeds totalL or the base plus per goes past 100.
        if (curPer > 100) {
            curPer = 100;
        }

        updateSpeed(this.setoffLogIdL, curPer);
    }

    public void setoff(List<Long> materialIds) {

        setoff(materialIds, null);
    }


    /**
     * Must follow the last setoff in distributed mode, since queued events run only from here; in
     * local mode it does nothing. terminate always follows startTask, but the cache is cleared
     * only when startTask succeeds, because a failure is rethrown first.
     */
    public void waitForDone() {
       if(!this.localmodel)
       {
           if (task != null) {
               try {
                   logger.info("冲减BatchTask分布式计算调度开始...");
                   task.startTask();
                   logger.info("冲减BatchTask分布式计算调度结束...");

               } catch (Exception e) {
                   logger.error("冲减BatchTask分布式计算出错：" + e.getMessage(), e);
                   throw new KDBizException(e.getMessage());
               } finally {
                   task.terminate();

               }
               try {
                   if (cache != null) {
                       cache.clear();
                   }
               } catch (Exception e) {
                   logger.info("setoffcache释放失败：" + e.getMessage());
               }
           }
       }


    }


    /**
     * Returns the log row's current fcalculatepro, or 0 when no row has that id, so a run
     * continues from the progress already recorded.
     */
    private static int getBasePercent(Long setoffLogId) {

        return DB.query(DBRoute.of("scm"), "select fcalculatepro from t_mds_setofflog where fid=?", new Object[]{
                setoffLogId}, rs -> {
            if (rs.next()) {

                return rs.getInt(1);
            } else {
                return 0;
            }
        });
    }

    /**
     * Overwrites fcalculatepro on the log row with the given value and applies no range check of
     * its own.
     */
    public static void updateSpeed(Long setoffLogId, int curPer) {
        DB.update(DBRoute.of("scm"), "update t_mds_setofflog set fcalculatepro=? where fid=?", new Object[]{
                curPer, setoffLogId
        });
    }

}
