// Stands in for the platform: wraps work so a thread's platform values are released after it.
package kd.bos.thread;

import kd.bos.util.ThreadLocals;

public class ThreadLifeCycleManager {

    private ThreadLifeCycleManager() {
    }

    public static Runnable wrapRunnable(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } finally {
                ThreadLocals.release();
            }
        };
    }
}
