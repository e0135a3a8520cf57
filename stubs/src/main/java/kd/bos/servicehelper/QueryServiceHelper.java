// Stands in for the platform: flat-row queries over entities.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        throw new UnsupportedOperationException("stand-in: DataSet");
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        throw new UnsupportedOperationException("stand-in: DataSet");
    }
}
