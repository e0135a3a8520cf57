// Stands in for the platform: unique id generator.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

    /**
     * These ids are unique only within one process, unlike the platform's cluster-wide ids.
     */
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 12);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long first = NEXT.getAndAdd(count) + 1;
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase();
    }
}
