// Stands in for the platform: saves business objects.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Orm;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Inserts or updates the objects with their entries; returns them, new ones now holding their ids. */
    public static Object[] save(DynamicObject[] objects) {
        Orm.save(Arrays.asList(objects));
        return objects;
    }

    public static void update(DynamicObject object) {
        Orm.save(Arrays.asList(object));
    }

    public static void update(DynamicObject[] objects) {
        Orm.save(Arrays.asList(objects));
    }

    /** The save operation: saves the objects and reports their pks. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] objects, OperateOption option) {
        Orm.save(Arrays.asList(objects));
        OperationResult result = new OperationResult();
        for (DynamicObject o : objects) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }
}
