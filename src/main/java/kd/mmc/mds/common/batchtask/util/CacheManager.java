/*
 * Thin per-calculation view over one shared distributed cache region: each instance uses its
 * calcId as the group, so all keys for a calculation live together and can be removed at once.
 */
package kd.mmc.mds.common.batchtask.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.mmc.mds.common.batchtask.model.BatchTaskConst;

public class CacheManager {
    /**
     * Static, so every CacheManager in the JVM uses the same cache object for the batch-task
     * region.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BatchTaskConst.CACHE_REGION);

    private String cachePrefix;

    public CacheManager(String calcId) {
        this.cachePrefix = calcId;
    }

    public void put(String key, String value) {
        cache.put(cachePrefix, key, value);
    }

    public void put(String key, String value, int timeoutSeconds) {
        cache.put(cachePrefix, key, value, timeoutSeconds);
    }

    public String get(String key) {
       // The cast assumes only strings are stored under these keys, which holds for both put
       // methods in this class.
       return (String) cache.get(cachePrefix, key);
    }

    public void remove(String key){
        cache.remove(cachePrefix, key);
    }
    public void removeAll(){
        // Removes every key of this calcId's group, including the fail, interrupt and master-alive
        // flags.
        cache.removeType(cachePrefix);
    }
}
