// Stands in for the platform: JSON serialization through fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        // a DynamicObject writes its held values (kd.bos.standin.ObjectJson)
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
