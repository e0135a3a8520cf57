// Stands in for the platform: a DataSet whose rows are kept for random access.
package kd.bos.algo;

import java.util.Iterator;

public interface CachedDataSet {

    RowMeta getRowMeta();

    int getRowCount();

    Iterator<Row> iterator(int from, int count);
}
