// Stands in for the platform: the host's data files (--data) and listings (--show).
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;

public final class DataFiles {
    private DataFiles() {
    }

    /** Saves the entities of a JSON file through the ORM and inserts its table rows. */
    public static void load(String file) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    /** An entity's objects as JSON, or a SQL query's rows. */
    public static String show(String spec) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject loadObject(String entity, String pk) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
