// Stands in for the platform: the cache of entity metadata.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }

    /** The entity's type reduced to the named fields. */
    public static MainEntityType getSubDataEntityType(String entityName, Collection<String> fields) {
        return Meta.subType(entityName, fields);
    }
}
