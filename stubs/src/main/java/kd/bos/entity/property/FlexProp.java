// Stands in for the platform: a flex (auxiliary property) field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
