// Stands in for the platform: entity metadata lookup.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Meta;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }
}
