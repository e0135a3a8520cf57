/*
 * Runs a snapshot as a scheduled job. The version ids from the params become a string set, keyed
 * by the snapshot type, for FastPhotoCalcTaskUtil.calcFastPhoto. The ids it returns, together with
 * the version ids as longs, go onto a new snapshot log bill, which is then saved.
 */
package kd.mmc.mds.formplugin.basedata.task;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.FastPhotoCalcTaskUtil;
import kd.mmc.mds.common.util.FastPhotoUtils;

/**
 * 快照任务: snapshots the plan data of the versions in billno (of the plan type fastphototype) and
 * records the snapshots of each version on a snapshot log bill.
 */
public class FastPhotoTask extends AbstractTask {

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		// A LinkedHashSet keeps the versions in the order the params list them and drops
		// duplicates.
		Set<String> vids = new LinkedHashSet<>();
		Set<Long> ids = new HashSet<>();
		for (Object id : (Collection<?>) params.get(FastPhotoUtils.CO_NUMBER)) {
			vids.add(String.valueOf(id));
			// Each id must parse as a long; one that does not throws NumberFormatException before
			// any snapshot is taken.
			ids.add(Long.valueOf(String.valueOf(id)));
		}
		Map<String, Set<String>> fpMap = new HashMap<>(1);
		fpMap.put(String.valueOf(params.get(FastPhotoUtils.CO_FASTPHOTOTYPE)), vids);
		// coverflag is passed on as text, or as null when the param is absent.
		Object coverflag = params.get("coverflag");
		Set<Long> vidandpid = FastPhotoCalcTaskUtil.calcFastPhoto(fpMap, coverflag == null ? null : coverflag.toString());

		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("mds_fastphotolog");
		bill.set("createtime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { FastPhotoCalcTaskUtil.createPhotoLogEntry(bill, ids, vidandpid) });
	}
}
