// Stands in for the platform: an AlgoX function over the left and right rows sharing one key.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class CoGroupFunction {

    public abstract void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
