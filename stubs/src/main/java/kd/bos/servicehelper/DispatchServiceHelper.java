// Stands in for the platform: calls a business service of another application.
package kd.bos.servicehelper;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
