// Stands in for the platform: raw SQL access to the database.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

public final class DB {

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static boolean execute(DBRoute route, String sql) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        throw new UnsupportedOperationException("stand-in: DataSet");
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        throw new UnsupportedOperationException("stand-in: DataSet");
    }
}
