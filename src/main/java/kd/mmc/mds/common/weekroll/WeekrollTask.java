/*
 * Scheduler entry point that reads weekrollid and runatonce from the job parameters and runs
 * WeekrollMain.execWeekRoll with them.
 */
package kd.mmc.mds.common.weekroll;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * @Description: 周滚动动态任务
 */
public class WeekrollTask extends AbstractTask {

	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		// These keys are the ones createJob puts into the job parameters, where runatonce is
		// false.
		Long weekrollid=(Long)params.get("weekrollid");
		Boolean runatonce=(Boolean)params.get("runatonce");
		WeekrollMain romain=new WeekrollMain();
		romain.execWeekRoll(weekrollid, runatonce);
	}
}
