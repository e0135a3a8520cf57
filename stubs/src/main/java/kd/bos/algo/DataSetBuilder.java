// Stands in for the platform: collects rows to build a DataSet from.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.H2DataSet;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Row row) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        rows.add(values);
        return this;
    }

    public DataSet build() {
        return H2DataSet.fromRows(rowMeta, rows);
    }
}
