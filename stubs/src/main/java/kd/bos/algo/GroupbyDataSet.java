// Stands in for the platform: a DataSet grouping being described.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String field, String alias);

    GroupbyDataSet min(String field, String alias);

    GroupbyDataSet count(String alias);

    GroupbyDataSet groupConcat(String field, String alias);

    DataSet finish();
}
