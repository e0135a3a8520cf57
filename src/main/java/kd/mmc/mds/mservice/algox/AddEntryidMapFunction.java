/*
 * Puts a fresh long id from ID.genLongId into the named field of each row. The value is set on a
 * copy of the row, and the row meta is passed through unchanged.
 */
package kd.mmc.mds.mservice.algox;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.id.ID;

/**
 * 增加分录id：每行生成新的id
 *
 */
public class AddEntryidMapFunction extends MapFunction {
    private RowMeta rowMeta;
    private int idFieldIndex;

    public AddEntryidMapFunction(RowMeta rowMeta, String idField) {
        this.rowMeta = rowMeta;
        // The field index is looked up once here and reused for every row.
        this.idFieldIndex = rowMeta.getFieldIndex(idField);
    }

    @Override
    public RowX map(RowX row) {
        RowX newRow = row.copy();
        newRow.set(idFieldIndex, ID.genLongId());
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
