// Stands in for the platform: the temporary tables in the stand-in database that hold DataSet rows.
package kd.bos.algo.impl;

import java.lang.ref.Cleaner;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataType;
import kd.bos.standin.StandInDb;

/**
 * DataSet work runs on one auto-commit connection of its own, so that creating a table never commits
 * a transaction of the code. A table is dropped once the DataSet that reads it is unreachable.
 */
public final class Store {

    private static final Cleaner CLEANER = Cleaner.create();
    private static final AtomicLong SEQ = new AtomicLong();
    private static Connection conn;

    private Store() {
    }

    /** Holds a table while a DataSet that reads it is reachable. */
    static final class Table {
        final String name;

        Table(String name) {
            this.name = name;
        }
    }

    private static Connection conn() throws SQLException {
        if (conn == null || conn.isClosed()) {
            String url = StandInDb.connection().getMetaData().getURL();
            conn = DriverManager.getConnection(url + ";LOCK_TIMEOUT=20000");
            try (Statement st = conn.createStatement()) {
                st.execute("CREATE ALIAS IF NOT EXISTS STANDIN_DATE FOR '" + Store.class.getName() + ".date'");
            }
        }
        return conn;
    }

    /** Date(y, m, d) of the expressions: midnight of that day. */
    public static Timestamp date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return new Timestamp(c.getTimeInMillis());
    }

    /** Creates a table of the typed columns (null types are not stored) and inserts the rows. */
    static synchronized Table create(String[] sqlTypes, List<Object[]> rows) {
        String name = "STANDIN_DS_" + SEQ.incrementAndGet();
        StringBuilder ddl = new StringBuilder("CREATE TABLE " + name + " (RN BIGINT");
        StringBuilder ins = new StringBuilder("INSERT INTO " + name + " VALUES (?");
        for (int i = 0; i < sqlTypes.length; i++) {
            if (sqlTypes[i] != null) {
                ddl.append(", C").append(i + 1).append(' ').append(sqlTypes[i]);
                ins.append(", ?");
            }
        }
        try {
            try (Statement st = conn().createStatement()) {
                st.execute(ddl.append(')').toString());
            }
            try (PreparedStatement ps = conn().prepareStatement(ins.append(')').toString())) {
                long rn = 0;
                for (Object[] row : rows) {
                    int p = 1;
                    ps.setLong(p++, ++rn);
                    for (int i = 0; i < sqlTypes.length; i++) {
                        if (sqlTypes[i] != null) {
                            ps.setObject(p++, i < row.length ? StandInDb.jdbcValue(row[i]) : null);
                        }
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        } catch (SQLException e) {
            throw StandInDb.wrap(e, ddl.toString());
        }
        Table table = new Table(name);
        CLEANER.register(table, () -> drop(name));
        return table;
    }

    /** Creates a table holding the rows of a query. */
    static synchronized Table createAs(String sql, List<Object> params) {
        String name = "STANDIN_DS_" + SEQ.incrementAndGet();
        String ddl = "CREATE TABLE " + name + " AS " + sql;
        try (PreparedStatement ps = prepare(ddl, params)) {
            ps.execute();
        } catch (SQLException e) {
            throw StandInDb.wrap(e, sql);
        }
        Table table = new Table(name);
        CLEANER.register(table, () -> drop(name));
        return table;
    }

    private static synchronized void drop(String name) {
        try (Statement st = conn().createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + name);
        } catch (SQLException e) {
            // The database may be gone when the JVM ends.
        }
    }

    /** The column types a query gives, without running it. */
    static synchronized DataType[] types(String sql) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ResultSetMetaData md = ps.getMetaData();
            DataType[] out = new DataType[md.getColumnCount()];
            for (int i = 0; i < out.length; i++) {
                out[i] = dataType(md.getColumnType(i + 1));
            }
            return out;
        } catch (SQLException e) {
            throw StandInDb.wrap(e, sql);
        }
    }

    static synchronized List<Object[]> query(String sql) {
        try (PreparedStatement ps = conn().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return read(rs);
        } catch (SQLException e) {
            throw StandInDb.wrap(e, sql);
        }
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = conn().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    static List<Object[]> read(ResultSet rs) throws SQLException {
        int n = rs.getMetaData().getColumnCount();
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                Object v = rs.getObject(i + 1);
                if (v instanceof Double || v instanceof Float) {
                    v = BigDecimal.valueOf(((Number) v).doubleValue());
                }
                if (v instanceof BigDecimal && ((BigDecimal) v).scale() > 10) {
                    BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
                    v = d.scale() < 10 ? d.setScale(10) : d;
                }
                row[i] = v;
            }
            rows.add(row);
        }
        return rows;
    }

    static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
                return DataType.StringType;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return DataType.IntegerType;
            case Types.BIGINT:
                return DataType.LongType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.AnyType;
        }
    }

    /** The column type for a DataType; an AnyType column takes the type of its values, or null. */
    static String sqlType(DataType type, List<Object[]> rows, int index) {
        if (type == DataType.StringType) {
            return "VARCHAR";
        } else if (type == DataType.IntegerType) {
            return "INTEGER";
        } else if (type == DataType.LongType) {
            return "BIGINT";
        } else if (type == DataType.BigDecimalType) {
            return "NUMERIC(38,10)";
        } else if (type == DataType.BooleanType) {
            return "BOOLEAN";
        } else if (type == DataType.DateType || type == DataType.TimestampType) {
            return "TIMESTAMP";
        }
        String found = null;
        for (Object[] row : rows) {
            Object v = index < row.length ? row[index] : null;
            if (v == null) {
                continue;
            }
            String t = v instanceof Integer || v instanceof Short ? "INTEGER"
                    : v instanceof Long ? "BIGINT"
                    : v instanceof Number ? "NUMERIC(38,10)"
                    : v instanceof Boolean ? "BOOLEAN"
                    : v instanceof Date ? "TIMESTAMP" : "VARCHAR";
            if (found != null && !found.equals(t)) {
                boolean numbers = !"VARCHAR BOOLEAN TIMESTAMP".contains(found) && !"VARCHAR BOOLEAN TIMESTAMP".contains(t);
                if (!numbers) {
                    return "VARCHAR";
                }
                t = found.startsWith("NUMERIC") || t.startsWith("NUMERIC") ? "NUMERIC(38,10)" : "BIGINT";
            }
            found = t;
        }
        return found;
    }
}
