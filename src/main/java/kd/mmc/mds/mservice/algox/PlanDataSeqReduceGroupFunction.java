/*
 * Numbers the rows of each group in the order they arrive, restarting at 1 for every group, and
 * writes the number into a chosen column: either one already in the input layout or a new integer
 * column appended at the end. Each row is rebuilt by copying its input values by position into an
 * array sized for the result layout.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;

/**
 * 按顺序增加序号
 *
 */
public class PlanDataSeqReduceGroupFunction extends ReduceGroupFunction {
    private RowMeta resultRowMeta;
    private int fieldCount;
    private int seqFieldIndex;

    /**
     * The sequence goes into seqField. If the input has no such field, it is added as the last
     * column.
     */
    public PlanDataSeqReduceGroupFunction(RowMeta rowMeta, String seqField) {
        this.fieldCount = rowMeta.getFieldCount();
        Field field = rowMeta.getField(seqField, false);
        if (field != null) {
            this.resultRowMeta = rowMeta;
            this.seqFieldIndex = rowMeta.getFieldIndex(seqField);
        } else {
            // The input fields are kept in place, with one free slot at the end for the new field.
            Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
            fields[fields.length - 1] = new Field(seqField, DataType.IntegerType);
            this.resultRowMeta = new RowMeta(fields);
            this.seqFieldIndex = fields.length - 1;
        }
    }

    /**
     * Rows keep their incoming order and are numbered 1..n in it.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The counter is local to the call, so numbering restarts for each group.
        int seq = 0;
        for (RowX row : rows) {
            Object[] values = new Object[resultRowMeta.getFieldCount()];
            for (int i = 0; i < fieldCount; i++) {
                values[i] = row.get(i);
            }
            seq = seq + 1;
            // An existing value in the sequence column is overwritten.
            values[seqFieldIndex] = seq;
            collector.collect(new RowX(resultRowMeta, values));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
