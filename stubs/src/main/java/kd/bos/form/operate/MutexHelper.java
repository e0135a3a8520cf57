// Stands in for the platform: data mutexes keyed by entity, operation and pk.
package kd.bos.form.operate;

import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {

    private MutexHelper() {
    }

    public static boolean require(String entityNumber, Object pk, String operationKey, boolean strict,
            StringBuilder msg) {
        throw new UnsupportedOperationException("stand-in: services");
    }

    public static boolean require(MutexLockInfo info, StringBuilder msg) {
        throw new UnsupportedOperationException("stand-in: services");
    }

    public static boolean release(String entityNumber, String operationKey, String pk) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
