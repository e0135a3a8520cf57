// Stands in for the platform: an entity (bill head or entry) with its fields and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Meta;

public class EntityType extends DynamicObjectType {
    private String extendName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The name that prefixes this entity's fields in paths; the entity's name unless set. */
    public String getExtendName() {
        return extendName == null ? getName() : extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    /** The fields of this entity, by name, in order; the pk, entries and the x_id of references are left out. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp) && p != getPrimaryKey() && !(p instanceof Meta.RefIdProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /**
     * A property of this entity or of one of its entries, at any depth. "entry.field" looks only
     * in that entry.
     */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = getProperties().get(name.substring(0, dot));
            if (head instanceof EntryProp && ((EntryProp) head).getItemType() instanceof EntityType) {
                return ((EntityType) ((EntryProp) head).getItemType()).findProperty(name.substring(dot + 1));
            }
            return null;
        }
        IDataEntityProperty own = getProperties().get(name);
        if (own != null) {
            return own;
        }
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                IDataEntityProperty found = ((EntityType) ((EntryProp) p).getItemType()).findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
