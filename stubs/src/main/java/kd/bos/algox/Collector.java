// Stands in for the platform: receives the rows an AlgoX function emits.
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
