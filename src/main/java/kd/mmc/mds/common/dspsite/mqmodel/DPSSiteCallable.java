/*
 * Runs one slice of material IDs through the site calculation on a pool thread. The constructor
 * stores the execution record ID, the start time, the scheme definition, the slice and the
 * submitter's request context. call() puts that context on the worker thread, then hands the rest
 * to a new task handler and returns its result through the caller's Future.
 */
package kd.mmc.mds.common.dspsite.mqmodel;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mds.common.dspsite.DPSSiteCalcTaskEventHandler;
import kd.mmc.mds.common.dspsite.DPSSiteTaskResult;

public class DPSSiteCallable implements Callable<DPSSiteTaskResult> {

  private List<Long> materialIdSlices;
  private Long dpssiteexecid;
  private Long starttime;
  private DynamicObject def;
  private RequestContext recon;

  public DPSSiteCallable(
      Long dpssiteexecid,
      Long starttime,
      DynamicObject def,
      List<Long> materialIdSlices,
      RequestContext recon) {
    this.materialIdSlices = materialIdSlices;
    this.dpssiteexecid = dpssiteexecid;
    this.starttime = starttime;
    this.def = def;
    this.recon = recon;
  }

  @Override
  public DPSSiteTaskResult call() throws Exception {

    // This must come before the handler is built, so the handler's work runs under the context
    // captured when the task was created, not the pool thread's own.
    RequestContext.copyAndSet(this.recon);
    DPSSiteCalcTaskEventHandler taskHandler = new DPSSiteCalcTaskEventHandler();
    return taskHandler.handle(dpssiteexecid, starttime, def, this.materialIdSlices);
  }
}
