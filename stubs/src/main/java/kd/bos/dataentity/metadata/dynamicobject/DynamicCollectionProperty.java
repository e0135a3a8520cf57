// Stands in for the platform: a property holding a collection of rows of an item type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name) {
        super(name);
    }

    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this._collectionItemPropertyType = itemType;
    }
}
