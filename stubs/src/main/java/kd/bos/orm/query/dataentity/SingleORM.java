// Stands in for the platform: raw SQL queries that return dynamic objects.
package kd.bos.orm.query.dataentity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.standin.StandInDb;

public final class SingleORM {

    private SingleORM() {
    }

    /**
     * The rows of the SQL, the parameters bound in order. Without a type each row's properties are
     * the result columns (lower case).
     */
    public static DynamicObjectCollection query(DynamicObjectType type, String sql, SqlParameter... params) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        List<Map<String, Object>> rows = StandInDb.query(sql, values);
        DynamicObjectType t = type;
        if (t == null) {
            t = new DynamicObjectType("query");
            if (!rows.isEmpty()) {
                for (String c : rows.get(0).keySet()) {
                    t.addProperty(new DynamicSimpleProperty(c));
                }
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (Map<String, Object> row : rows) {
            DynamicObject o = new DynamicObject(t);
            for (Map.Entry<String, Object> c : row.entrySet()) {
                o.load(c.getKey(), c.getValue());
            }
            out.add(o);
        }
        return out;
    }
}
