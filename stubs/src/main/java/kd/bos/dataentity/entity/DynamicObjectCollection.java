// Stands in for the platform: the rows of an entry, or the rows of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private Object parent;
    private boolean loaded;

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

    /** Whether the rows were read from the database: a save then deletes the stored rows no longer here. */
    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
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
