// Stands in for the platform: a timed trace span, closed when the traced work ends.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    private final String name;
    private final String type;
    private final long startNanos;
    private long endNanos;

    TraceSpan(String name, String type) {
        this.name = name;
        this.type = type;
        this.startNanos = System.nanoTime();
    }

    @Override
    public void close() {
        endNanos = System.nanoTime();
    }
}
