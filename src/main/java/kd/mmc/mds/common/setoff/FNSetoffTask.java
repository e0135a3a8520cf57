/*
 * Scheduled task that loads the mds_setofflog record named by the setofflogid parameter and runs
 * FNSetoffByMatid.setOff on it in the task's own thread.
 */
package kd.mmc.mds.common.setoff;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FNSetoffTask extends AbstractTask
{
  public void execute(RequestContext context, Map<String, Object> params)
    throws KDException
  {
    DynamicObject setofflog = BusinessDataServiceHelper.loadSingle(params.get("setofflogid"), "mds_setofflog");
    FNSetoffByMatid soff = new FNSetoffByMatid();
    soff.setOff(setofflog);
  }
}
