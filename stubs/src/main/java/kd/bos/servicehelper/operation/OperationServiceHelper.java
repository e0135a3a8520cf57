// Stands in for the platform: runs a named operation on business objects.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** Only "delete" is an operation of the stand-in: it deletes each object found and names the missing ones. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks,
            OperateOption option) {
        if (!"delete".equalsIgnoreCase(operationKey)) {
            throw new UnsupportedOperationException("stand-in: no operation " + operationKey + " of " + entityName);
        }
        OperationResult result = new OperationResult();
        List<Object> missing = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            if (Orm.delete(Meta.type(entityName), List.of(pk)) > 0) {
                result.getSuccessPkIds().add(pk);
            } else {
                missing.add(pk);
            }
        }
        result.setSuccess(missing.isEmpty());
        result.setMessage(missing.isEmpty() ? null : "no " + entityName + " with pk " + missing);
        return result;
    }
}
