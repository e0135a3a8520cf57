// Stands in for the platform: a distributed key/value cache of one region; keys may be grouped by type.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In memory, shared by every instance of a region. A key put without a type lives under the type
 * "". A timeout of zero or less means the entry does not expire.
 */
public class DistributeSessionlessCache {

    /**
     * Entries are kept in this static map in the JVM's memory, so only code in the same process
     * sees them and they are lost when it stops, whereas the platform's distributed cache is
     * shared across its servers.
     */
    private static final Map<String, Map<String, Map<String, Entry>>> REGIONS = new ConcurrentHashMap<>();
    private static final String NO_TYPE = "";

    private final String region;
    private final DistributeCacheHAPolicy policy;

    DistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        this.region = region == null ? "" : region;
        this.policy = policy;
    }

    public void put(String key, String value) {
        put(NO_TYPE, key, value, 0);
    }

    public void put(String key, String value, int timeoutSeconds) {
        put(NO_TYPE, key, value, timeoutSeconds);
    }

    public void put(String type, String key, String value) {
        put(type, key, value, 0);
    }

    public void put(String type, String key, String value, int timeoutSeconds) {
        long expires = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        type(type).put(key, new Entry(value, expires));
    }

    public void put(String type, Map<String, String> keyValues, int timeoutSeconds) {
        for (Map.Entry<String, String> e : keyValues.entrySet()) {
            put(type, e.getKey(), e.getValue(), timeoutSeconds);
        }
    }

    public Object get(String key) {
        return get(NO_TYPE, key);
    }

    public Object get(String type, String key) {
        Map<String, Entry> entries = type(type);
        Entry e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (e.expired()) {
            entries.remove(key, e);
            return null;
        }
        return e.value;
    }

    public Map<String, String> getAll(String type) {
        Map<String, String> out = new LinkedHashMap<>();
        type(type).forEach((k, e) -> {
            if (!e.expired()) {
                out.put(k, e.value);
            }
        });
        return out;
    }

    public void remove(String key) {
        remove(NO_TYPE, key);
    }

    public void remove(String type, String key) {
        type(type).remove(key);
    }

    public void remove(String type, String[] keys) {
        for (String key : keys) {
            remove(type, key);
        }
    }

    public void removeType(String type) {
        REGIONS.computeIfAbsent(region, r -> new ConcurrentHashMap<>()).remove(type == null ? NO_TYPE : type);
    }

    private Map<String, Entry> type(String type) {
        return REGIONS.computeIfAbsent(region, r -> new ConcurrentHashMap<>())
                .computeIfAbsent(type == null ? NO_TYPE : type, t -> new ConcurrentHashMap<>());
    }

    private static final class Entry {
        final String value;
        final long expires;

        Entry(String value, long expires) {
            this.value = value;
            this.expires = expires;
        }

        boolean expired() {
            return System.currentTimeMillis() >= expires;
        }
    }
}
