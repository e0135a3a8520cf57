// Stands in for the platform: a group (classification) field.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
}
