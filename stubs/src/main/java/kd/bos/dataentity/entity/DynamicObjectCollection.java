// Stands in for the platform: the rows of an entry, or the rows of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private Object parent;
    private Set<Object> loaded;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The pks of the rows read from the database or last saved, else null: a save deletes the stored ones no longer here. */
    public Set<Object> getLoaded() {
        return loaded;
    }

    public void setLoaded(Set<Object> loaded) {
        this.loaded = loaded;
    }

    /** Adds a new empty row of the item type, with the owner of this collection as its parent. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.setParent(parent);
        add(row);
        return row;
    }
}
