// Stands in for the platform: raw SQL queries that return dynamic objects.
package kd.bos.orm.query.dataentity;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class SingleORM {

    private SingleORM() {
    }

    public static DynamicObjectCollection query(DynamicObjectType type, String sql, SqlParameter... params) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
