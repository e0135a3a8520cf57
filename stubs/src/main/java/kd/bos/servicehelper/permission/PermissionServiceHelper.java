// Stands in for the platform: permission checks.
package kd.bos.servicehelper.permission;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static int checkPermission(long userId, long orgId, String appId, String formId, String permissionItemId) {
        throw new UnsupportedOperationException("stand-in: forms");
    }
}
