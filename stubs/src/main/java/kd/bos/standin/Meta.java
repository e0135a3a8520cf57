// Stands in for the platform: reads the entity metadata (metadata/<entity>.json) into entity types and table DDL.
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;

/**
 * Entity types built from the JSON of DESIGN.md. A type's alias is its table, a property's alias
 * its column. A child table (entry, sub-entry, multi-basedata rows) links to its parent through a
 * column named like the parent's pk column.
 */
public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final int REF_DEPTH = 3;

    private Meta() {
    }

    /** The entity's type; fails when no metadata names it. */
    public static MainEntityType type(String entity) {
        return typeAt(entity.toLowerCase(), 0);
    }

    /**
     * The type of an entity reached through depth references. The types of references nest
     * to REF_DEPTH; a reference deeper than that has no type, so cycles end.
     */
    private static MainEntityType typeAt(String entity, int depth) {
        String key = entity + "#" + depth;
        MainEntityType t = TYPES.get(key);
        if (t == null) {
            synchronized (TYPES) {
                t = TYPES.get(key);
                if (t == null) {
                    t = build(entity, null, depth);
                    TYPES.put(key, t);
                }
            }
        }
        return t;
    }

    public static boolean exists(String entity) {
        return entity != null && (TYPES.containsKey(entity.toLowerCase() + "#0") || json(entity.toLowerCase()) != null);
    }

    /** The entity's type holding only the named fields (and the pk). */
    public static MainEntityType subType(String entity, Collection<String> fields) {
        Set<String> keep = new HashSet<>();
        for (String f : fields) {
            keep.add(f.trim().toLowerCase());
        }
        return build(entity.toLowerCase(), keep, 0);
    }

    private static JSONObject json(String entity) {
        String text = StandInDb.resource("metadata/" + entity + ".json");
        return text == null ? null : JSON.parseObject(text, Feature.OrderedField);
    }

    private static MainEntityType build(String entity, Set<String> keep, int depth) {
        JSONObject js = json(entity);
        if (js == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity + " (metadata/" + entity + ".json)");
        }
        JSONObject fields = js.getJSONObject("fields");
        boolean basedata = fields != null && fields.containsKey("number");
        MainEntityType t = basedata ? new BasedataEntityType(entity) : new MainEntityType(entity);
        if (basedata) {
            ((BasedataEntityType) t).setNumberProperty("number");
            ((BasedataEntityType) t).setNameProperty(fields.containsKey("name") ? "name" : null);
        }
        t.setAlias(js.getString("table"));
        t.setDisplayName(new LocaleString(js.getString("caption") == null ? entity : js.getString("caption")));
        boolean textPk = "text".equalsIgnoreCase(js.getString("pk"));
        fill(t, js, "fid", textPk, null, keep, depth);
        return t;
    }

    /** Adds the pk, the fields and the entries of one level. */
    private static void fill(EntityType t, JSONObject js, String pkColumn, boolean textPk, String seqColumn,
            Set<String> keep, int depth) {
        DynamicSimpleProperty pk = textPk ? new TextProp() : new BigIntProp();
        pk.setName("id");
        pk.setAlias(pkColumn);
        t.addProperty(pk);
        t.setPrimaryKey(pk);
        if (seqColumn != null) {
            DynamicProperty seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias(seqColumn);
            t.addProperty(seq);
        }
        JSONObject fields = js.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                if (keep == null || keep.contains(key.toLowerCase())) {
                    addField(t, key, fields.get(key), depth);
                }
            }
        }
        JSONObject entries = js.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject e = entries.getJSONObject(key);
                EntryType et = new EntryType(key);
                et.setAlias(e.getString("table"));
                et.setDisplayName(new LocaleString(e.getString("caption") == null ? key : e.getString("caption")));
                et.setParent(t);
                fill(et, e, t instanceof EntryType ? "fdetailid" : "fentryid", false, "fseq", null, depth);
                EntryProp p = new EntryProp();
                p.setName(key);
                p.setDisplayName(et.getDisplayName());
                p.setItemType(et);
                t.addProperty(p);
            }
        }
    }

    private static void addField(EntityType t, String key, Object spec, int depth) {
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String type = spec instanceof String ? (String) spec : o.getString("type");
        String column = o.getString("column") == null ? "f" + key : o.getString("column");
        DynamicProperty p = newProp(type, key);
        p.setName(key);
        p.setDisplayName(new LocaleString(o.getString("caption") == null ? key : o.getString("caption")));
        if (p instanceof MulBasedataProp) {
            DynamicObjectType rows = new DynamicObjectType(key);
            rows.setAlias(o.getString("table"));
            rows.setParent(t);
            DynamicProperty pk = new BigIntProp();
            pk.setName("pkid");
            pk.setAlias("fpkid");
            rows.addProperty(pk);
            rows.setPrimaryKey((BigIntProp) pk);
            addRef(rows, new BasedataProp(), "fbasedataid", "fbasedataid", o.getString("ref"), depth);
            ((MulBasedataProp) p).setItemType(rows);
            t.addProperty(p);
            return;
        }
        if (p instanceof BasedataProp) {
            String ref = o.getString("ref") != null ? o.getString("ref") : defaultRef(p);
            if (o.getString("orgFunc") != null && p instanceof OrgProp) {
                ((OrgProp) p).setOrgFunc(o.getString("orgFunc"));
            }
            addRef(t, (BasedataProp) p, key, column, ref, depth);
            return;
        }
        p.setAlias(column);
        t.addProperty(p);
    }

    /** A reference field x and its pk property x_id, both on the column. */
    private static void addRef(DynamicObjectType t, BasedataProp p, String key, String column, String ref, int depth) {
        p.setName(key);
        p.setAlias(column);
        p.setBaseEntityId(ref);
        p.setComplexType(ref != null && depth < REF_DEPTH && exists(ref) ? typeAt(ref.toLowerCase(), depth + 1) : null);
        t.addProperty(p);
        DynamicProperty id = new RefIdProp();
        id.setName(key + "_id");
        id.setAlias(column);
        t.addProperty(id);
        p.setRefIdProp(id);
    }

    /** The pk property of a reference field (x_id); it is not a field of its own. */
    public static class RefIdProp extends BigIntProp {
    }

    private static String defaultRef(DynamicProperty p) {
        if (p instanceof MaterielProp) {
            return "bd_material";
        }
        if (p instanceof UnitProp) {
            return "bd_measureunits";
        }
        if (p instanceof OrgProp) {
            return "bos_org";
        }
        if (p instanceof UserProp) {
            return "bos_user";
        }
        return null;
    }

    private static DynamicProperty newProp(String type, String key) {
        switch (type == null ? "" : type.toLowerCase()) {
            case "text":
                return new TextProp();
            case "largetext":
                return new LargeTextProp();
            case "textarea":
                return new TextAreaProp();
            case "multilang":
                return new MuliLangTextProp();
            case "combo":
                return new ComboProp();
            case "int":
                return new IntegerProp();
            case "long":
                return new BigIntProp();
            case "decimal":
                return new DecimalProp();
            case "qty":
                return new QtyProp();
            case "price":
                return new PriceProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "time":
                return new TimeProp();
            case "basedata":
                return new BasedataProp();
            case "material":
                return new MaterielProp();
            case "unit":
                return new UnitProp();
            case "org":
                return new OrgProp();
            case "mainorg":
                return new MainOrgProp();
            case "user":
                return new UserProp();
            case "creator":
                return new CreaterProp();
            case "modifier":
                return new ModifierProp();
            case "mulbasedata":
                return new MulBasedataProp();
            case "itemclass":
                return new ItemClassProp();
            case "itemclasstype":
                return new ItemClassTypeProp();
            case "flex":
                return new FlexProp();
            case "group":
                return new GroupProp();
            default:
                throw new IllegalArgumentException("unknown field type '" + type + "' of field " + key);
        }
    }

    /** The names of every entity that has metadata in a classpath folder (the build puts all of it there). */
    public static Set<String> names() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        addName(names, f.getName());
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static void addName(Set<String> names, String file) {
        if (file.endsWith(".json")) {
            names.add(file.substring(0, file.length() - 5).toLowerCase());
        }
    }

    /** CREATE TABLE statements for every table of every entity; tables shared by entities get all their columns. */
    public static List<String> ddl() {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (String name : names()) {
            collect(type(name), tables);
        }
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getKey()).append(" (");
            boolean first = true;
            for (Map.Entry<String, String> c : t.getValue().entrySet()) {
                sql.append(first ? "" : ", ").append(c.getKey()).append(' ').append(c.getValue());
                first = false;
            }
            out.add(sql.append(')').toString());
        }
        return out;
    }

    private static void collect(DynamicObjectType t, Map<String, Map<String, String>> tables) {
        if (t.getAlias() == null || t.getAlias().isEmpty()) {
            throw new IllegalStateException("entity " + t.getName() + " names no table");
        }
        Map<String, String> cols = tables.computeIfAbsent(t.getAlias().toLowerCase(), k -> new LinkedHashMap<>());
        IDataEntityProperty pk = t.getPrimaryKey();
        cols.putIfAbsent(pk.getAlias().toLowerCase(),
                (pk instanceof TextProp ? "VARCHAR(64)" : "BIGINT") + " NOT NULL PRIMARY KEY");
        if (t.getParent() instanceof DynamicObjectType) {
            IDataEntityProperty ppk = ((DynamicObjectType) t.getParent()).getPrimaryKey();
            cols.putIfAbsent(ppk.getAlias().toLowerCase(), ppk instanceof TextProp ? "VARCHAR(64)" : "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                collect(((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getItemType(), tables);
            } else if (p != pk && !(p instanceof RefIdProp)) {
                cols.putIfAbsent(p.getAlias().toLowerCase(), columnType(p));
            }
        }
    }

    private static String columnType(IDataEntityProperty p) {
        if (p instanceof BasedataProp && ((BasedataProp) p).getComplexType() != null
                && ((BasedataProp) p).getComplexType().getPrimaryKey() instanceof TextProp) {
            return "VARCHAR(64) DEFAULT ' '";
        }
        if (p instanceof BasedataProp || p instanceof BigIntProp) {
            return "BIGINT DEFAULT 0";
        }
        if (p instanceof IntegerProp || p instanceof TimeProp) {
            return "INT DEFAULT 0";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(23,10) DEFAULT 0";
        }
        if (p instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (p instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT ' '";
    }
}
