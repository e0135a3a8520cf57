// Stands in for the platform: turns stored parameter rows into a parameter object.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class ParameterUtils {

    private ParameterUtils() {
    }

    public static DynamicObject serializeToDataEntity(DynamicObjectCollection rows, String paramFormId) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
