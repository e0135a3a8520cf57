// Stands in for the platform: the creator field.
package kd.bos.entity.property;

public class CreaterProp extends UserProp {
}
