// Stands in for the platform: counts the jobs and MQ deliveries in flight, so the host can wait for them.
package kd.bos.host;

/**
 * The scheduler and the MQ queues call begin when they start a run or a delivery and end when it
 * is over; the host waits until none is left.
 */
public final class Activity {
    private static int running;

    private Activity() {
    }

    public static synchronized void begin() {
        running++;
    }

    public static synchronized void end() {
        running--;
        Activity.class.notifyAll();
    }

    /** Waits until nothing runs, for at most ten minutes. */
    public static synchronized void awaitQuiet() throws InterruptedException {
        long until = System.currentTimeMillis() + 600_000L;
        while (running > 0 && System.currentTimeMillis() < until) {
            Activity.class.wait(1000L);
        }
    }
}
