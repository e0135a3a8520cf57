// Stands in for the platform: confirms or discards a delivered message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
