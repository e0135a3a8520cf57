// Stands in for the platform: a date-time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends DynamicSimpleProperty {
}
