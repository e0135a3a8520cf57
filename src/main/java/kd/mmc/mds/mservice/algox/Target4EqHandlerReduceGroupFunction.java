/*
 * Collapses each group of target-part rows into one result row. The six KEYS values are taken from
 * the group's first row, and the remaining columns are accumulated in a single pass. The
 * constructor fixes the result column order: the keys with their input types, then qty, the FLAGS
 * booleans, the three dates and atachapterno. reduce fills values by position in exactly that
 * order. Column reading goes through the package helpers of Target4TimeHandlerReduceGroupFunction,
 * so a column absent from the input meta reads as zero, false or null.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;

/**
 * 按设备统计目标件：按客户、机型、检修级别、物料、物料类别、单位汇总目标件明细。
 * <p>
 * qty is summed; isgeneral, islongcyclemater, materialchange and shelflife hold when any row holds
 * them; the times and atachapterno are gathered as in {@link Target4TimeHandlerReduceGroupFunction}.
 */
public class Target4EqHandlerReduceGroupFunction extends ReduceGroupFunction {
    /**
     * The order here is the order of the first six result columns, because reduce copies them by
     * index.
     */
    private static final String[] KEYS = {"customer", "actype", "checktype", "material", "materialtype", "unit"};
    private static final String[] FLAGS = {"isgeneral", "islongcyclemater", "materialchange", "shelflife"};
    private RowMeta inMeta;
    private RowMeta resultRowMeta;
    /**
     * The moment used by Dates.reqTime in place of a missing or already past requirement.
     */
    private Date now;

    public Target4EqHandlerReduceGroupFunction(RowMeta rowMeta, Date now) {
        this.inMeta = rowMeta;
        this.now = now;
        List<Field> fields = new ArrayList<>();
        for (String key : KEYS) {
            fields.add(new Field(key, rowMeta.getField(key, true).getDataType()));
        }
        fields.add(new Field("qty", DataType.BigDecimalType));
        for (String flag : FLAGS) {
            fields.add(new Field(flag, DataType.BooleanType));
        }
        fields.add(new Field("actualintime", DataType.DateType));
        fields.add(new Field("reqtime", DataType.DateType));
        fields.add(new Field("actualleavetime", DataType.DateType));
        fields.add(new Field("atachapterno", DataType.StringType));
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Sized from the result meta and filled by position, so adding a result field means
        // changing the constructor and the index sequence below together.
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        BigDecimal qty = BigDecimal.ZERO;
        boolean[] flags = new boolean[FLAGS.length];
        Target4TimeHandlerReduceGroupFunction.Dates dates = new Target4TimeHandlerReduceGroupFunction.Dates();
        Set<String> atas = new LinkedHashSet<>();
        boolean first = true;
        for (RowX row : rows) {
            if (first) {
                for (int i = 0; i < KEYS.length; i++) {
                    values[i] = row.get(KEYS[i]);
                }
                first = false;
            }
            qty = qty.add(Target4TimeHandlerReduceGroupFunction.decimal(inMeta, row, "qty"));
            for (int i = 0; i < FLAGS.length; i++) {
                flags[i] = flags[i] || Target4TimeHandlerReduceGroupFunction.flag(inMeta, row, FLAGS[i]);
            }
            dates.add(inMeta, row);
            Target4TimeHandlerReduceGroupFunction.addIds(atas, inMeta, row);
        }
        // An empty group emits no row.
        if (first) {
            return;
        }
        // Continues right after the keys. Unlike the time handler, reqtime is written before
        // actualleavetime here, matching this class's constructor order.
        int index = KEYS.length;
        values[index++] = qty;
        for (boolean flag : flags) {
            values[index++] = flag;
        }
        values[index++] = dates.in;
        values[index++] = dates.reqTime(now);
        values[index++] = dates.leave;
        // Ids are joined in first-seen order without duplicates; a group with no ids gives an
        // empty string.
        values[index] = String.join(",", atas);
        collector.collect(new RowX(resultRowMeta, values));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
