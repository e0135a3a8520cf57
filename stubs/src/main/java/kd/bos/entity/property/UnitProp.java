// Stands in for the platform: a measure unit field.
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
