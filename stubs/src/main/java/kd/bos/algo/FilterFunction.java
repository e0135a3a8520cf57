// Stands in for the platform: a Java predicate over the rows of a DataSet.
package kd.bos.algo;

public abstract class FilterFunction {

    public abstract boolean test(Row row);
}
