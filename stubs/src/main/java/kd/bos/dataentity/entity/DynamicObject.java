// Stands in for the platform: a data object holding values by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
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

    /** The value stored under the name; a dotted name not stored as such goes through a held object. */
    public Object get(String name) {
        String key = findKey(name);
        if (key != null) {
            return values.get(key);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = findKey(name);
        values.put(key == null ? name : key, value);
    }

    public Object getPkValue() {
        ISimpleProperty pk = type == null ? null : type.getPrimaryKey();
        return get(pk == null ? "id" : pk.getName());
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

    /** The collection stored under the name; an entry not yet filled gets a new empty one. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectType itemType = null;
            DynamicProperty p = type == null ? null : type.getProperty(name);
            if (p instanceof DynamicCollectionProperty) {
                itemType = ((DynamicCollectionProperty) p).getItemType();
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
            set(name, rows);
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
