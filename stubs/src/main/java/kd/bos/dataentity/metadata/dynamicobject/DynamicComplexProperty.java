// Stands in for the platform: a property referring to an object of another type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name) {
        super(name);
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
