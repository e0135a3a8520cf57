// Stands in for the platform: the high-availability settings of a distributed cache.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean replicated;
    private final boolean failover;

    public DistributeCacheHAPolicy(boolean replicated, boolean failover) {
        this.replicated = replicated;
        this.failover = failover;
    }
}
