// Stands in for the platform: a multi-language text field.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
