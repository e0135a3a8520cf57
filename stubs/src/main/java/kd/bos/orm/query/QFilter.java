// Stands in for the platform: a query filter condition with and/or chaining.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String AND = "AND";
    private static final String OR = "OR";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters chained after this one, applied left to right. */
    public List<Nest> getNests() {
        return Collections.unmodifiableList(nests);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Nest(AND, filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Nest(OR, filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        String text = value == null && cp != null && cp.toLowerCase().endsWith("null")
                ? property + " " + cp
                : property + " " + cp + " " + valueText(value);
        for (Nest nest : nests) {
            text = "(" + text + ") " + nest.getOp() + " (" + nest.getFilter() + ")";
        }
        return text;
    }

    private static String valueText(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Object[]) {
            return "(" + String.join(",", Arrays.stream((Object[]) value).map(QFilter::valueText).toList()) + ")";
        }
        if (value instanceof Collection) {
            return "(" + String.join(",", ((Collection<?>) value).stream().map(QFilter::valueText).toList()) + ")";
        }
        if (value instanceof String) {
            return "'" + value + "'";
        }
        if (value instanceof java.util.Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value) + "'";
        }
        return String.valueOf(value);
    }

    /** One link of a chain: the logical operator and the filter it joins. */
    public static final class Nest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
