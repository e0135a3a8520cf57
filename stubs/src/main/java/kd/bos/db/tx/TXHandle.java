// Stands in for the platform: an open transaction scope.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
