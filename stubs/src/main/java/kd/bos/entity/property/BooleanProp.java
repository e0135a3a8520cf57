// Stands in for the platform: a check-box (boolean) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BooleanProp extends DynamicSimpleProperty {
}
