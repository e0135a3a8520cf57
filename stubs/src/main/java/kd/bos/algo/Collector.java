// Stands in for the platform: receives the rows a reduce function emits.
package kd.bos.algo;

public interface Collector {

    void collect(Object[] values);
}
