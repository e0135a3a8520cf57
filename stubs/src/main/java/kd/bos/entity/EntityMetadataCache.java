// Stands in for the platform: the cache of entity metadata.
package kd.bos.entity;

import java.util.Collection;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    /** The entity's type reduced to the named fields. */
    public static MainEntityType getSubDataEntityType(String entityName, Collection<String> fields) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
