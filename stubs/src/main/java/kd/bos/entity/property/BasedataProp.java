// Stands in for the platform: a field referring to base data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Meta;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;
    private IDataEntityProperty refIdProp;
    private boolean typeSet;

    /** The referenced entity's type; one never set is read from the entity's metadata when first asked. */
    @Override
    public DynamicObjectType getComplexType() {
        if (!typeSet && baseEntityId != null && Meta.exists(baseEntityId)) {
            setComplexType(Meta.type(baseEntityId));
        }
        return super.getComplexType();
    }

    @Override
    public void setComplexType(DynamicObjectType complexType) {
        typeSet = true;
        super.setComplexType(complexType);
    }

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
