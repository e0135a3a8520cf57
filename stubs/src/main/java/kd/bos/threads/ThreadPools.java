// Stands in for the platform: named thread pools.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPools {

    private ThreadPools() {
    }

    public static ExecutorService newCachedExecutorService(String poolName, int coreSize, int maxSize) {
        throw new UnsupportedOperationException("stand-in: services");
    }

    /** Runs the task once on a pool thread that carries the caller's RequestContext. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
