// Stands in for the platform: transaction scopes.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.standin.StandInDb;

/**
 * REQUIRED joins the thread's transaction or starts one; REQUIRES_NEW always starts one, which
 * commits on its own. A handle that joined marks the transaction it joined for rollback.
 */
public final class TX {
    /** The transactions the handles of this thread started, innermost first; each holds its rollback flag. */
    static final ThreadLocal<Deque<boolean[]>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return open(false);
    }

    public static TXHandle requiresNew() {
        return open(true);
    }

    public static TXHandle requiresNew(String name) {
        return open(true);
    }

    private static TXHandle open(boolean requiresNew) {
        Deque<boolean[]> open = OPEN.get();
        if (StandInDb.begin(requiresNew)) {
            boolean[] rollback = new boolean[1];
            open.push(rollback);
            return new TXHandle(true, rollback);
        }
        return new TXHandle(false, open.isEmpty() ? new boolean[1] : open.peek());
    }
}
