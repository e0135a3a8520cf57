// Stands in for the platform: a multi-select base data field (rows holding fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
}
