// Stands in for the platform: the type of a DynamicObject, holding its name and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Holds a type's name, alias, display name, parent type, primary key and ordered properties;
 * addProperty makes this type the property's parent and gives it the next ordinal, and getProperty
 * finds a property by name, ignoring case.
 */
public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private ISimpleProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds a property, making this type its parent and giving it the next ordinal. */
    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
