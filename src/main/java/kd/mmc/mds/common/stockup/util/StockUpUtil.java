/*
 * Loads one stock-up scheme record by id from mds_stockupscheme through the platform's cached
 * single-object load.
 */
package kd.mmc.mds.common.stockup.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 备料清单计算工具类
 */
public class StockUpUtil {

    /**
     * 获取备料方案模型
     * @param schemeId 方案ID
     * @return 方案对象
     */
    public static DynamicObject getStockUpScheme(long schemeId) {
        return BusinessDataServiceHelper.loadSingleFromCache(schemeId, "mds_stockupscheme");
    }

}
