// Stands in for the platform: reads business objects by primary key.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Orm;

public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** The object of the pk with its entries, or null. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Orm.loadOne(type, pk, null);
    }
}
