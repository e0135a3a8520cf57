// Stands in for the platform: turns stored parameter rows into a parameter object.
package kd.bos.param;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A stored parameter row holds its values in fdata, as a JSON object {"key": value, ...}. */
public final class ParameterUtils {

    private ParameterUtils() {
    }

    /** One object holding the values of every row, later rows winning; a key no row holds reads null. */
    public static DynamicObject serializeToDataEntity(DynamicObjectCollection rows, String paramFormId) {
        DynamicObject params = new DynamicObject();
        for (DynamicObject row : rows) {
            String data = row.getString("fdata");
            if (data == null || data.trim().isEmpty()) {
                continue;
            }
            JSONObject values = JSON.parseObject(data);
            for (Map.Entry<String, Object> v : values.entrySet()) {
                params.set(v.getKey(), v.getValue());
            }
        }
        return params;
    }
}
