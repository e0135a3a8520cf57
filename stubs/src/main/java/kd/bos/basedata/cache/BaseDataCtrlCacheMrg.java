// Stands in for the platform: cache of base data control filters.
package kd.bos.basedata.cache;

import kd.bos.cache.CacheFactory;

/** Entries live in the sessionless cache region "bos_basedatactrl", by type and key. */
public final class BaseDataCtrlCacheMrg {

    private static final String TYPE_BASEDATA_FILTER = "basedatafilter";

    private BaseDataCtrlCacheMrg() {
    }

    public static String getType4BaseDataFilter() {
        return TYPE_BASEDATA_FILTER;
    }

    public static void clearCache(String type, String key) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_basedatactrl").remove(type, key);
    }
}
