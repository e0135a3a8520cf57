// Stands in for the platform: an entry (rows of an EntryType).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
}
