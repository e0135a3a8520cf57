// Stands in for the platform: one step of an AlgoX job, computed on the DataSet stand-in at commit.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

/**
 * A step holds its inputs and how to make its DataSet from theirs. Nothing runs until the session
 * commits; a step's result is kept, so a step read by several others runs once. Expression steps
 * (select, filter, groups, joins, union, order) are DataSet operations; function steps run in Java
 * over the rows and build a new DataSet.
 */
class XNode implements DataSetX {

    final XSession session;
    private final XNode[] inputs;
    private final Function<DataSet[], DataSet> op;
    private RowMeta rowMeta;
    private DataSet result;

    XNode(XSession session, XNode[] inputs, Function<DataSet[], DataSet> op, RowMeta rowMeta) {
        this.session = session;
        this.inputs = inputs;
        this.op = op;
        this.rowMeta = rowMeta;
    }

    /** A step whose columns follow from its operation: they are read off the operation run on empty inputs. */
    XNode(XSession session, XNode[] inputs, Function<DataSet[], DataSet> op) {
        this(session, inputs, op, null);
    }

    @Override
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            DataSet[] empties = new DataSet[inputs.length];
            for (int i = 0; i < inputs.length; i++) {
                empties[i] = build(inputs[i].getRowMeta(), new ArrayList<>());
            }
            rowMeta = op.apply(empties).getRowMeta();
        }
        return rowMeta;
    }

    DataSet evaluate(long deadline) {
        if (result == null) {
            DataSet[] in = new DataSet[inputs.length];
            for (int i = 0; i < inputs.length; i++) {
                in[i] = inputs[i].evaluate(deadline);
            }
            session.checkDeadline(deadline);
            result = op.apply(in);
        }
        return result;
    }

    @Override
    public DataSetX addFields(Field[] fields, Object[] values) {
        Field[] all = Arrays.copyOf(getRowMeta().getFields(), getRowMeta().getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, getRowMeta().getFieldCount(), fields.length);
        RowMeta meta = new RowMeta(all);
        int count = getRowMeta().getFieldCount();
        return javaStep(meta, rows -> {
            List<RowX> out = new ArrayList<>(rows.size());
            for (RowX row : rows) {
                Object[] v = new Object[meta.getFieldCount()];
                for (int i = 0; i < count; i++) {
                    v[i] = row.get(i);
                }
                System.arraycopy(values, 0, v, count, fields.length);
                out.add(new RowX(meta, v));
            }
            return out;
        });
    }

    @Override
    public DataSetX select(String[] fields) {
        return new XNode(session, new XNode[] {this}, in -> in[0].select(fields));
    }

    @Override
    public DataSetX filter(String expression) {
        return new XNode(session, new XNode[] {this}, in -> in[0].filter(expression), getRowMeta());
    }

    @Override
    public DataSetX filter(String expression, Map<String, Object> params) {
        return new XNode(session, new XNode[] {this}, in -> in[0].filter(expression, params), getRowMeta());
    }

    @Override
    public DataSetX orderBy(String[] fields) {
        return new XNode(session, new XNode[] {this}, in -> in[0].orderBy(fields), getRowMeta());
    }

    /** Rows of the other set are appended by column position. */
    @Override
    public DataSetX union(DataSetX other) {
        return new XNode(session, new XNode[] {this, node(other)}, in -> in[0].union(in[1]), getRowMeta());
    }

    @Override
    public DataSetX map(MapFunction function) {
        return javaStep(function.getResultRowMeta(), rows -> {
            List<RowX> out = new ArrayList<>(rows.size());
            for (RowX row : rows) {
                out.add(function.map(row));
            }
            return out;
        });
    }

    @Override
    public DataSetX flatMap(FlatMapFunction function) {
        return javaStep(function.getResultRowMeta(), rows -> {
            List<RowX> out = new ArrayList<>();
            for (RowX row : rows) {
                function.flatMap(row, out::add);
            }
            return out;
        });
    }

    @Override
    public DataSetX reduceGroup(ReduceGroupFunction function) {
        return javaStep(function.getResultRowMeta(), rows -> {
            List<RowX> out = new ArrayList<>();
            function.reduce(rows, out::add);
            return out;
        });
    }

    @Override
    public Grouper groupBy(String[] fields) {
        return new XGrouper(this, fields, new ArrayList<>());
    }

    @Override
    public JoinDataSetX join(DataSetX other) {
        return new XJoin(this, node(other), JoinType.INNER, new ArrayList<>());
    }

    @Override
    public JoinDataSetX leftJoin(DataSetX other) {
        return new XJoin(this, node(other), JoinType.LEFT, new ArrayList<>());
    }

    /** Rows of both sides are grouped by the key; the function runs once per key found on either side. */
    @Override
    public CoGroupDataSetX coGroup(DataSetX other, CoGroupFunction function) {
        XNode right = node(other);
        return (leftField, rightField) -> new XNode(session, new XNode[] {this, right}, in -> {
            Map<Object, List<RowX>> left = groups(rows(in[0]), new String[] {leftField});
            Map<Object, List<RowX>> rightGroups = groups(rows(in[1]), new String[] {rightField});
            List<RowX> out = new ArrayList<>();
            for (Map.Entry<Object, List<RowX>> e : left.entrySet()) {
                List<RowX> r = rightGroups.getOrDefault(e.getKey(), new ArrayList<>());
                function.coGroup(e.getValue(), r, out::add);
            }
            for (Map.Entry<Object, List<RowX>> e : rightGroups.entrySet()) {
                if (!left.containsKey(e.getKey())) {
                    function.coGroup(new ArrayList<>(), e.getValue(), out::add);
                }
            }
            return build(function.getResultRowMeta(), out);
        }, function.getResultRowMeta());
    }

    @Override
    public void output(DataSetOutput output) {
        session.addOutput(this, output);
    }

    /** A step that runs Java over all rows of this step. */
    XNode javaStep(RowMeta meta, Function<List<RowX>, List<RowX>> work) {
        return new XNode(session, new XNode[] {this}, in -> build(meta, work.apply(rows(in[0]))), meta);
    }

    XNode node(DataSetX other) {
        XNode node = (XNode) other;
        if (node.session != session) {
            throw new IllegalArgumentException("AlgoX: the data set belongs to another session");
        }
        return node;
    }

    /** The rows of a DataSet, read from a copy so that the DataSet itself stays readable. */
    static List<RowX> rows(DataSet dataSet) {
        RowMeta meta = dataSet.getRowMeta();
        List<RowX> rows = new ArrayList<>();
        for (Row row : dataSet.copy()) {
            Object[] values = new Object[meta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(new RowX(meta, values));
        }
        return rows;
    }

    static DataSet build(RowMeta meta, List<RowX> rows) {
        DataSetBuilder builder = Algo.create("algox").createDataSetBuilder(meta);
        for (RowX row : rows) {
            builder.append(row);
        }
        return builder.build();
    }

    /** Rows grouped by the values of the fields, in the order each group first appears. */
    static Map<Object, List<RowX>> groups(List<RowX> rows, String[] fields) {
        Map<Object, List<RowX>> groups = new LinkedHashMap<>();
        for (RowX row : rows) {
            List<Object> key = new ArrayList<>(fields.length);
            for (String field : fields) {
                key.add(keyValue(row.get(field)));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    /** Numbers and dates compare by value whatever their Java type. */
    private static Object keyValue(Object v) {
        if (v instanceof Number) {
            return new java.math.BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        return v;
    }
}
