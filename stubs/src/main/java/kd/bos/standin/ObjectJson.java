// Stands in for the platform: writes a DynamicObject as JSON (its held values; a reference not yet read as its pk).
package kd.bos.standin;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class ObjectJson implements ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
            throws IOException {
        DynamicObject d = (DynamicObject) object;
        if (d != null && d.isLazy() && d.getDataEntityType() != null) {
            // the object asked for is written whole: reading a value reads the rest of a reference
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : d.getDataEntityType().getProperties()) {
                if (p != d.getDataEntityType().getPrimaryKey()) {
                    d.get(p.getName());
                    break;
                }
            }
        }
        serializer.write(d == null ? null : toMap(d));
    }

    public static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.heldValues().entrySet()) {
            map.put(e.getKey(), plain(e.getValue()));
        }
        return map;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return d.isLazy() ? d.getPkValue() : toMap(d);
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                rows.add(plain(r));
            }
            return rows;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }
}
