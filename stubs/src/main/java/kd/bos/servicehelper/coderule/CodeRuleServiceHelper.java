// Stands in for the platform: hands out bill numbers by code rule.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** The entity name in upper case followed by a per-entity counter, e.g. MDS_GENERALLOG-000001. */
    public static String getNumber(String entityName, DynamicObject object, String orgId) {
        long next = COUNTERS.computeIfAbsent(entityName, k -> new AtomicLong()).incrementAndGet();
        return entityName.toUpperCase() + "-" + String.format("%06d", next);
    }
}
