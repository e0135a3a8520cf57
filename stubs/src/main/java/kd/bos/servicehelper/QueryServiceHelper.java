// Stands in for the platform: flat-row queries over entities.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.H2DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Orm;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Orm.query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.query(entityName, selectFields, filters, orderBy, 0);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.query(entityName, "id", filters, null, 1).isEmpty();
    }

    /**
     * The algoKey argument is ignored in this stub and the rows come straight from the entity's
     * table, unlike the platform, which uses the key to tag the data set's query.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return H2DataSet.fromEntity(entityName, selectFields, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return H2DataSet.fromEntity(entityName, selectFields, filters, orderBy, top);
    }
}
