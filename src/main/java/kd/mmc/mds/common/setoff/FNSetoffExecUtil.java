/*
 * Entry points that start a setoff run for a setoff log record, either on a background thread or
 * on the caller's thread. The exec variants pass the record to FNSetoffByMatid.setOff2 through
 * ThreadPools.executeOnceIncludeRequestContext, with the runnable wrapped by
 * ThreadLifeCycleManager, and return before that work finishes. exec2 first creates the log record
 * from the view and tool ids, then reloads it from mds_setofflog by primary key. The setOffTask
 * overloads run setOffByMatidlst2 inline and return its boolean.
 */
package kd.mmc.mds.common.setoff;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

public class FNSetoffExecUtil
{
  private static final String CO_PLANID = "planid";
  private static final String COL_JOBID = "jobid";
  public static final String BASE_TASK = "kd.mmc.mds.common.setoff.FNSetoffTask";
  public static final String CO_BASENUMBER = "number";
  public static final String CO_RUNNINGTYPE = "runningtype";
  private static final Logger logger = Logger.getLogger(FNSetoffExecUtil.class.getName());

  /**
   * Same as exec2 with a version id of 0.
   */
  public static Long exec(List<Long> setofftoolids, IFormView view) {
    return exec2(setofftoolids, Long.valueOf(0L), view);
  }

  public static Long exec2(List<Long> setofftoolids, Long dateverid, IFormView view)
  {
    DynamicObject bill = SetOffCommonUtil.CreateSetoffLogAddShow(view, setofftoolids);
    if (bill != null){
     
      // The background task gets this reloaded record, not the object returned by
      // CreateSetoffLogAddShow.
      DynamicObject lastBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "mds_setofflog");
      if (lastBill != null)
      {
        ThreadPools.executeOnceIncludeRequestContext("FNSetoffExecUtil", ThreadLifeCycleManager.wrapRunnable(() -> {
          FNSetoffByMatid soff = new FNSetoffByMatid();
          soff.setOff2(lastBill, dateverid);
        }));
        // Returns the log id once the task is queued. A result of 0 means no log was created or it
        // could not be reloaded.
        return lastBill.getLong("id");
      }
    }
    return Long.valueOf(0L);
  }

  /**
   * True means only that the task was queued, not that setoff succeeded; a null record gives false
   * and starts nothing.
   */
  public static boolean exec(DynamicObject setofflogbill) {
    if (setofflogbill == null) {
      return false;
    }
    ThreadPools.executeOnceIncludeRequestContext("FNSetoffExecUtil", ThreadLifeCycleManager.wrapRunnable(() -> {
      FNSetoffByMatid soff = new FNSetoffByMatid();
      soff.setOff2(setofflogbill, Long.valueOf(0));
    }));return true;
  }

  public static boolean setOffTask(DynamicObject setoffset, DynamicObject setseq, Long dataverid, Long toolid, List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids)
  {
    FNSetoffByMatid soff = new FNSetoffByMatid();
    return soff.setOffByMatidlst2(setoffset, setseq, dataverid, toolid, matidlst, orderidlst, mdsidlist, manumasterids);
  }

  public static boolean setOffTask(DynamicObject setoffset, DynamicObject setseq, Long dataverid, Long toolid, List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids, Map<String, QFilter> materialQFilter)
  {
    FNSetoffByMatid soff = new FNSetoffByMatid();
    return soff.setOffByMatidlst2(setoffset, setseq, dataverid, toolid, matidlst, orderidlst, mdsidlist, manumasterids, materialQFilter);
  }
}
