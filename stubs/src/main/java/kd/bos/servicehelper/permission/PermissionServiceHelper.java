// Stands in for the platform: permission checks.
package kd.bos.servicehelper.permission;

import kd.bos.standin.StandInDb;

/** Grants are rows of t_perm_grant: a user, an org (0 for every org), an app, a form and a permission item. */
public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** 1 when the user holds the permission item on the form in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String formId, String permissionItemId) {
        boolean granted = !StandInDb.query("SELECT 1 FROM t_perm_grant WHERE fuserid = ? AND (forgid = ? OR forgid = 0)"
                + " AND fappid = ? AND fformid = ? AND fpermitemid = ?",
                userId, orgId, appId, formId, permissionItemId).isEmpty();
        return granted ? 1 : 0;
    }
}
