// Stands in for the platform: comparison operators of query filters.
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";

    private QCP() {
    }
}
