// Stands in for the platform: user service handed to filter builders.
package kd.bos.servicehelper.user;

public class UserService {
    /** The current user, for the filter value "@currentuser". */
    public long getCurrentUserId() {
        return UserServiceHelper.getCurrentUserId();
    }
}
