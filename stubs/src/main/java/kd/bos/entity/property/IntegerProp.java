// Stands in for the platform: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class IntegerProp extends DynamicSimpleProperty {
}
