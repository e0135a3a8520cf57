// Stands in for the platform: an open transaction scope.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final boolean own;
    private final boolean[] rollback;
    private boolean closed;

    TXHandle(boolean own, boolean[] rollback) {
        this.own = own;
        this.rollback = rollback;
    }

    /** The transaction rolls back when the handle that started it closes. */
    public void markRollback() {
        rollback[0] = true;
    }

    /** Ends a transaction this handle started: commits, or rolls back when marked. A second close does nothing. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (own) {
            TX.OPEN.get().pop();
            kd.bos.standin.StandInDb.end(!rollback[0]);
        }
    }
}
