// Stands in for the platform: runs a named operation on business objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks,
            OperateOption option) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
