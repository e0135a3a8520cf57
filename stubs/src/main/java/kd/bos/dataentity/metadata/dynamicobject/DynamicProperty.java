// Stands in for the platform: a property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Holds a property's name, alias, display name, owning type and ordinal; the ordinal stays -1
 * until a type's addProperty sets it.
 */
public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private int ordinal = -1;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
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

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public String toString() {
        return name;
    }
}
