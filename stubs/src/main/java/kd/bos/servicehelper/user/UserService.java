// Stands in for the platform: user service handed to filter builders.
package kd.bos.servicehelper.user;

public class UserService {
}
