// Stands in for the platform: an AlgoX function from one row to any number of rows.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction {

    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
