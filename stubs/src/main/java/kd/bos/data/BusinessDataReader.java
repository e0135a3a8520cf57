// Stands in for the platform: reads business objects by primary key.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
