// Stands in for the platform: a DataSet join being described.
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
