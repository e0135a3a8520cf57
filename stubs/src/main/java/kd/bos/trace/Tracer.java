// Stands in for the platform: starts trace spans.
package kd.bos.trace;

public class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String name, String type) {
        return new TraceSpan(name, type);
    }
}
