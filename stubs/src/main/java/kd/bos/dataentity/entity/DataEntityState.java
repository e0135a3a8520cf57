// Stands in for the platform: the change flags of a DynamicObject.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> dirty = new HashSet<>();
    private final BitSet bizChanged = new BitSet();

    public void setDirty(ISimpleProperty property, boolean value) {
        if (value) {
            dirty.add(property.getName());
        } else {
            dirty.remove(property.getName());
        }
    }

    public void setBizChanged(int ordinal, boolean value) {
        bizChanged.set(ordinal, value);
    }
}
