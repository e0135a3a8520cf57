// Stands in for the platform: a user (bos_user) field.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
