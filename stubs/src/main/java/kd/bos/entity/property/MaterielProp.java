// Stands in for the platform: a material (bd_material) field.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
