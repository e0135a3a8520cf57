/*
 * Shared mutable settings: consumer concurrency per queue, and the heartbeat timeout in
 * milliseconds.
 */
package kd.mmc.mds.common.batchtask.conf;

public class BatchTaskConf {
    public static int concurrency = 1;
    public static long timeOut = 600000L;
}
