/*
 * Attaches a history-use calculation log to the shared general log. For a configured history-use
 * set, the latest existing calculation log is reused. HisUseTask runs synchronously instead when
 * the definition asks for a repeat or no latest log exists. The task returns its log id and any
 * error through the same parameter map it was given, and a positive id is saved onto the general
 * log.
 */
package kd.mmc.mds.common.probability.generalbackup.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.server.realtime.RealtimeJobHandler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.probability.model.GeneralBackupContext;
import kd.mmc.mds.common.probability.model.GeneralBackupDef;
import kd.mmc.mds.common.probability.task.HisUseTask;

import org.apache.commons.collections4.MapUtils;

/**
 * description: generate history use handler
 */
public class GeneralHisUseHandler extends AbstractGeneralBackupCalcHandler {

    @Override
    public void handlerRequest(GeneralBackupContext ctx) {
        //备货计划模型
        GeneralBackupDef def = ctx.getDef();
        //历史用量设置
        Long hisUseSetId = def.getHisusesetId();
        // Zero means no calculation log is known, and the general log then stays unchanged.
        long hisUseLogId = 0;
        String errMsg = null;

        // A null or non-positive set id skips the whole step silently, with no error recorded.
        if (hisUseSetId != null && hisUseSetId > 0) {
            // Only the calculation log flagged latest for this set is considered.
            DynamicObject hisuseLog = BusinessDataServiceHelper.loadSingle("mds_hisusecalclog", "id,latest,hisuseset", new QFilter[]{
                    new QFilter("hisuseset.id", "=", hisUseSetId)
                            .and("latest", "=", true)});

            // Repeat forces a fresh calculation even when a latest log exists.
            if (def.isRepeat() || hisuseLog == null) {
                HisUseTask useTask = new HisUseTask();
                useTask.setMessageHandle(new RealtimeJobHandler());
                Map<String, Object> params = new HashMap<>(16);
                params.put("setid", hisUseSetId);
                //组织
                params.put("curorg.id", ctx.getOrgId());
                //是否登记日志
                params.put("generalBackup", true);
                // Runs in this thread, and afterwards params carries the task's outputs under
                // generalBackup_logid and generalBackup_err.
                useTask.execute(RequestContext.get(), params);
                // The default is 0 when the task put no log id in the map.
                hisUseLogId = MapUtils.getLong(params, "generalBackup_logid", 0L);
                errMsg = MapUtils.getString(params, "generalBackup_err");
                //错误消息
                if (StringUtils.isNotEmpty(errMsg)) {
                    // The error is only recorded on the context and the method continues, so a
                    // positive log id returned with it is still linked.
                    ctx.setErrMsg(errMsg);
                }
            } else {
                hisUseLogId = hisuseLog.getLong("id");
            }
            //设置日志
            if (hisUseLogId > 0) {
                DynamicObject generallog = ctx.getGeneralLog();
                generallog.set("hisusecalclog", hisUseLogId);
                SaveServiceHelper.save(new DynamicObject[]{generallog});
            }
        }


    }

    @Override
    public String getHandlerName() {
        String handlerName = ResManager.loadKDString("\u5386\u53f2\u7528\u91cf\u660e\u7ec6\u8868\u548c\u5386\u53f2\u7528\u91cf\u6c47\u603b\u8868\u5df2\u751f\u6210\u3002", "GeneralHisUseHandler_0", "mmc-mds-common");
        return handlerName;
    }

}
