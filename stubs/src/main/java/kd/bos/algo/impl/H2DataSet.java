// Stands in for the platform: a DataSet whose rows sit in the stand-in database, read through a query.
package kd.bos.algo.impl;

import java.lang.ref.Reference;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.ArrayRow;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.property.BooleanProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntityQuery;
import kd.bos.standin.SqlQuery;
import kd.bos.standin.StandInDb;

/**
 * The rows sit in a table of the stand-in database with columns RN (the row order), then C1..Cn.
 * Each operation is a query over that table whose result goes into a new table, so none consumes
 * its input; Java functions run over the rows and write a new table. It is the stand-in's only
 * DataSet, so the other side of a union or join is one too.
 */
public final class H2DataSet implements DataSet, CachedDataSet {

    private static final Set<String> AGGREGATES = Set.of("sum", "count", "max", "min", "avg", "group_concat",
            "groupconcat", "listagg");

    private final RowMeta meta;
    private final String sql;
    /** Keeps the table while this DataSet is reachable. */
    private final Store.Table table;
    private Iterator<Row> cursor;

    private H2DataSet(RowMeta meta, String sql, Store.Table table) {
        this.meta = meta;
        this.sql = sql;
        this.table = table;
    }

    /** The rows of sql in a new table, whose columns take the names and aliases of templates and the query's types. */
    private static H2DataSet of(List<Field> templates, String sql, List<Object> params) {
        return over(templates, Store.createAs(sql, params));
    }

    private static H2DataSet over(List<Field> templates, Store.Table table) {
        StringBuilder sb = new StringBuilder("SELECT RN");
        for (int i = 1; i <= templates.size(); i++) {
            sb.append(", C").append(i);
        }
        String sql = sb.append(" FROM ").append(table.name).toString();
        DataType[] types = Store.types(sql);
        Field[] fields = new Field[templates.size()];
        for (int i = 0; i < fields.length; i++) {
            Field t = templates.get(i);
            fields[i] = new Field(t.getName(), t.getAlias(), types[i + 1]);
        }
        return new H2DataSet(new RowMeta(fields), sql, table);
    }

