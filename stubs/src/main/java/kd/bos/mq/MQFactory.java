// Stands in for the platform: creates message publishers.
package kd.bos.mq;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queueName) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
