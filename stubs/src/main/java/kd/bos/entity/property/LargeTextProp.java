// Stands in for the platform: a large text field.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
