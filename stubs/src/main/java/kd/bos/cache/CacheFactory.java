// Stands in for the platform: hands out caches.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final String DEFAULT_REGION = "default";

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return new DistributeSessionlessCache(DEFAULT_REGION, null);
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache(region, null);
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return new DistributeSessionlessCache(region, policy);
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
