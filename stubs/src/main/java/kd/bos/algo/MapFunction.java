// Stands in for the platform: a Java function from one row to one row of a DataSet.
package kd.bos.algo;

public abstract class MapFunction {

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
