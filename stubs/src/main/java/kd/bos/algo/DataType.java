// Stands in for the platform: the type of a DataSet column.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public final class DataType {

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", Timestamp.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public String toString() {
        return name;
    }
}
