// Stands in for the platform: entity metadata lookup.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
