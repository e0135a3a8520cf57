// Stands in for the platform: the modifier field.
package kd.bos.entity.property;

public class ModifierProp extends UserProp {
}
