// Stands in for the platform: the scope of a run's DataSets.
package kd.bos.algo;

/**
 * The stand-in drops a DataSet's table once the DataSet is unreachable (kd.bos.algo.impl.Store),
 * so closing the scope has nothing left to release.
 */
public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
