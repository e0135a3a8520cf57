// Stands in for the platform: an AlgoX grouping, computed with the DataSet stand-in's groupBy.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;

/** Each aggregate asked gives a new grouping with that aggregate added. */
class XGrouper extends XNode implements Grouper {

    private final XNode source;
    private final String[] fields;
    private final List<String[]> aggregates;

    XGrouper(XNode source, String[] fields, List<String[]> aggregates) {
        super(source.session, new XNode[] {source}, in -> finish(in[0], fields, aggregates));
        this.source = source;
        this.fields = fields;
        this.aggregates = aggregates;
    }

    private static DataSet finish(DataSet dataSet, String[] fields, List<String[]> aggregates) {
        GroupbyDataSet group = dataSet.groupBy(fields);
        for (String[] a : aggregates) {
            if ("sum".equals(a[0])) {
                group = group.sum(a[1]);
            } else if ("max".equals(a[0])) {
                group = group.max(a[1]);
            } else {
                group = group.count(a[2]);
            }
        }
        return group.finish();
    }

    private Grouper with(String... aggregate) {
        List<String[]> all = new ArrayList<>(aggregates);
        all.add(aggregate);
        return new XGrouper(source, fields, all);
    }

    @Override
    public Grouper sum(String field) {
        return with("sum", field);
    }

    @Override
    public Grouper max(String field) {
        return with("max", field);
    }

    @Override
    public Grouper count(String field, String alias) {
        return with("count", field, alias);
    }

    /** Groups keep the order in which their first row comes, and rows keep their order within a group. */
    @Override
    public DataSetX reduceGroup(ReduceGroupFunction function) {
        return source.javaStep(function.getResultRowMeta(), rows -> {
            List<RowX> out = new ArrayList<>();
            for (List<RowX> group : groups(rows, fields).values()) {
                function.reduce(group, out::add);
            }
            return out;
        });
    }
}
