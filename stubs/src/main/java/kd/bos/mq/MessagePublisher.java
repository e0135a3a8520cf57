// Stands in for the platform: sends messages to one queue.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}
