// Stands in for the platform: per-thread values the platform keeps, released when a thread's work ends.
package kd.bos.util;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocals {

    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadLocals() {
    }

    /** Drops every value kept for the current thread. */
    public static void release() {
        VALUES.remove();
    }
}
