// Stands in for the platform: a field referring to base data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;
    private IDataEntityProperty refIdProp;

    /** The name of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The property holding the referenced pk (the "x_id" of field x). */
    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    /** Whether the other field refers to the same base data as this one. */
    public boolean isFromSampleMaster(BasedataProp other) {
        return other != null && baseEntityId != null && baseEntityId.equalsIgnoreCase(other.getBaseEntityId());
    }
}
