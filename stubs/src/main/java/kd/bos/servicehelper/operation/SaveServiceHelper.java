// Stands in for the platform: saves business objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static void update(DynamicObject object) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static void update(DynamicObject[] objects) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] objects, OperateOption option) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
