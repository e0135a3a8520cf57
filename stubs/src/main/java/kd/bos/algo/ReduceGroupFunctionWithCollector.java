// Stands in for the platform: a Java function over one group of rows of a DataSet.
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {

    public abstract void reduce(Iterator<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
