// Stands in for the platform: raw SQL access to the database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.standin.StandInDb;
import kd.bos.algo.impl.H2DataSet;

/**
 * Static SQL entry points that take a route but run every statement through StandInDb and throw
 * SQL errors unchecked; the route and algoKey arguments go unused, and an empty batch returns an
 * empty array.
 */
public final class DB {

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /** Runs the query on the one database (every route reaches it) and hands the result set to the handler. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = StandInDb.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw StandInDb.wrap(e, sql);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Runs a statement; true when it gave a result set, as JDBC says. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = StandInDb.prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw StandInDb.wrap(e, sql);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return StandInDb.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement ps = StandInDb.prepare(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, StandInDb.jdbcValue(params[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw StandInDb.wrap(e, sql);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return H2DataSet.fromQuery(sql);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return H2DataSet.fromQuery(sql, params);
    }
}
