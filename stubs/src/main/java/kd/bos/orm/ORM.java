// Stands in for the platform: the object-relational mapper entry point.
package kd.bos.orm;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.H2DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** A new object of the entity, or of one of its entries when named "entity.entry". */
    public DynamicObject newDynamicObject(String entityName) {
        int dot = entityName.indexOf('.');
        if (dot < 0) {
            return new DynamicObject(Meta.type(entityName));
        }
        EntityType entry = Meta.type(entityName.substring(0, dot)).getAllEntities().get(entityName.substring(dot + 1));
        if (entry == null) {
            throw new IllegalArgumentException("no entry " + entityName);
        }
        return new DynamicObject(entry);
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }

    /** Saves the new objects, giving an id to each whose pk is 0. */
    public void insert(List<DynamicObject> objects) {
        Orm.save(objects);
    }

    public void insert(DynamicObject[] objects) {
        Orm.save(Arrays.asList(objects));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return H2DataSet.fromEntity(entityName, selectFields, filters, null, 0);
    }
}
