// Stands in for the platform: name versions of base data (names valid from a date).
package kd.bos.entity.nameversion;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class NameVersionService {
    private static final NameVersionService INSTANCE = new NameVersionService();

    public static NameVersionService getInstance() {
        return INSTANCE;
    }

    public boolean enableNameVersionControl(String entityName) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    /** The object with the names valid at the date. */
    public DynamicObject getNameVersionData(DynamicObject data, Date date) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
