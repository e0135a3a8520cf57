// Stands in for the platform: a distributed key/value cache of one region; keys may be grouped by type.
package kd.bos.cache;

import java.util.Map;

public class DistributeSessionlessCache {

    private final String region;
    private final DistributeCacheHAPolicy policy;

    DistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        this.region = region;
        this.policy = policy;
    }

    public void put(String key, String value) {
        throw unsupported();
    }

    public void put(String key, String value, int timeoutSeconds) {
        throw unsupported();
    }

    public void put(String type, String key, String value) {
        throw unsupported();
    }

    public void put(String type, String key, String value, int timeoutSeconds) {
        throw unsupported();
    }

    public void put(String type, Map<String, String> keyValues, int timeoutSeconds) {
        throw unsupported();
    }

    public Object get(String key) {
        throw unsupported();
    }

    public Object get(String type, String key) {
        throw unsupported();
    }

    public Map<String, String> getAll(String type) {
        throw unsupported();
    }

    public void remove(String key) {
        throw unsupported();
    }

    public void remove(String type, String key) {
        throw unsupported();
    }

    public void remove(String type, String[] keys) {
        throw unsupported();
    }

    public void removeType(String type) {
        throw unsupported();
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("stand-in: services");
    }
}
