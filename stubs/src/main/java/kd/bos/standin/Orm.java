// Stands in for the platform: the ORM engine that loads, saves and deletes entity objects in their tables.
package kd.bos.standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Objects map to rows as Meta lays them out. Loads read the head, entries, sub-entries and
 * multi-basedata rows; references come back holding their pk and read the rest when asked. Saves
 * insert new rows, update the set (dirty) values of stored rows, and delete stored child rows that
 * a loaded collection no longer holds.
 */
public final class Orm {
    private Orm() {
    }

    // ---- transactions

    /** Runs the work in the thread's transaction, or in a new one that commits when it ends normally. */
    public static <T> T inTx(Supplier<T> work) {
        try (TXHandle tx = TX.required()) {
            try {
                return work.get();
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    // ---- flat queries

    /** The rows of an entity query as objects whose properties are the output columns. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        SqlQuery q = EntityQuery.build(entity, select, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String c : q.columns) {
            type.addProperty(new DynamicSimpleProperty(c));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        try (PreparedStatement ps = StandInDb.prepare(q.sql, q.params.toArray()); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 0; i < q.columns.size(); i++) {
                    row.load(q.columns.get(i), q.value(i, rs.getObject(i + 1)));
                }
                out.add(row);
            }
        } catch (SQLException e) {
            throw StandInDb.wrap(e, q.sql);
        }
        return out;
    }

    // ---- loads

    /** The pks of the entity's objects that pass the filters, in order, each once. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        SqlQuery q = EntityQuery.build(entity, "id", filters, orderBy, 0);
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : StandInDb.query(q.sql, q.params.toArray())) {
            ids.add(row.get("id"));
            if (top > 0 && ids.size() >= top) {
                break;
            }
        }
        return new ArrayList<>(ids);
    }

    /** The objects passing the filters, holding the selected fields (all when the select is empty). */
    public static List<DynamicObject> load(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType type = Meta.type(entity);
        return load(type, ids(entity, filters, orderBy, 0), select);
    }

    /** The objects of the pks that exist, in the order of the pks. */
    public static List<DynamicObject> load(DynamicObjectType type, Collection<?> pks, String select) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            keys.add(key(type, pk));
        }
        Map<String, Object> sel = selection(select);
        List<DynamicObject> rows = read(type, type.getPrimaryKey().getAlias(), keys, sel, null);
        Map<Object, DynamicObject> byPk = new HashMap<>();
        for (DynamicObject o : rows) {
            byPk.put(o.getPkValue(), o);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object k : keys) {
            if (byPk.containsKey(k)) {
                out.add(byPk.remove(k));
            }
        }
        return out;
    }

    public static DynamicObject loadOne(DynamicObjectType type, Object pk, String select) {
        List<DynamicObject> found = load(type, List.of(pk), select);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Fills a reference that holds only its pk with the stored values. */
    public static void fill(DynamicObject ref) {
        DynamicObject stored = loadOne(ref.getDynamicObjectType(), ref.getPkValue(), null);
        if (stored != null) {
            for (Map.Entry<String, Object> v : stored.heldValues().entrySet()) {
                if (!ref.holds(v.getKey())) {
                    ref.load(v.getKey(), v.getValue());
                }
            }
            ref.getDataEntityState().setFromDatabase(true);
        }
    }

    /** A pk as its column holds it. */
    private static Object key(DynamicObjectType type, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (type.getPrimaryKey() instanceof TextProp) {
            return pk == null ? null : pk.toString();
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString().trim());
    }

    /**
     * The select as a tree: field name → null (the whole field) or the selection inside it.
     * Null means everything.
     */
    private static Map<String, Object> selection(String select) {
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            return null;
        }
        Map<String, Object> root = new HashMap<>();
        for (String item : EntityQuery.split(select)) {
            String path = EntityQuery.aliasOf(item)[0].toLowerCase();
            Map<String, Object> cur = root;
            String[] segs = path.split("\\.");
            for (int i = 0; i < segs.length; i++) {
                boolean last = i == segs.length - 1;
                if (last) {
                    if (!cur.containsKey(segs[i])) {
                        cur.put(segs[i], null);
                    }
                } else {
                    Object sub = cur.get(segs[i]);
                    if (sub == null && cur.containsKey(segs[i])) {
                        break;
                    }
                    if (sub == null) {
                        sub = new HashMap<String, Object>();
                        cur.put(segs[i], sub);
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> next = (Map<String, Object>) sub;
                    cur = next;
                }
            }
        }
        return root;
    }

    private static boolean selected(Map<String, Object> sel, IDataEntityProperty p) {
        return sel == null || sel.containsKey(p.getName().toLowerCase()) || "seq".equals(p.getName());
    }

    /** The rows of the type whose column holds one of the keys, with their children. */
    @SuppressWarnings("unchecked")
    private static List<DynamicObject> read(DynamicObjectType type, String column, List<Object> keys,
            Map<String, Object> sel, Map<Object, List<DynamicObject>> byParent) {
        List<DynamicObject> out = new ArrayList<>();
        if (keys.isEmpty()) {
            return out;
        }
        IDataEntityProperty pk = type.getPrimaryKey();
        List<IDataEntityProperty> cols = new ArrayList<>();
        List<DynamicCollectionProperty> children = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                if (selected(sel, p)) {
                    children.add((DynamicCollectionProperty) p);
                }
            } else if (p == pk || !(p instanceof Meta.RefIdProp) && selected(sel, p)) {
                cols.add(p);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(column).append(" AS k__");
        for (IDataEntityProperty p : cols) {
            sql.append(", ").append(p.getAlias()).append(" AS ").append(EntityQuery.quote(p.getName()));
        }
        sql.append(" FROM ").append(type.getAlias()).append(" WHERE ").append(column).append(" IN (")
                .append(String.join(", ", java.util.Collections.nCopies(keys.size(), "?"))).append(") ORDER BY ")
                .append(type.getProperty("seq") != null ? type.getProperty("seq").getAlias() + ", " : "")
                .append(pk.getAlias());
        for (Map<String, Object> row : StandInDb.query(sql.toString(), keys.toArray())) {
            DynamicObject o = new DynamicObject(type);
            for (IDataEntityProperty p : cols) {
                Object raw = row.get(p.getName().toLowerCase());
                o.load(p.getName(), p instanceof BasedataProp ? ref((BasedataProp) p, raw) : SqlQuery.fromDb(p, raw));
            }
            o.getDataEntityState().setFromDatabase(true);
            out.add(o);
            if (byParent != null) {
                byParent.computeIfAbsent(row.get("k__"), k -> new ArrayList<>()).add(o);
            }
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : out) {
            ids.add(o.getPkValue());
        }
        for (DynamicCollectionProperty c : children) {
            Object sub = sel == null ? null : sel.get(c.getName().toLowerCase());
            Map<Object, List<DynamicObject>> groups = new HashMap<>();
            read(c.getItemType(), pk.getAlias(), ids, (Map<String, Object>) sub, groups);
            for (DynamicObject o : out) {
                DynamicObjectCollection rows = new DynamicObjectCollection(c.getItemType(), o);
                for (DynamicObject r : groups.getOrDefault(o.getPkValue(), List.of())) {
                    r.setParent(o);
                    rows.add(r);
                }
                rows.setLoaded(keys(c.getItemType(), rows));
                o.load(c.getName(), rows);
            }
        }
        return out;
    }

    private static DynamicObject ref(BasedataProp p, Object raw) {
        Object pk = SqlQuery.fromDb(p, raw);
        return blank(pk) ? null : DynamicObject.reference(p.getComplexType(), pk);
    }

    // ---- saves

    /** Saves the objects with their children, each in the thread's transaction. */
    public static void save(Collection<DynamicObject> objects) {
        inTx(() -> {
            for (DynamicObject o : objects) {
                if (o != null) {
                    saveRow(o.getDynamicObjectType(), o, null, 0);
                }
            }
            return null;
        });
    }

    private static boolean blank(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0 || pk.toString().trim().isEmpty();
    }

    private static void saveRow(DynamicObjectType type, DynamicObject o, Object parentPk, int index) {
        if (type == null || type.getAlias() == null) {
            throw new IllegalArgumentException("cannot save an object without entity metadata: " + o);
        }
        IDataEntityProperty pk = type.getPrimaryKey();
        Object id = o.getPkValue();
        boolean isNew;
        if (blank(id)) {
            id = pk instanceof TextProp ? ID.genStringId() : ID.genLongId();
            o.load(pk.getName(), id);
            isNew = true;
        } else {
            id = key(type, id);
            isNew = StandInDb.query("SELECT 1 FROM " + type.getAlias() + " WHERE " + pk.getAlias() + " = ?", id).isEmpty();
        }
        if (type.getProperty("seq") != null && o.getInt("seq") == 0) {
            o.set("seq", index + 1);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == pk || p instanceof Meta.RefIdProp || p instanceof DynamicCollectionProperty || !o.holds(p.getName())
                    || !isNew && !o.getDataEntityState().isDirty(p.getName())) {
                continue;
            }
            cols.add(p.getAlias());
            vals.add(Values.toDb(p, o.heldValues().get(p.getName())));
        }
        if (isNew) {
            cols.add(pk.getAlias());
            vals.add(id);
            if (parentPk != null && type.getParent() instanceof DynamicObjectType) {
                cols.add(((DynamicObjectType) type.getParent()).getPrimaryKey().getAlias());
                vals.add(parentPk);
            }
            StandInDb.update("INSERT INTO " + type.getAlias() + " (" + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
        } else if (!cols.isEmpty()) {
            vals.add(id);
            StandInDb.update("UPDATE " + type.getAlias() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE "
                    + pk.getAlias() + " = ?", vals.toArray());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && o.holds(p.getName())) {
                saveRows((DynamicCollectionProperty) p, (DynamicObjectCollection) o.heldValues().get(p.getName()), id,
                        !o.getDataEntityState().getFromDatabase());
            }
        }
        o.getDataEntityState().clearDirty();
        o.getDataEntityState().setFromDatabase(true);
    }

    /**
     * Saves the held rows. Of the stored rows, it deletes those loaded (or last saved) and no longer held, or, for an
     * owner built afresh, all that it does not hold.
     */
    private static void saveRows(DynamicCollectionProperty p, DynamicObjectCollection rows, Object ownerPk, boolean fresh) {
        DynamicObjectType item = p.getItemType();
        Set<Object> kept = keys(item, rows);
        if (fresh) {
            List<Object> gone = new ArrayList<>();
            String fk = ((DynamicObjectType) item.getParent()).getPrimaryKey().getAlias();
            for (Map<String, Object> row : StandInDb.query("SELECT " + item.getPrimaryKey().getAlias() + " AS k FROM "
                    + item.getAlias() + " WHERE " + fk + " = ?", ownerPk)) {
                if (!kept.contains(row.get("k"))) {
                    gone.add(row.get("k"));
                }
            }
            delete(item, gone);
        } else if (rows.getLoaded() != null) {
            Set<Object> gone = new LinkedHashSet<>(rows.getLoaded());
            gone.removeAll(kept);
            delete(item, gone);
        }
        for (int i = 0; i < rows.size(); i++) {
            saveRow(item, rows.get(i), ownerPk, i);
        }
        rows.setLoaded(keys(item, rows));
    }

    /** The pks of the rows that have one. */
    private static Set<Object> keys(DynamicObjectType item, DynamicObjectCollection rows) {
        Set<Object> keys = new LinkedHashSet<>();
        for (DynamicObject r : rows) {
            if (!blank(r.getPkValue())) {
                keys.add(key(item, r.getPkValue()));
            }
        }
        return keys;
    }

    // ---- deletes

    /** Deletes the objects passing the filters with their children; the number of objects deleted. */
    public static int delete(String entity, QFilter[] filters) {
        return inTx(() -> delete(Meta.type(entity), ids(entity, filters, null, 0)));
    }

    /** Deletes the rows of the pks with their children; the number of rows deleted. */
    public static int delete(DynamicObjectType type, Collection<?> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        return inTx(() -> {
            List<Object> keys = new ArrayList<>();
            for (Object pk : pks) {
                keys.add(key(type, pk));
            }
            String in = " IN (" + String.join(", ", java.util.Collections.nCopies(keys.size(), "?")) + ")";
            String pkCol = type.getPrimaryKey().getAlias();
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                    List<Object> childIds = new ArrayList<>();
                    for (Map<String, Object> row : StandInDb.query("SELECT " + item.getPrimaryKey().getAlias() + " AS k FROM "
                            + item.getAlias() + " WHERE " + pkCol + in, keys.toArray())) {
                        childIds.add(row.get("k"));
                    }
                    delete(item, childIds);
                }
            }
            return StandInDb.update("DELETE FROM " + type.getAlias() + " WHERE " + pkCol + in, keys.toArray());
        });
    }

}
