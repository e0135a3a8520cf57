// Stands in for the platform: adds and deletes queues of a region at run time.
package kd.bos.mq.support.dynamic;

import kd.bos.mq.config.QueueDef;

public class DynamicQueueManager {

    private final String region;

    DynamicQueueManager(String region) {
        this.region = region;
    }

    /** Registers the queue and its consumers; returns the queue's name. */
    public String add(QueueDef queueDef, boolean master) {
        throw new UnsupportedOperationException("stand-in: services");
    }

    public boolean deleteQueue(String queueName) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
