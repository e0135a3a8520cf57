// Stands in for the platform: an AlgoX function over the rows of one group.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class ReduceGroupFunction {

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
