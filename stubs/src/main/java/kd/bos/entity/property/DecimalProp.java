// Stands in for the platform: a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {
}
