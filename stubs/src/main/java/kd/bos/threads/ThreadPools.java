// Stands in for the platform: named thread pools.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.host.Activity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);
    private static final AtomicInteger ONCE = new AtomicInteger();

    private ThreadPools() {
    }

    /** Up to maxSize daemon threads named after the pool; idle threads end after a minute. */
    public static ExecutorService newCachedExecutorService(String poolName, int coreSize, int maxSize) {
        // coreSize is ignored here: core and maximum are both maxSize, so with the unbounded queue
        // new tasks start threads until maxSize run, then wait in the queue.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(maxSize, maxSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), daemonThreads(poolName));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** Runs the task once on a pool thread that carries the caller's RequestContext. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext caller = RequestContext.get();
        Activity.begin();
        Thread t = new Thread(() -> {
            try {
                RequestContext.copyAndSet(caller);
                task.run();
            } catch (Throwable e) {
                LOG.error("{} failed", name, e);
            } finally {
                RequestContext.set(null);
                Activity.end();
            }
        }, name + "-" + ONCE.incrementAndGet());
        t.setDaemon(true);
        t.start();
    }

    private static ThreadFactory daemonThreads(String poolName) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, poolName + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
