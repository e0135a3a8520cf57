// Stands in for the platform: reads designer metadata by id.
package kd.bos.metadata.dao;

public class MetadataDao {
    private MetadataDao() {
    }

    /** The id of the metadata with the number (entity or form name). */
    public static String getIdByNumber(String number, MetaCategory category) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    /** The designer metadata (an EntityMetadata for MetaCategory.Entity). */
    public static Object readMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    /** The metadata as it runs, with extensions merged (an EntityMetadata for MetaCategory.Entity). */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
