// Stands in for the platform: deletes business objects.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static int delete(MainEntityType type, Object[] pks) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
