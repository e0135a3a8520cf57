// Stands in for the platform: the head entity of a bill or base data, with all its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** This entity and every entry under it (at any depth), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    /** The fields of this entity and of every entry under it, by field name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType e : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> f : e.getFields().entrySet()) {
                all.putIfAbsent(f.getKey(), f.getValue());
            }
        }
        return all;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                collectEntities((EntityType) ((EntryProp) p).getItemType(), all);
            }
        }
    }
}
