package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;

/**
 * 配额尾差处理：同一物料、日期、单位（及扩展字段）的配额行，舍入差额计入最后一行
 *
 */
public class QuotaReduceGroupFunction extends ReduceGroupFunction {
    private RowMeta resultRowMeta;
    private int[] sourceIndexes;
    private int qtyIndex;
    private int totalIndex;
    private int quotamodIndex;
    private int precisionIndex;
    private int precisionAccountIndex;
    private int resultQtyIndex;

    /**
     * The result has the layout of the calculation's plain path (id, fmaterialid, fbaseunitid,
     * fdatenode, ffcqty, fprodorg, then the extension aliases), so that it can be unioned with the
     * target version's rows and written the same way.
     */
    public QuotaReduceGroupFunction(RowMeta rowMeta, List<String> extAlias) {
        List<String> names = new ArrayList<>(16);
        names.add("id");
        names.add("fmaterialid");
        names.add("fbaseunitid");
        names.add("fdatenode");
        names.add("ffcqty");
        names.add("fprodorg");
        names.addAll(extAlias);
        Field[] fields = new Field[names.size()];
        sourceIndexes = new int[names.size()];
        for (int i = 0; i < fields.length; i++) {
            sourceIndexes[i] = rowMeta.getFieldIndex(names.get(i));
            Field f = rowMeta.getFields()[sourceIndexes[i]];
            fields[i] = new Field(names.get(i), f.getDataType());
        }
        this.resultRowMeta = new RowMeta(fields);
        this.resultQtyIndex = 4;
        this.qtyIndex = rowMeta.getFieldIndex("ffcqty");
        this.totalIndex = rowMeta.getFieldIndex("totalQty");
        this.quotamodIndex = rowMeta.getFieldIndex("quotamod");
        this.precisionIndex = rowMeta.getFieldIndex("fprecision");
        this.precisionAccountIndex = rowMeta.getFieldIndex("fprecisionaccount");
    }

    /**
     * Each row keeps its rounded share, except the last, which gets the group's total times the
     * summed shares, less what the others got. With shares summing to 1 the group adds up to its
     * total exactly.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<RowX> list = new ArrayList<>(16);
        rows.forEach(list::add);
        BigDecimal shares = BigDecimal.ZERO;
        BigDecimal allocated = BigDecimal.ZERO;
        for (int n = 0; n < list.size(); n++) {
            RowX row = list.get(n);
            BigDecimal share = row.getBigDecimal(quotamodIndex);
            BigDecimal qty = row.getBigDecimal(qtyIndex);
            shares = shares.add(share == null ? BigDecimal.ONE : share);
            if (n == list.size() - 1 && row.getBigDecimal(totalIndex) != null) {
                BigDecimal due = QuotaMapFunction.round(row.getBigDecimal(totalIndex).multiply(shares),
                        row.getInteger(precisionIndex), row.getString(precisionAccountIndex));
                qty = due.subtract(allocated);
            }
            allocated = allocated.add(qty == null ? BigDecimal.ZERO : qty);
            Object[] values = new Object[sourceIndexes.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(sourceIndexes[i]);
            }
            values[resultQtyIndex] = qty;
            collector.collect(new RowX(resultRowMeta, values));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
