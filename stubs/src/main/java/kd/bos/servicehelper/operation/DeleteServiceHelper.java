// Stands in for the platform: deletes business objects.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Orm;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the objects passing the filters, with their entries; the number deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }

    public static int delete(MainEntityType type, Object[] pks) {
        return Orm.delete(type, Arrays.asList(pks));
    }
}
