// Stands in for the platform: transaction scopes.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static TXHandle requiresNew() {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static TXHandle requiresNew(String name) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
