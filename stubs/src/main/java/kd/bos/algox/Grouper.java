// Stands in for the platform: an AlgoX grouping, read as one row per group with its aggregates.
package kd.bos.algox;

/** As a DataSetX, a Grouper is one row per group with the aggregates asked so far. */
public interface Grouper extends DataSetX {

    Grouper sum(String field);

    Grouper max(String field);

    Grouper count(String field, String alias);

    /** Runs once per group. */
    @Override
    DataSetX reduceGroup(ReduceGroupFunction function);
}