    /** A DataSet of the given rows, each an array in the order of meta's fields. */
    public static H2DataSet fromRows(RowMeta meta, List<Object[]> rows) {
        Field[] fields = meta.getFields();
        String[] types = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = Store.sqlType(fields[i].getDataType(), rows, i);
        }
        Store.Table table = Store.create(types, rows);
        if (Arrays.stream(types).allMatch(t -> t != null)) {
            return over(Arrays.asList(fields), table);
        }
        // A column with no type (only nulls) is not stored: it is read back as NULL.
        StringBuilder sb = new StringBuilder("SELECT RN");
        for (int i = 0; i < fields.length; i++) {
            sb.append(", ").append(types[i] == null ? "NULL" : "C" + (i + 1)).append(" AS C").append(i + 1);
        }
        sb.append(" FROM ").append(table.name);
        try {
            return of(Arrays.asList(fields), sb.toString(), List.of());
        } finally {
            Reference.reachabilityFence(table);
        }
    }

    /** The rows of a SQL query run now, in the caller's transaction; columns are named by their labels in lower case. */
    public static H2DataSet fromQuery(String sql, Object... params) {
        return read(null, null, sql, params);
    }

    /** The flat rows of an entity query, as QueryServiceHelper.query gives them. */
    public static H2DataSet fromEntity(String entity, String select, QFilter[] filters, String orderBy, int top) {
        SqlQuery q = EntityQuery.build(entity, select, filters, orderBy, top);
        return read(q.columns.toArray(new String[0]), q, q.sql, q.params.toArray());
    }

    private static H2DataSet read(String[] names, SqlQuery q, String sql, Object... params) {
        try (PreparedStatement ps = StandInDb.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                String name = names != null ? names[i] : md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                boolean bool = q != null && q.props.get(i) instanceof BooleanProp;
                fields[i] = new Field(name, bool ? DataType.BooleanType : Store.dataType(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = Store.read(rs);
            if (q != null) {
                for (Object[] row : rows) {
                    for (int i = 0; i < row.length; i++) {
                        row[i] = q.value(i, row[i]);
                    }
                }
            }
            return fromRows(new RowMeta(fields), rows);
        } catch (SQLException e) {
            throw StandInDb.wrap(e, sql);
        }
    }

    /** All rows as arrays of values, in order. */
    public List<Object[]> rows() {
        try {
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : Store.query(sql + " ORDER BY RN")) {
                out.add(Arrays.copyOfRange(r, 1, r.length));
            }
            return out;
        } finally {
            Reference.reachabilityFence(this);
        }
    }

    private Object single(String query) {
        try {
            List<Object[]> r = Store.query(query);
            return r.isEmpty() ? null : r.get(0)[0];
        } finally {
            Reference.reachabilityFence(this);
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    /**
     * Each call reads the rows again from the table, so this DataSet can be walked any number of
     * times. On the platform, a DataSet is used up by one pass and needs copy() to be read again.
     */
    @Override
    public Iterator<Row> iterator() {
        List<Row> out = new ArrayList<>();
        for (Object[] v : rows()) {
            out.add(new ArrayRow(meta, v));
        }
        return out.iterator();
    }

    @Override
    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    @Override
    public Row next() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.next();
    }

    @Override
    public boolean isEmpty() {
        return single("SELECT 1 FROM (" + sql + ") t LIMIT 1") == null;
    }

    @Override
    public void close() {
        cursor = Collections.emptyIterator();
    }

    @Override
    public DataSet copy() {
        return new H2DataSet(meta, sql, table);
    }

    @Override
    public int getRowCount() {
        return ((Number) single("SELECT COUNT(*) FROM (" + sql + ") t")).intValue();
    }

    @Override
    public Iterator<Row> iterator(int from, int count) {
        List<Row> out = new ArrayList<>();
        iterator().forEachRemaining(out::add);
        return out.subList(Math.min(from, out.size()), Math.min(from + count, out.size())).iterator();
    }

    @Override
    public int count(String field, boolean distinct) {
        String col = column(field, "t");
        return ((Number) single("SELECT COUNT(" + (distinct ? "DISTINCT " : "") + col + ") FROM (" + sql + ") t"))
                .intValue();
    }

    // ---- names

    /** The index of the field RowMeta finds by that name, or -1. */
    static int index(RowMeta meta, String name) {
        Field field = meta.getField(name.trim(), false);
        return field == null ? -1 : Arrays.asList(meta.getFields()).indexOf(field);
    }

    private Function<String, String> names(String alias) {
        return n -> {
            int i = index(meta, n);
            return i < 0 ? null : alias + ".C" + (i + 1);
        };
    }

    private int fieldIndex(String name) {
        int i = index(meta, name);
        if (i < 0) {
            throw new IllegalArgumentException("DataSet has no field " + name + ": " + meta);
        }
        return i;
    }

    private String column(String name, String alias) {
        return alias + ".C" + (fieldIndex(name) + 1);
    }

    /** The column name an item gives: its alias, else the name of the field it is, else its text. */
    private static String itemName(String[] exprAlias, RowMeta... metas) {
        if (exprAlias[1] != null) {
            return exprAlias[1];
        }
        String plain = Expr.plainName(exprAlias[0]);
        for (RowMeta m : metas) {
            int i = index(m, plain);
            if (i >= 0) {
                return m.getFields()[i].getName();
            }
        }
        return plain;
    }

    private List<Field> fields() {
        return new ArrayList<>(Arrays.asList(meta.getFields()));
    }

    private List<String> columns() {
        List<String> cols = new ArrayList<>();
        for (int i = 1; i <= meta.getFieldCount(); i++) {
            cols.add("t.C" + i);
        }
        return cols;
    }

    /** SELECT rn, exprs FROM this [WHERE ...]. */
    private H2DataSet project(String rn, List<Field> fields, List<String> exprs, String tail, List<Object> tailParams) {
        StringBuilder sb = new StringBuilder("SELECT ").append(rn).append(" AS RN");
        for (int i = 0; i < exprs.size(); i++) {
            sb.append(", ").append(exprs.get(i)).append(" AS C").append(i + 1);
        }
        sb.append(" FROM (").append(sql).append(") t");
        if (tail != null) {
            sb.append(' ').append(tail);
        }
        try {
            return of(fields, sb.toString(), tailParams);
        } finally {
            Reference.reachabilityFence(this);
        }
    }

    // ---- row operations

    @Override
    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        List<Object> ps = new ArrayList<>();
        String cond = Expr.sql(expression, names("t"), params, ps);
        return project("t.RN", fields(), columns(), "WHERE " + cond, ps);
    }

    @Override
    public DataSet where(String expression) {
        return filter(expression);
    }

    @Override
    public DataSet select(String fields) {
        return select(Expr.split(fields).toArray(new String[0]));
    }

    @Override
    public DataSet select(String[] items) {
        List<Field> fields = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String item : items) {
            String[] ea = Expr.alias(item);
            fields.add(new Field(itemName(ea, meta), DataType.AnyType));
            exprs.add(Expr.sql(ea[0], names("t"), null, null));
        }
        return project("t.RN", fields, exprs, null, List.of());
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[] {expression}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        List<Field> fields = fields();
        List<String> exprs = columns();
        for (int i = 0; i < expressions.length; i++) {
            fields.add(new Field(aliases[i], DataType.AnyType));
            exprs.add(Expr.sql(Expr.alias(expressions[i])[0], names("t"), null, null));
        }
        return project("t.RN", fields, exprs, null, List.of());
    }

    @Override
    public DataSet addNullField(String field) {
        return addFields(new String[] {"null"}, new String[] {field});
    }

    @Override
    public DataSet removeFields(String... names) {
        List<Field> fields = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        Field[] all = meta.getFields();
        for (int i = 0; i < all.length; i++) {
            boolean removed = false;
            for (String n : names) {
                removed |= all[i].getName().equalsIgnoreCase(n.trim());
            }
            if (!removed) {
                fields.add(all[i]);
                exprs.add("t.C" + (i + 1));
            }
        }
        return project("t.RN", fields, exprs, null, List.of());
    }

    @Override
    public DataSet updateField(String field, String expression) {
        List<String> exprs = columns();
        exprs.set(fieldIndex(field), Expr.sql(Expr.alias(expression)[0], names("t"), null, null));
        return project("t.RN", fields(), exprs, null, List.of());
    }

    @Override
    public DataSet orderBy(String[] fields) {
        StringBuilder keys = new StringBuilder();
        for (String f : fields) {
            keys.append(Expr.sql(f, names("t"), null, null)).append(", ");
        }
        return project("ROW_NUMBER() OVER (ORDER BY " + keys + "t.RN)", fields(), columns(), null, List.of());
    }

    @Override
    public DataSet union(DataSet other) {
        H2DataSet right = (H2DataSet) other;
        if (right.meta.getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union of DataSets with different columns: " + meta + " / " + right.meta);
        }
        StringBuilder sb = new StringBuilder("SELECT ROW_NUMBER() OVER (ORDER BY u.S, u.RN) AS RN");
        for (int i = 1; i <= meta.getFieldCount(); i++) {
            sb.append(", u.C").append(i).append(" AS C").append(i);
        }
        sb.append(" FROM (SELECT 0 AS S, a.* FROM (").append(sql).append(") a UNION ALL SELECT 1, b.* FROM (")
                .append(right.sql).append(") b) u");
        try {
            return of(fields(), sb.toString(), List.of());
        } finally {
            Reference.reachabilityFence(this);
            Reference.reachabilityFence(right);
        }
    }

    @Override
    public DataSet executeSql(String text) {
        List<Expr.Token> ts = Expr.tokens(text);
        int start = -1;
        int clause = ts.size();
        int depth = 0;
        for (int i = 0; i < ts.size(); i++) {
            Expr.Token t = ts.get(i);
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (start < 0 && t.is("select")) {
                start = i + 1;
            } else if (start >= 0 && depth == 0
                    && (t.is("where") || t.is("group") || t.is("having") || t.is("order") || t.is("limit"))) {
                clause = i;
                break;
            }
        }
        StringBuilder items = new StringBuilder();
        StringBuilder rest = new StringBuilder();
        for (int i = Math.max(start, 0); i < ts.size(); i++) {
            (i < clause ? items : rest).append(ts.get(i).text);
        }
        boolean grouped = rest.toString().toLowerCase(Locale.ROOT).contains("group");
        List<Field> fields = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String item : Expr.split(items.toString())) {
            String[] ea = Expr.alias(item);
            fields.add(new Field(itemName(ea, meta), DataType.AnyType));
            exprs.add(Expr.sql(ea[0], names("t"), null, null));
            List<Expr.Token> its = Expr.tokens(ea[0]);
            for (int i = 0; i < its.size(); i++) {
                Expr.Token nx = Expr.next(its, i);
                grouped |= its.get(i).kind == 'i' && nx != null && nx.is("(")
                        && AGGREGATES.contains(its.get(i).text.toLowerCase(Locale.ROOT));
            }
        }
        H2DataSet inner = project(grouped ? "MIN(t.RN)" : "t.RN", fields, exprs,
                Expr.sql(rest.toString(), names("t"), null, null), List.of());
        StringBuilder sb = new StringBuilder("SELECT ROW_NUMBER() OVER (ORDER BY q.RN) AS RN");
        for (int i = 1; i <= fields.size(); i++) {
            sb.append(", q.C").append(i).append(" AS C").append(i);
        }
        sb.append(" FROM (").append(inner.sql).append(") q");
        return of(fields, sb.toString(), List.of());
    }

    // ---- Java functions

    @Override
    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Row row : this) {
            out.add(function.map(row).clone());
        }
        return fromRows(function.getResultRowMeta(), out);
    }

    @Override
    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] v : rows()) {
            if (function.test(new ArrayRow(meta, v))) {
                out.add(v);
            }
        }
        return fromRows(meta, out);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        List<Object[]> out = new ArrayList<>();
        function.reduce(iterator(), values -> out.add(values.clone()));
        return fromRows(function.getResultRowMeta(), out);
    }

    // ---- grouping and joins

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Group(fields);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join((H2DataSet) other, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    private final class Group implements GroupbyDataSet {
        private final List<Field> fields = new ArrayList<>();
        private final List<String> exprs = new ArrayList<>();
        private final List<String> keys = new ArrayList<>();

        Group(String[] keyNames) {
            for (String k : keyNames) {
                String col = column(k, "t");
                fields.add(new Field(meta.getFields()[fieldIndex(k)].getName(), DataType.AnyType));
                exprs.add(col);
                keys.add(col);
            }
        }

        private GroupbyDataSet add(String function, String field, String alias) {
            String arg = field == null ? "*" : Expr.sql(field, names("t"), null, null);
            String name = alias != null ? alias : itemName(new String[] {field, null}, meta);
            fields.add(new Field(name, DataType.AnyType));
            exprs.add("GROUPCONCAT".equals(function)
                    ? "LISTAGG(CAST(" + arg + " AS VARCHAR), ',') WITHIN GROUP (ORDER BY t.RN)"
                    : function + "(" + arg + ")");
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add("SUM", field, null);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("MAX", field, null);
        }

        @Override
        public GroupbyDataSet max(String field, String alias) {
            return add("MAX", field, alias);
        }

        @Override
        public GroupbyDataSet min(String field, String alias) {
            return add("MIN", field, alias);
        }

        @Override
        public GroupbyDataSet count(String alias) {
            return add("COUNT", null, alias);
        }

        @Override
        public GroupbyDataSet groupConcat(String field, String alias) {
            return add("GROUPCONCAT", field, alias);
        }

        @Override
        public DataSet finish() {
            String tail = keys.isEmpty() ? null : "GROUP BY " + String.join(", ", keys);
            return project("ROW_NUMBER() OVER (ORDER BY MIN(t.RN))", fields, exprs, tail, List.of());
        }
    }

    private final class Join implements JoinDataSet {
        private final H2DataSet right;
        private final JoinType type;
        private final List<String> on = new ArrayList<>();
        private final List<Field> fields = new ArrayList<>();
        private final List<String> exprs = new ArrayList<>();

        Join(H2DataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(column(leftField, "l") + " = " + right.column(rightField, "r"));
            return this;
        }

        private void add(String[] items, boolean rightFirst) {
            Function<String, String> l = names("l");
            Function<String, String> r = right.names("r");
            Function<String, String> both = n -> {
                String first = (rightFirst ? r : l).apply(n);
                return first != null ? first : (rightFirst ? l : r).apply(n);
            };
            for (String item : items) {
                String[] ea = Expr.alias(item);
                fields.add(new Field(rightFirst ? itemName(ea, right.meta, meta) : itemName(ea, meta, right.meta),
                        DataType.AnyType));
                exprs.add(Expr.sql(ea[0], both, null, null));
            }
        }

        @Override
        public JoinDataSet select(String[] fields) {
            add(fields, false);
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            add(leftFields, false);
            add(rightFields, true);
            return this;
        }

        @Override
        public DataSet finish() {
            if (exprs.isEmpty()) {
                select(meta.getFieldNames(), right.meta.getFieldNames());
            }
            StringBuilder sb = new StringBuilder("SELECT ROW_NUMBER() OVER (ORDER BY l.RN, r.RN) AS RN");
            for (int i = 0; i < exprs.size(); i++) {
                sb.append(", ").append(exprs.get(i)).append(" AS C").append(i + 1);
            }
            sb.append(" FROM (").append(sql).append(") l ").append(type == JoinType.LEFT ? "LEFT" : "INNER")
                    .append(" JOIN (").append(right.sql).append(") r ON ")
                    .append(on.isEmpty() ? "1 = 1" : String.join(" AND ", on));
            try {
                return of(fields, sb.toString(), List.of());
            } finally {
                Reference.reachabilityFence(H2DataSet.this);
                Reference.reachabilityFence(right);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        List<Object[]> rows = rows();
        for (Object[] r : rows) {
            Object[] shown = r.clone();
            for (int i = 0; i < shown.length; i++) {
                shown[i] = shown[i] instanceof BigDecimal ? ((BigDecimal) shown[i]).toPlainString() : shown[i];
            }
            sb.append('\n').append(Arrays.toString(shown));
        }
        return sb.append("\n(").append(rows.size()).append(" rows)").toString();
    }
}
