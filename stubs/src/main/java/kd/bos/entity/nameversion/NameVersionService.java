// Stands in for the platform: name versions of base data (names valid from a date).
package kd.bos.entity.nameversion;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.standin.StandInDb;

/**
 * The entities under name-version control are rows of t_bas_nameversionctl; the names of their
 * objects, each valid from a start date, rows of t_bas_nameversion.
 */
public class NameVersionService {
    private static final NameVersionService INSTANCE = new NameVersionService();

    public static NameVersionService getInstance() {
        return INSTANCE;
    }

    public boolean enableNameVersionControl(String entityName) {
        return !StandInDb.query("SELECT 1 FROM t_bas_nameversionctl WHERE fentity = ?", entityName).isEmpty();
    }

    /**
     * A copy of the object with the name valid at the date (now when null): the version with the
     * latest start on or before it. The object itself when it has no such version.
     */
    public DynamicObject getNameVersionData(DynamicObject data, Date date) {
        if (data == null || !(data.getDataEntityType() instanceof BasedataEntityType)) {
            return data;
        }
        BasedataEntityType type = (BasedataEntityType) data.getDataEntityType();
        String nameProperty = type.getNameProperty();
        if (nameProperty == null || nameProperty.isEmpty()) {
            return data;
        }
        List<Map<String, Object>> rows = StandInDb.query("SELECT fname FROM t_bas_nameversion WHERE fentity = ?"
                + " AND fdataid = ? AND fstartdate <= ? ORDER BY fstartdate DESC LIMIT 1",
                type.getName(), data.getPkValue(), date == null ? new Date() : date);
        if (rows.isEmpty()) {
            return data;
        }
        DynamicObject copy = new DynamicObject(type);
        copy.heldValues().putAll(data.heldValues());
        copy.set(nameProperty.split(",")[0], rows.get(0).get("fname"));
        return copy;
    }
}
