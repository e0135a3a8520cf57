// Stands in for the platform: the object-relational mapper entry point.
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }

    public void insert(List<DynamicObject> objects) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public void insert(DynamicObject[] objects) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: DataSet");
    }
}
