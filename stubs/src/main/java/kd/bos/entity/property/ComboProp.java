// Stands in for the platform: a drop-down (combo) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {
}
