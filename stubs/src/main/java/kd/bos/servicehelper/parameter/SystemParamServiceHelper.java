// Stands in for the platform: system and bill type parameters.
package kd.bos.servicehelper.parameter;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.StandInDb;

/**
 * System parameters are rows of t_bas_sysparam (key, value). Bill-type parameters are rows of
 * t_bas_billtypeparam: a bill, a bill type and the JSON of the parameter form's field values.
 */
public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** Whether error details show stack traces: system parameter "showstacktrace" set to 1 or true. */
    public static boolean isShowStackTrace() {
        List<Map<String, Object>> rows = StandInDb.query("SELECT fvalue FROM t_bas_sysparam WHERE fkey = ?", "showstacktrace");
        if (rows.isEmpty()) {
            return false;
        }
        String v = String.valueOf(rows.get(0).get("fvalue")).trim();
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    /**
     * The bill type's parameters as an object of the parameter form; its defaults when none are
     * stored, and null when the bill has no parameter form.
     */
    public static DynamicObject getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        if (paramFormId == null || paramFormId.isEmpty()) {
            return null;
        }
        DynamicObject param = new DynamicObject(EntityMetadataCache.getDataEntityType(paramFormId));
        List<Map<String, Object>> rows = StandInDb.query(
                "SELECT fparams FROM t_bas_billtypeparam WHERE fformid = ? AND fbilltypeid = ?", formId, billTypeId);
        if (!rows.isEmpty() && rows.get(0).get("fparams") != null) {
            JSONObject values = JSON.parseObject(String.valueOf(rows.get(0).get("fparams")));
            for (Map.Entry<String, Object> e : values.entrySet()) {
                param.set(e.getKey(), e.getValue());
            }
        }
        return param;
    }
}
