// Stands in for the platform: a row that AlgoX functions read and write.
package kd.bos.algox;

import kd.bos.algo.ArrayRow;
import kd.bos.algo.RowMeta;

public class RowX extends ArrayRow {

    public RowX(RowMeta rowMeta, Object[] values) {
        super(rowMeta, values);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public void set(String field, Object value) {
        values[rowMeta.getFieldIndex(field)] = value;
    }

    public RowX copy() {
        return new RowX(rowMeta, values.clone());
    }
}
