/*
 * Runs a stock-up scheme. execute reads the scheme id from params stockupscheme.id, loads the
 * scheme and checks that its data fetch set targets mds_stockupstatus. It then fetches the data,
 * adds the scheme's database fields through StockUpStatusHelper and saves the result into
 * mds_stockupstatus. Progress is reported at 0, 10, 15, 50 and 100 percent, and a missing scheme
 * or wrong target ends the run at 100 with a message rather than an exception.
 */
package kd.mmc.mds.common.stockup.task;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.mds.common.algorithm.db.DataSetSaver;
import kd.mmc.mds.common.datafetch.DataFetchUtil;
import kd.mmc.mds.common.stockup.util.StockUpStatusHelper;
import kd.mmc.mds.common.stockup.util.StockUpUtil;

/**
 * 备货状态计算运算
 */
public class StockUpStatusTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(StockUpStatusTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("获取备货方案", "StockUpStatusTask_1", "mmc-mds-common"), null);
        Object idObj = params.get("stockupscheme.id");
        long schemeId = getSchemeId(idObj);

        DynamicObject scheme = StockUpUtil.getStockUpScheme(schemeId);
        // A scheme that cannot be loaded ends the run here, before any data is fetched or saved.
        if (scheme == null) {
            feedbackProgress(100, ResManager.loadKDString("备货方案定义不存在。", "StockUpStatusTask_0", "mmc-mds-common"), null);
            return;
        }
        feedbackProgress(10, ResManager.loadKDString("备货方案定义加载完毕。", "StockUpStatusTask_2", "mmc-mds-common"), null);
        long datafetchsetId = scheme.getLong("datafetchset.id");
        String targetEntityName = DataFetchUtil.getTargetEntityName(datafetchsetId);
        if (!supportEntity(targetEntityName)) {
            feedbackProgress(100, ResManager.loadKDString("备货方案定义目标实体有误。", "StockUpStatusTask_6", "mmc-mds-common"),
                    null);
            return;
        }
        feedbackProgress(15, ResManager.loadKDString("根据取数方案加载数据", "StockUpStatusTask_3", "mmc-mds-common"), null);
        DataSet dataSet = DataFetchUtil.fetchDataBySetId(datafetchsetId);
        feedbackProgress(50, ResManager.loadKDString("数据加载完成，开始生成备货清单。", "StockUpStatusTask_4", "mmc-mds-common"),
                null);
        dataSet = StockUpStatusHelper.addToDBField(dataSet, schemeId);

        // Writes into mds_stockupstatus, the only target entity supportEntity accepts.
        DataSetSaver saver = new DataSetSaver("mds_stockupstatus");
        saver.init();
        saver.save(dataSet);
        feedbackProgress(100, ResManager.loadKDString("备货清单生成成功。", "StockUpStatusTask_5", "mmc-mds-common"), null);
    }

    private boolean supportEntity(String targetEntityName) {
        return "mds_stockupstatus".equals(targetEntityName);
    }

    /**
     * Accepts only a String or a Long. Any other type, a null or an unparsable string yields 0,
     * with a progress message for null and unparsable values, and execute still goes on to look up
     * scheme 0.
     */
    private long getSchemeId(Object idObj) {
        long schemeId = 0;
        if (idObj == null) {
            feedbackProgress(100, ResManager.loadKDString("备货方案定义不存在。", "StockUpStatusTask_0", "mmc-mds-common"), null);
        } else {
            if (idObj instanceof String) {
                try {
                    schemeId = Long.parseLong((String) idObj);
                } catch (Exception e) {
                    String msg = e.getMessage();
                    logger.error(msg);
                    feedbackProgress(100, ResManager.loadKDString("备货方案定义不存在。", "StockUpStatusTask_0", "mmc-mds-common"),
                            null);
                }
            } else if (idObj instanceof Long) {
                schemeId = (Long) idObj;
            }
        }
        return schemeId;
    }

}
