// Stands in for the platform: loads and creates business objects.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
