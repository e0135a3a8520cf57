// Stands in for the platform: per-thread values the platform keeps, released when a thread's work ends.
package kd.bos.util;

public class ThreadLocals {

    private ThreadLocals() {
    }

    /**
     * The stand-in keeps no values here: RequestContext and transactions are ended by whoever set
     * them. So there is nothing to drop.
     */
    public static void release() {
    }
}
