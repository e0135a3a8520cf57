// Stands in for the platform: an AlgoX co-group waiting for its key.
package kd.bos.algox;

public interface CoGroupDataSetX {

    DataSetX on(String leftField, String rightField);
}
