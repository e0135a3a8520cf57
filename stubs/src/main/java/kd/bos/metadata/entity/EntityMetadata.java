// Stands in for the platform: the designer metadata of an entity.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    private MainEntity rootEntity;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public MainEntity getRootEntity() {
        return rootEntity;
    }

    public void setRootEntity(MainEntity rootEntity) {
        this.rootEntity = rootEntity;
    }

    /** The entities and fields, in designer order. */
    public List<EntityItem<?>> getItems() {
        return items;
    }
}
