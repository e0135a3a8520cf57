// Stands in for the platform: receives the messages of a queue.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
