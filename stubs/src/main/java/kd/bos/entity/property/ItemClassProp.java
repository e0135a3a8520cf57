// Stands in for the platform: a field referring to base data of a type named by another field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
}
