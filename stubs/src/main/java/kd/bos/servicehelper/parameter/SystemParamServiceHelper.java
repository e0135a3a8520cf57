// Stands in for the platform: system and bill type parameters.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static boolean isShowStackTrace() {
        throw new UnsupportedOperationException("stand-in: forms");
    }

    public static DynamicObject getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        throw new UnsupportedOperationException("stand-in: forms");
    }
}
