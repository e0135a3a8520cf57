// Stands in for the platform: loads and creates business objects.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;

/** The "FromCache" loads read the database as the others do: the stand-in keeps no object cache. */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.type(entityName));
    }

    /** The object of the pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Orm.loadOne(Meta.type(entityName), pk, selectProperties);
    }

    /** The first object passing the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Orm.load(entityName, selectProperties, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return Orm.loadOne(type, pk, null);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Orm.load(entityName, selectProperties, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The objects of the pks that exist, in the order of the pks. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type, Arrays.asList(pks), null).toArray(new DynamicObject[0]);
    }

    /** The objects passing the filters, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : Orm.load(entityName, selectProperties, filters, null)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }
}
