/*
 * Runs one batch of set-off work as an event of a distributed BatchTask and advances the shared
 * progress figure. execute unpacks the parameter map that FNTask.setoff builds under the same keys
 * and calls FNSetoffExecUtil.setOffTask for that batch. setSpeed then adds the batch size to the
 * finished count held in the MDSJobCache seeded by FNTask, recomputes the percentage and writes it
 * to the set-off log row.
 */
package kd.mmc.mds.common.setoff.fntask;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mmc.mds.common.setoff.FNSetoffExecUtil;
import kd.mmc.mds.common.util.MDSJobCache;
import kd.mmc.mds.common.batchtask.BatchTaskEvent;

public class FNSetOffEvent implements BatchTaskEvent {
    private static final Log logger = LogFactory.getLog(FNSetOffEvent.class);

    @Override
    public void execute(Map params) {

        DynamicObject setoffsetL = (DynamicObject) params.get("setoffsetL");
        DynamicObject setseqL = (DynamicObject) params.get("setseqL");
        Long toolIdL = (Long) params.get("toolIdL");
        Long dataveridL = (Long) params.get("dataveridL");
        Long setoffLogIdL = (Long) params.get("setoffLogIdL");

        Map<Long, Set<Long>> manumasteridsL = (Map<Long, Set<Long>>) params.get("manumasteridsL");
        List<Long> materialIds = (List<Long>) params.get("materialIds");
        //分组条件
        Map<String, QFilter> matQFilter = (Map<String, QFilter>) params.get("matQFilter");

        FNSetoffExecUtil.setOffTask(setoffsetL,setseqL,dataveridL,toolIdL,materialIds,null,null,manumasteridsL,matQFilter);
        setSpeed(setoffLogIdL,materialIds.size());
    }

    /**
     * Progress is baseperL plus perL times finishL divided by totalL, truncated toward zero: with
     * base 20, per 60, total 1000 and finish 250, the stored value is 35. A missing cache key, a
     * zero total or a failed update is logged as a warning and does not fail the batch.
     */
    private void setSpeed(Long logid,int icount)
    {
        try
        {
            MDSJobCache cache = new MDSJobCache("setoff" + logid);
            int per = Integer.parseInt(cache.get("perL"));
            int baseper = Integer.parseInt(cache.get("baseperL"));
            int total = Integer.parseInt(cache.get("totalL"));
            // The finished count is read, incremented and written back, so later batches build on
            // the count left by earlier ones.
            int finish = Integer.parseInt(cache.get("finishL")) + icount;
            cache.put("finishL", String.valueOf(finish));
            Double perd = (double) per;
            Double basePerd = (double) baseper;
            Double finishd = (double) finish;
            Double totald = (double) total;


            double tmpcount2 = finishd / totald;
            double tmpcount = basePerd + perd * tmpcount2 ;
            BigDecimal doublePre = BigDecimal.valueOf(tmpcount);
            int curPer = doublePre.setScale(0, BigDecimal.ROUND_DOWN).
                    intValue();

            DB.update(DBRoute.of("scm"),"update t_mds_setofflog set fcalculatepro=? where fid=?",new Object[]{
                    curPer,logid
            });
        }catch (Exception e)
        {
            logger.warn(e.getMessage());
        }

    }
}
