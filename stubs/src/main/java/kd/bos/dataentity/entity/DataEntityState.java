// Stands in for the platform: the change flags of a DynamicObject.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** Which values were set since the object was read or saved (dirty), and the business-change flags. */
public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> dirty = new HashSet<>();
    private final BitSet bizChanged = new BitSet();
    private boolean fromDatabase;

    public void setDirty(ISimpleProperty property, boolean value) {
        setDirty(property.getName(), value);
    }

    public void setDirty(String name, boolean value) {
        if (value) {
            dirty.add(name.toLowerCase());
        } else {
            dirty.remove(name.toLowerCase());
        }
    }

    public boolean isDirty(String name) {
        return dirty.contains(name.toLowerCase());
    }

    /** Marks every value clean, as after a read or a save. */
    public void clearDirty() {
        dirty.clear();
    }

    public void setBizChanged(int ordinal, boolean value) {
        bizChanged.set(ordinal, value);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }

    /** Whether the object was read from, or already saved to, the database. */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
