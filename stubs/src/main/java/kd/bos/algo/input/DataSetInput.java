// Stands in for the platform: a DataSet given to an AlgoX session as input.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public class DataSetInput {

    private final DataSet dataSet;
    private final RowMeta rowMeta;

    public DataSetInput(DataSet dataSet) {
        this(dataSet, dataSet.getRowMeta());
    }

    public DataSetInput(DataSet dataSet, RowMeta rowMeta) {
        this.dataSet = dataSet;
        this.rowMeta = rowMeta;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
