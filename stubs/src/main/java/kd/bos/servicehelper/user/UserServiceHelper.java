// Stands in for the platform: current user lookup.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
