/*
 * Runs one site-scheme execution as a batch task. It reads the material IDs, execution record ID,
 * start time and scheme ID from the parameter map, loads the scheme's settings once, cuts the
 * materials into slices and submits one callable per slice to the shared pool. It then waits on
 * each future in submission order and gathers the messages of results that are not OK into one
 * business exception. A thread failure ends the wait at once with its own exception.
 */
package kd.mmc.mds.common.dspsite.mqmodel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mds.common.dspsite.DPSSiteTaskResult;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.SliceUtil;
import kd.mmc.mds.common.batchtask.BatchTaskEvent;

/**
 * 需求定点方案执行事件
 *
 */
public class DPSSiteEvent implements BatchTaskEvent {

  // 定点计算线程池
  private static ExecutorService exec =
      ThreadPools.newCachedExecutorService("MDS_DPS_SITE", 5, 10);

  @SuppressWarnings("rawtypes")
  @Override
  public void execute(Map params) throws KDException {
    // 物料ID
    List<Long> materialIdSlices = (List<Long>) params.get("materialIdSlices");
    // 执行记录ID
    Long dpssiteexecid = (Long) params.get("dpssiteexecid");
    // 开始时间
    Long starttime = (Long) params.get("starttime");
    // 方案ID
    Long dpssiteschemeid = (Long) params.get("dpssiteschemeid");
    QFilter filter = new QFilter("id", "=", dpssiteschemeid);
    String selectFields =
        "dataversion.id,salorderst.id,sitebasedata.id,isquota,dummysite.id,materialgroup,setoffsetting.id";
    QFilter[] filters = new QFilter[] { filter };
    DynamicObject def =
        BusinessDataServiceHelper.loadSingle("mds_siteschemedef", selectFields, filters);
    // The worker count comes from the MDS system config and defaults to "3"; a value that is not a
    // number makes parseInt throw before any work is submitted.
    int dpssiteworkers = Integer.parseInt(MDSUtils.getMdsSysConfig("dpssiteworkers", "3"));

    int slicesSize = getSlicesSize(materialIdSlices.size(), dpssiteworkers);
    List<List<Long>> slices = SliceUtil.slice(new ArrayList<>(materialIdSlices), slicesSize);
    List<Future> futures = new LinkedList<>();
    for (List<Long> slice : slices) {
      DPSSiteCallable callable =
          new DPSSiteCallable(dpssiteexecid, starttime, def, slice, RequestContext.get());
      @SuppressWarnings("unchecked")
      Future<DPSSiteTaskResult> future = exec.submit(callable);
      futures.add(future);
    }
    StringBuilder errMsg = new StringBuilder();
    // Every slice is submitted before any wait starts, so all of them run at the same time, but
    // errors are read in list order.
    for (Future future : futures) {
      try {
        DPSSiteTaskResult result = (DPSSiteTaskResult) future.get();
        if (!result.isOK()) {
          errMsg.append(result.getMsg()).append("\r\n");
        }
      } catch (Exception e) {
        // The first future that fails ends the loop, so messages already gathered from earlier
        // slices are dropped from this exception.
        throw new KDBizException(
            String.format(
                ResManager.loadKDString(
                    "子任务线程执行失败。错误信息:%s", "DPSSiteEvent_1", "mmc-mds-common", new Object[0]),
                e.getMessage()));
      }
    }

    if (errMsg.length() > 0) {
      throw new KDBizException(errMsg.toString());
    }
  }

  /**
   * Returns the slice length, rounded up so the number of slices does not exceed the worker count.
   * For example, 10 materials on 3 workers gives (10+3)/3 = 4, while 9 on 3 gives 3. When there
   * are fewer materials than workers, such as 2 on 3, or one worker or fewer, the whole list is
   * one slice, and an empty list returns 0.
   */
  private int getSlicesSize(int total, int dpssiteworkers) {
    if (dpssiteworkers <= 1) {
      return total;
    }
    if (total < dpssiteworkers) {
      return total;
    } else if (total % dpssiteworkers == 0) {
      return total / dpssiteworkers;
    } else {
      return (total + dpssiteworkers) / dpssiteworkers;
    }
  }
}
