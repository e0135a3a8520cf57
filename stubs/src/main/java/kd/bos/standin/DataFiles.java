// Stands in for the platform: the host's data files (--data) and listings (--show).
package kd.bos.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;

/**
 * A data file is a JSON object {"entity": [objects], "table": [rows]}. Objects are saved through
 * the ORM: entries are arrays of row objects, references are pks, a multi-basedata field is an
 * array of pks. Rows of a key that names no entity are inserted into that table by column.
 */
public final class DataFiles {
    private DataFiles() {
    }

    /** Saves the entities of a JSON file through the ORM and inserts its table rows. */
    public static void load(String file) {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read data file " + file, e);
        }
        loadJson(text);
    }

    public static void loadJson(String text) {
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        for (String key : data.keySet()) {
            JSONArray items = data.getJSONArray(key);
            if (Meta.exists(key)) {
                List<DynamicObject> objects = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    objects.add(object(Meta.type(key), items.getJSONObject(i)));
                }
                Orm.save(objects);
            } else {
                for (int i = 0; i < items.size(); i++) {
                    insert(key, items.getJSONObject(i));
                }
            }
        }
    }

    private static DynamicObject object(DynamicObjectType type, JSONObject json) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> v : json.entrySet()) {
            DynamicProperty p = type.getProperty(v.getKey());
            if (p == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + v.getKey());
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (Object row : (JSONArray) v.getValue()) {
                    if (p instanceof MulBasedataProp && !(row instanceof JSONObject)) {
                        rows.addNew().set("fbasedataid", row);
                    } else {
                        DynamicObject r = object(((DynamicCollectionProperty) p).getItemType(), (JSONObject) row);
                        r.setParent(o);
                        rows.add(r);
                    }
                }
            } else {
                o.set(p.getName(), v.getValue());
            }
        }
        return o;
    }

    private static void insert(String table, JSONObject row) {
        List<String> cols = new ArrayList<>(row.keySet());
        Object[] values = new Object[cols.size()];
        for (int i = 0; i < values.length; i++) {
            Object v = row.get(cols.get(i));
            values[i] = v instanceof JSONObject || v instanceof JSONArray ? JSON.toJSONString(v) : v;
        }
        StandInDb.update("INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES ("
                + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", values);
    }

    /** An entity's objects as JSON, or a SQL query's rows, one JSON object a line. */
    public static String show(String spec) {
        if (spec.trim().toLowerCase().startsWith("select")) {
            StringBuilder out = new StringBuilder();
            for (Map<String, Object> row : StandInDb.query(spec)) {
                out.append(json(tidy(row), false)).append('\n');
            }
            return out.length() == 0 ? "(no rows)" : out.toString().trim();
        }
        List<Object> objects = new ArrayList<>();
        for (DynamicObject o : Orm.load(spec, null, null, "id")) {
            objects.add(tidy(ObjectJson.toMap(o)));
        }
        return json(objects, true);
    }

    private static String json(Object v, boolean pretty) {
        return pretty ? JSON.toJSONString(v, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat)
                : JSON.toJSONString(v, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
    }

    /** Numbers without trailing zeros. */
    private static Object tidy(Object v) {
        if (v instanceof BigDecimal) {
            return new BigDecimal(((BigDecimal) v).stripTrailingZeros().toPlainString());
        }
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.put(String.valueOf(e.getKey()), tidy(e.getValue()));
            }
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) {
                out.add(tidy(o));
            }
            return out;
        }
        return v;
    }

    /** The stored object of the entity with the pk. */
    public static DynamicObject loadObject(String entity, String pk) {
        DynamicObject o = Orm.loadOne(Meta.type(entity), pk, null);
        if (o == null) {
            throw new IllegalArgumentException("no " + entity + " with pk " + pk);
        }
        return o;
    }
}
