package kd.mmc.mds.formplugin.basedata.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.mds.common.util.ClearSetTaskutils;

/**
 * 需求计划处理清空任务: deletes the plan bills (entity number) of the versions in fcvrnnum, as put by
 * ClearMdsPlanDataUtils.
 */
public class ClearMdsPlanDataTask extends AbstractTask {

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		List<QFilter> qFilters = new ArrayList<>(1);
		qFilters.add(new QFilter("fcvrnnum", QCP.in, params.get("fcvrnnum")));
		ClearSetTaskutils.clearDataByFcvrnnumId((String) params.get("number"), qFilters);
	}
}
