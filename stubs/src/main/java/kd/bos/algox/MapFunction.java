// Stands in for the platform: an AlgoX function from one row to one row.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class MapFunction {

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
