// Stands in for the platform: the one embedded H2 database that every DBRoute, the ORM and DataSets share.
package kd.bos.standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One in-memory H2 database per JVM. Unquoted names are case-insensitive. A thread outside a
 * transaction works in auto-commit on its own connection; TX pushes a connection per transaction.
 */
public final class StandInDb {
    private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_UPPER=TRUE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;LOCK_TIMEOUT=20000";
    private static final ThreadLocal<Connection> AUTO = new ThreadLocal<>();
    private static final ThreadLocal<Deque<Connection>> TXS = ThreadLocal.withInitial(ArrayDeque::new);
    private static volatile boolean started;

    private StandInDb() {
    }

    /** Creates the schema once: the tables of the entity metadata, then the DDL scripts. */
    private static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try (Connection c = DriverManager.getConnection(URL)) {
            for (String sql : SchemaLoader.schemaStatements()) {
                try (Statement st = c.createStatement()) {
                    st.execute(sql);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in schema: " + e.getMessage(), e);
        }
    }

    /** The connection that SQL of this thread runs on now. */
    public static Connection connection() {
        start();
        Deque<Connection> txs = TXS.get();
        if (!txs.isEmpty()) {
            return txs.peek();
        }
        try {
            Connection c = AUTO.get();
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(URL);
                AUTO.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw wrap(e, "connect");
        }
    }

    /** Starts a transaction on this thread: a new connection when none runs or a new one is required. */
    public static boolean begin(boolean requiresNew) {
        start();
        Deque<Connection> txs = TXS.get();
        if (!txs.isEmpty() && !requiresNew) {
            return false;
        }
        try {
            Connection c = DriverManager.getConnection(URL);
            c.setAutoCommit(false);
            txs.push(c);
            return true;
        } catch (SQLException e) {
            throw wrap(e, "begin");
        }
    }

    /** Ends the innermost transaction that begin opened. */
    public static void end(boolean commit) {
        Connection c = TXS.get().pop();
        try (c) {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
        } catch (SQLException e) {
            throw wrap(e, commit ? "commit" : "rollback");
        }
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw wrap(e, sql);
        }
    }

    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw wrap(e, sql);
        }
    }

    public static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(trimEnd(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, jdbcValue(params[i]));
            }
        }
        return ps;
    }

    /** Values as JDBC takes them: dates as timestamps, booleans as '1'/'0' text. */
    public static Object jdbcValue(Object v) {
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** The raw SQL of the code sometimes ends in ';'. */
    public static String trimEnd(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    public static RuntimeException wrap(SQLException e, String what) {
        return new IllegalStateException("SQL failed: " + e.getMessage() + " [" + what + "]", e);
    }

    /** Reads a classpath resource as text, or null. */
    public static String resource(String name) {
        try (InputStream in = StandInDb.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
