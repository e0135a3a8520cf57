// Stands in for the platform: a time-of-day field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TimeProp extends DynamicSimpleProperty {
}
