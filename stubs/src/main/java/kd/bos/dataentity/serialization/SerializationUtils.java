// Stands in for the platform: JSON serialization through fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        if (obj instanceof DynamicObject) {
            throw new UnsupportedOperationException("stand-in: data layer");
        }
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
