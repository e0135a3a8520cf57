// Stands in for the platform: one entity query turned into SQL, with its parameters and output columns.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

public final class SqlQuery {
    public final String sql;
    public final List<Object> params;
    /** The output column names, in select order: the alias, or the item as written. */
    public final List<String> columns;
    /** The property each column reads, or null for an expression. */
    public final List<IDataEntityProperty> props;

    SqlQuery(String sql, List<Object> params, List<String> columns, List<IDataEntityProperty> props) {
        this.sql = sql;
        this.params = params;
        this.columns = columns;
        this.props = props;
    }

    /** A JDBC value of column i as the entity holds it: booleans as Boolean, a blank text as "", numbers typed. */
    public Object value(int i, Object raw) {
        return fromDb(props.get(i), raw);
    }

    /** A stored value as the property holds it. */
    public static Object fromDb(IDataEntityProperty p, Object raw) {
        if (raw == null || p == null) {
            return raw;
        }
        if (p instanceof BooleanProp) {
            String s = raw.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (p instanceof TextProp || p instanceof ComboProp) {
            String s = raw.toString();
            return s.trim().isEmpty() ? "" : s;
        }
        if (raw instanceof Number) {
            Number n = (Number) raw;
            if (p instanceof IntegerProp || p instanceof TimeProp) {
                return n.intValue();
            }
            if (p instanceof BigIntProp || p instanceof BasedataProp) {
                return n.longValue();
            }
            if (p instanceof DecimalProp && !(raw instanceof BigDecimal)) {
                return new BigDecimal(raw.toString());
            }
        }
        return raw;
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
