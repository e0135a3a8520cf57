// Stands in for the platform: a field naming the entity type an item-class field refers to.
package kd.bos.entity.property;

public class ItemClassTypeProp extends ComboProp {
}
