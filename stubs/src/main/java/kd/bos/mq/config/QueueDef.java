// Stands in for the platform: a queue's name, durability and consumers.
package kd.bos.mq.config;

import java.util.ArrayList;
import java.util.List;

public class QueueDef {

    private String name;
    /**
     * Only stored here; these in-memory queues never outlive the process, unlike a durable broker
     * queue.
     */
    private boolean duration;
    private List<ConsumerDef> consumers = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDuration() {
        return duration;
    }

    public void setDuration(boolean duration) {
        this.duration = duration;
    }

    public List<ConsumerDef> getConsumers() {
        return consumers;
    }

    public void setConsumers(List<ConsumerDef> consumers) {
        this.consumers = consumers;
    }
}
