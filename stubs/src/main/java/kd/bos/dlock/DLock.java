// Stands in for the platform: a distributed lock on a key.
package kd.bos.dlock;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/** One lock per key, shared by every DLock of that key in this JVM; the holding thread unlocks it. */
public class DLock {

    private static final Map<String, Held> LOCKS = new ConcurrentHashMap<>();

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key) {
        return new DLock(key, null);
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /** Describes the locks held whose key starts with the given prefix. */
    public static String getLockInfo(String keyPrefix) {
        StringBuilder sb = new StringBuilder();
        new TreeMap<>(LOCKS).forEach((key, held) -> {
            String owner = held.owner;
            if (key.startsWith(keyPrefix) && held.lock.isLocked() && owner != null) {
                sb.append(key).append(" (").append(held.description).append(") held by ").append(owner).append('\n');
            }
        });
        return sb.toString();
    }

    public void lock() {
        Held held = LOCKS.computeIfAbsent(key, k -> new Held());
        held.lock.lock();
        held.owner = Thread.currentThread().getName();
        held.description = description;
    }

    public void unlock() {
        Held held = LOCKS.get(key);
        if (held == null || !held.lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("DLock " + key + " is not held by this thread");
        }
        if (held.lock.getHoldCount() == 1) {
            held.owner = null;
        }
        held.lock.unlock();
    }

    private static final class Held {
        final ReentrantLock lock = new ReentrantLock();
        volatile String owner;
        volatile String description;
    }
}
