// Stands in for the platform: an AlgoX join being described.
package kd.bos.algox;

public interface JoinDataSetX {

    JoinDataSetX on(String leftField, String rightField);

    DataSetX select(String[] fields);

    DataSetX select(String[] leftFields, String[] rightFields);
}
