// Stands in for the platform: a distributed lock on a key.
package kd.bos.dlock;

public class DLock {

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
        throw new UnsupportedOperationException("stand-in: services");
    }

    public void lock() {
        throw new UnsupportedOperationException("stand-in: services");
    }

    public void unlock() {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
