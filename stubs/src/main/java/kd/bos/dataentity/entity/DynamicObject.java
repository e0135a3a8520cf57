// Stands in for the platform: a data object holding values by property, typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;
import kd.bos.standin.Values;

/**
 * Values are held by property name. A typed object reads an unset value as its type's default, and
 * coerces what is set. A reference holds the referenced object; one set by pk holds only the pk
 * until another of its values is read, then reads the rest from the database.
 */
@JSONType(serializer = kd.bos.standin.ObjectJson.class)
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;
    private boolean lazy;

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A reference to the object of the type with the pk, read from the database when first needed. */
    public static DynamicObject reference(DynamicObjectType type, Object pk) {
        DynamicObject ref = new DynamicObject(type);
        ref.values.put(pkName(type), pk);
        ref.lazy = type != null;
        return ref;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values held, by property name; what the ORM saves. */
    public Map<String, Object> heldValues() {
        return values;
    }

    /** Whether the value of the property is held (set or read), not just its default. */
    public boolean holds(String name) {
        return findKey(name) != null;
    }

    /** Stores a value read from the database: no coercion, not dirty. */
    public void load(String name, Object value) {
        String key = findKey(name);
        values.put(key == null ? name : key, value);
    }

    public boolean isLazy() {
        return lazy;
    }

    /** Reads the rest of a reference set by pk. */
    private void resolve() {
        if (lazy) {
            lazy = false;
            Orm.fill(this);
        }
    }

    private static String pkName(DynamicObjectType type) {
        return type == null || type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
    }

    private DynamicProperty property(String name) {
        return type == null ? null : type.getProperty(name);
    }

    /** The stored key matching the name, exactly or ignoring case; null when none. */
    private String findKey(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    /** The value of a property or of a dotted path through references; x_id gives the pk of reference x. */
    public Object get(String name) {
        DynamicProperty p = property(name);
        if (p != null) {
            return value(p);
        }
        String key = findKey(name);
        if (key != null) {
            return values.get(key);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            if (property(head) != null || findKey(head) != null) {
                Object v = get(head);
                return v instanceof DynamicObject ? ((DynamicObject) v).get(name.substring(dot + 1)) : null;
            }
        }
        if (type != null && !type.getProperties().isEmpty()) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        return null;
    }

    private Object value(DynamicProperty p) {
        String name = p.getName();
        if (p instanceof Meta.RefIdProp) {
            Object ref = get(name.substring(0, name.length() - 3));
            Object pk = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            return pk == null ? 0L : pk;
        }
        if (lazy && p != type.getPrimaryKey()) {
            resolve();
        }
        String key = findKey(name);
        if (key != null) {
            return values.get(key);
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        return Values.defaultOf(p);
    }

    /** Sets a value: a reference takes an object or a pk, a simple property takes a value of any type that converts. */
    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        if (p == null) {
            String key = findKey(name);
            values.put(key == null ? name : key, value);
            state.setDirty(name, true);
            return;
        }
        if (p instanceof Meta.RefIdProp) {
            set(p.getName().substring(0, p.getName().length() - 3), value);
            return;
        }
        if (lazy && p != type.getPrimaryKey()) {
            resolve();
        }
        Object v = value;
        if (p instanceof BasedataProp) {
            v = refOf((BasedataProp) p, value);
        } else if (p instanceof DynamicCollectionProperty) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (rows.getParent() == null) {
                    rows.setParent(this);
                }
                // a new collection on a stored object replaces the rows the old one loaded
                Object old = values.get(p.getName());
                if (state.getFromDatabase() && old instanceof DynamicObjectCollection && old != rows) {
                    rows.setLoaded(((DynamicObjectCollection) old).getLoaded());
                }
            }
        } else {
            v = Values.coerce(p, value);
        }
        values.put(p.getName(), v);
        state.setDirty(p.getName(), true);
    }

    private static Object refOf(BasedataProp p, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0
                || value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        DynamicObjectType ref = p.getComplexType();
        Object pk = value instanceof Number ? ((Number) value).longValue() : value.toString().trim();
        if (pk instanceof String && (ref == null ? ((String) pk).matches("-?\\d+")
                : !(ref.getPrimaryKey() instanceof kd.bos.entity.property.TextProp))) {
            pk = Long.valueOf((String) pk);
        }
        return reference(ref, pk);
    }

    public Object getPkValue() {
        return get(pkName(type));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    /** The value at the index: the type's property of that ordinal, or else the index-th value held. */
    public String getString(int index) {
        return getString(nameAt(index));
    }

    private String nameAt(int index) {
        if (type != null && !type.getProperties().isEmpty()) {
            return type.getProperties().get(index).getName();
        }
        int i = 0;
        for (String k : values.keySet()) {
            if (i++ == index) {
                return k;
            }
        }
        throw new IndexOutOfBoundsException("no value at index " + index);
    }

    public long getLong(String name) {
        Object v = refToPk(get(name));
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        Object v = refToPk(get(name));
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = refToPk(get(name));
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        throw new ClassCastException("not a date: " + name + " = " + v);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The collection held under the name; an entry not yet filled gets a new empty one. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    private static Object refToPk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }

}
