// Stands in for the platform: hands out the dynamic queue manager of a region.
package kd.bos.mq.support.dynamic;

public class DynamicQueueManagerFactory {

    private DynamicQueueManagerFactory() {
    }

    public static DynamicQueueManager get(String region) {
        return new DynamicQueueManager(region);
    }
}
