// Stands in for the platform: translates entity queries (select paths, QFilters, order) into SQL over the entity tables.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/**
 * Select items are "path [as] alias" or expressions over paths. A path walks references (joining
 * their tables), entries and multi-basedata rows (one row per child row). Filters on a child that
 * the select does not join become EXISTS sub-queries, so they do not repeat the rows.
 */
public final class EntityQuery {
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end",
            "and", "or", "not", "null", "is", "in", "like", "between", "as", "true", "false", "distinct", "asc",
            "desc", "exists"));

    private final MainEntityType root;
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private List<Join> joins = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();
    private int next = 1;

    private EntityQuery(MainEntityType root) {
        this.root = root;
    }

    /** A joined table: its alias, the ON condition, and whether it gives several rows per parent row. */
    private static final class Join {
        final String key;
        final String table;
        final String alias;
        final String on;
        final boolean many;

        Join(String key, String table, String alias, String on, boolean many) {
            this.key = key;
            this.table = table;
            this.alias = alias;
            this.on = on;
            this.many = many;
        }
    }

    /** A resolved path: its SQL and the property it reads. */
    private static final class Col {
        final String sql;
        final IDataEntityProperty prop;

        Col(String sql, IDataEntityProperty prop) {
            this.sql = sql;
            this.prop = prop;
        }
    }

    public static SqlQuery build(String entity, String select, QFilter[] filters, String orderBy, int top) {
        EntityQuery q = new EntityQuery(Meta.type(entity));
        List<String> columns = new ArrayList<>();
        List<IDataEntityProperty> props = new ArrayList<>();
        List<String> items = new ArrayList<>();
        for (String item : split(select == null || select.trim().isEmpty() ? "id" : select)) {
            String[] ea = aliasOf(item);
            Col c = q.expr(ea[0]);
            columns.add(ea[1]);
            props.add(c.prop);
            items.add(c.sql + " AS " + quote(ea[1]));
        }
        List<String> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : split(orderBy)) {
                String s = item.trim();
                String dir = "";
                String low = s.toLowerCase();
                if (low.endsWith(" desc") || low.endsWith(" asc")) {
                    dir = low.endsWith(" desc") ? " DESC" : " ASC";
                    s = s.substring(0, s.lastIndexOf(' ')).trim();
                }
                int col = indexOfIgnoreCase(columns, s);
                order.add((col >= 0 && q.find(s) == null ? quote(columns.get(col)) : q.expr(s).sql) + dir);
            }
        }
        List<String> where = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    where.add("(" + q.filter(f) + ")");
                }
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", items)).append(" FROM ")
                .append(q.root.getAlias()).append(" t0");
        for (Join j : q.joins) {
            sql.append(" LEFT JOIN ").append(j.table).append(' ').append(j.alias).append(" ON ").append(j.on);
        }
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append("(" + String.join(") AND (", where) + ")");
        }
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        return new SqlQuery(sql.toString(), q.params, columns, props);
    }

    /** The SQL condition of a filter with its chain, on the entity. */
    public static SqlQuery where(String entity, QFilter filter) {
        EntityQuery q = new EntityQuery(Meta.type(entity));
        String cond = q.filter(filter);
        if (!q.joins.isEmpty()) {
            cond = q.exists(q.joins, cond);
        }
        return new SqlQuery(cond, q.params, new ArrayList<>(), new ArrayList<>());
    }

    private static int indexOfIgnoreCase(List<String> list, String s) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equalsIgnoreCase(s)) {
                return i;
            }
        }
        return -1;
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** Splits on commas outside parentheses and quotes. */
    static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                if (!cur.toString().trim().isEmpty()) {
                    out.add(cur.toString().trim());
                }
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        if (!cur.toString().trim().isEmpty()) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    /** {expression, column name}: "x as y" and "path y" name the column y; otherwise the item names it. */
    static String[] aliasOf(String item) {
        String s = item.trim();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([\\w.]+)$").matcher(s);
        if (m.matches()) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        m = java.util.regex.Pattern.compile("^([A-Za-z_][\\w.]*)\\s+([A-Za-z_]\\w*)$").matcher(s);
        if (m.matches() && !WORDS.contains(m.group(2).toLowerCase())) {
            return new String[] {m.group(1), m.group(2)};
        }
        return new String[] {s, s};
    }

    /** An expression: names that are not SQL words or functions are paths, and become columns. */
    private Col expr(String text) {
        String t = text.trim();
        if (t.matches("[A-Za-z_][\\w.]*") && !WORDS.contains(t.toLowerCase())) {
            return path(t);
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = t.length();
        while (i < n) {
            char ch = t.charAt(i);
            if (ch == '\'') {
                int j = i + 1;
                while (j < n && (t.charAt(j) != '\'' || j + 1 < n && t.charAt(j + 1) == '\'')) {
                    j += t.charAt(j) == '\'' ? 2 : 1;
                }
                out.append(t, i, Math.min(j + 1, n));
                i = j + 1;
            } else if (Character.isLetter(ch) || ch == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(t.charAt(j)) || t.charAt(j) == '_' || t.charAt(j) == '.')) {
                    j++;
                }
                String word = t.substring(i, j);
                int k = j;
                while (k < n && t.charAt(k) == ' ') {
                    k++;
                }
                boolean function = k < n && t.charAt(k) == '(';
                out.append(function || WORDS.contains(word.toLowerCase()) ? word : path(word).sql);
                i = j;
            } else if (Character.isDigit(ch)) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(t.charAt(j)) || t.charAt(j) == '.')) {
                    j++;
                }
                out.append(t, i, j);
                i = j;
            } else {
                out.append(ch);
                i++;
            }
        }
        return new Col("(" + out + ")", null);
    }

    private Col path(String path) {
        Col c = find(path);
        if (c == null) {
            throw new IllegalArgumentException("entity " + root.getName() + " has no field " + path);
        }
        return c;
    }

    /** Resolves a dotted path from the root, joining what it walks through; null when it names no field. */
    private Col find(String path) {
        String[] segs = path.split("\\.");
        DynamicObjectType cur = root;
        String alias = "t0";
        String key = "";
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            IDataEntityProperty p = cur.getProperties().get(seg);
            if (p == null && cur instanceof EntityType && i == 0) {
                // a field of an entry, named without its entry
                IDataEntityProperty f = ((EntityType) cur).findProperty(seg);
                if (f != null && f.getParent() instanceof EntityType && f.getParent() != cur) {
                    List<String> chain = new ArrayList<>();
                    for (IDataEntityProperty e = entryProp((EntityType) f.getParent()); e != null;
                            e = entryProp((EntityType) e.getParent())) {
                        chain.add(0, e.getName());
                    }
                    List<String> full = new ArrayList<>(chain);
                    full.addAll(Arrays.asList(segs));
                    return find(String.join(".", full));
                }
            }
            if (p == null) {
                return null;
            }
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                key = key + "." + seg.toLowerCase();
                String child = join(key, item.getAlias(),
                        "%s." + parentColumn(cur) + " = " + alias + "." + cur.getPrimaryKey().getAlias(), true);
                cur = item;
                alias = child;
                if (last) {
                    IDataEntityProperty shown = p instanceof MulBasedataProp ? item.getProperties().get("fbasedataid")
                            : item.getPrimaryKey();
                    return new Col(alias + "." + shown.getAlias(), shown);
                }
            } else if (p instanceof BasedataProp) {
                String column = alias + "." + p.getAlias();
                if (last) {
                    return new Col(column, p);
                }
                DynamicObjectType ref = ((BasedataProp) p).getComplexType();
                if (ref == null) {
                    throw new IllegalArgumentException("no type for " + ((BasedataProp) p).getBaseEntityId()
                            + ", the entity that " + path + " refers to (no metadata, or too many reference hops)");
                }
                if (i == segs.length - 2 && segs[i + 1].equalsIgnoreCase(ref.getPrimaryKey().getName())) {
                    return new Col(column, ref.getPrimaryKey());
                }
                key = key + "." + seg.toLowerCase();
                alias = join(key, ref.getAlias(), "%s." + ref.getPrimaryKey().getAlias() + " = " + column, false);
                cur = ref;
            } else {
                return last ? new Col(alias + "." + p.getAlias(), p) : null;
            }
        }
        return null;
    }

    private static IDataEntityProperty entryProp(EntityType entry) {
        if (!(entry.getParent() instanceof EntityType)) {
            return null;
        }
        for (IDataEntityProperty p : ((EntityType) entry.getParent()).getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() == entry) {
                return p;
            }
        }
        return null;
    }

    /** The column of a child table that holds its parent's pk. */
    static String parentColumn(DynamicObjectType parent) {
        return parent.getPrimaryKey().getAlias();
    }

    private String join(String key, String table, String on, boolean many) {
        String have = aliases.get(key);
        if (have != null) {
            return have;
        }
        String alias = "t" + next++;
        aliases.put(key, alias);
        joins.add(new Join(key, table, alias, String.format(on, alias), many));
        return alias;
    }

    /** A filter and its chain; a chain joins left to right, so a.or(b).and(c) is (a or b) and c. */
    private String filter(QFilter f) {
        List<Join> outer = joins;
        joins = new ArrayList<>();
        String text = condition(f);
        for (QFilter.Nest nest : f.getNests()) {
            text = "(" + text + ") " + nest.getOp() + " (" + filter(nest.getFilter()) + ")";
        }
        List<Join> added = joins;
        joins = outer;
        List<Join> inner = new ArrayList<>();
        for (Join j : added) {
            if (j.many || inner.stream().anyMatch(k -> j.on.matches(".*\\b" + k.alias + "\\..*"))) {
                inner.add(j);
            } else {
                joins.add(j);
            }
        }
        return inner.isEmpty() ? text : exists(inner, text);
    }

    /** The condition over child rows that the main query does not join: true when some row matches. */
    private String exists(List<Join> added, String cond) {
        for (Join j : added) {
            aliases.remove(j.key);
        }
        Join first = added.get(0);
        StringBuilder sb = new StringBuilder("EXISTS (SELECT 1 FROM ").append(first.table).append(' ').append(first.alias);
        for (Join j : added.subList(1, added.size())) {
            sb.append(" LEFT JOIN ").append(j.table).append(' ').append(j.alias).append(" ON ").append(j.on);
        }
        return sb.append(" WHERE ").append(first.on).append(" AND (").append(cond).append("))").toString();
    }

    private String condition(QFilter f) {
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        Col lhs = expr(f.getProperty());
        Object value = f.getValue();
        switch (cp) {
            case "is null":
            case "is not null":
                return lhs.sql + " " + cp.toUpperCase();
            case "in":
            case "not in": {
                List<Object> values = flatten(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(lhs.sql).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ", ?");
                    params.add(param(lhs.prop, values.get(i)));
                }
                return sb.append(')').toString();
            }
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                    return lhs.sql + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(param(lhs.prop, value));
                return lhs.sql + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase()) + " ?";
            default:
                throw new IllegalArgumentException("unknown filter operator '" + f.getCP() + "' in " + f);
        }
    }

    private static List<Object> flatten(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        out.removeIf(v -> v == null);
        return out;
    }

    /** A filter value as the column stores it. */
    static Object param(IDataEntityProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            v = v.toString();
        }
        if (v == null || p == null) {
            return StandInDb.jdbcValue(v);
        }
        if (p instanceof BooleanProp) {
            return StandInDb.jdbcValue(Values.coerce(p, v));
        }
        if (p instanceof TextProp || p instanceof ComboProp) {
            String s = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
            return s.isEmpty() ? " " : s;
        }
        if (v instanceof String && (p instanceof BasedataProp || p instanceof BigIntProp || p instanceof IntegerProp
                || p instanceof DecimalProp)) {
            String s = ((String) v).trim();
            return s.isEmpty() ? 0 : s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : s;
        }
        return StandInDb.jdbcValue(v);
    }
}
