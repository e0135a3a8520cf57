// Stands in for the platform: creates message publishers.
package kd.bos.mq;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    /** A publisher to an in-process queue; publish serializes the message. */
    public MessagePublisher createSimplePublisher(String region, String queueName) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("MQ: publisher of " + queueName + " is closed");
                }
                InProcessQueues.publish(region, queueName, message);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
