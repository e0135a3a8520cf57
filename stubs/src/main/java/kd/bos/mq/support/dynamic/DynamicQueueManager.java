// Stands in for the platform: adds and deletes queues of a region at run time.
package kd.bos.mq.support.dynamic;

import kd.bos.mq.InProcessQueues;
import kd.bos.mq.config.QueueDef;

public class DynamicQueueManager {

    private final String region;

    DynamicQueueManager(String region) {
        this.region = region;
    }

    /** Declares the queue; with master its consumers are bound here. Returns the queue's name. */
    public String add(QueueDef queueDef, boolean master) {
        return InProcessQueues.declare(region, queueDef, master);
    }

    public boolean deleteQueue(String queueName) {
        return InProcessQueues.delete(region, queueName);
    }
}
