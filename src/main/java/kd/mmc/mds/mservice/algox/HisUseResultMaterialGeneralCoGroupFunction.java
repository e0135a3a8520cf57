/*
 * Copies every left row of a co-group and sets isgeneral on the copy: true as soon as one right
 * entry matches both its customer and its actype, false otherwise, including when the right side
 * is empty. The three field indexes are looked up once from the left layout, and the result keeps
 * that layout, so isgeneral is written into an existing left column rather than appended.
 */
package kd.mmc.mds.mservice.algox;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * 是否常用物料：同一物料的常用物料行中，客户与机型相同（常用物料行未填则不限）时 isgeneral 为 true。
 */
public class HisUseResultMaterialGeneralCoGroupFunction extends CoGroupFunction {
    private RowMeta leftMeta;
    private int generalIndex;
    private int customerIndex;
    private int actypeIndex;

    public HisUseResultMaterialGeneralCoGroupFunction(RowMeta leftMeta, RowMeta rightMeta) {
        this.leftMeta = leftMeta;
        this.generalIndex = leftMeta.getFieldIndex("isgeneral");
        this.customerIndex = leftMeta.getFieldIndex("customer");
        this.actypeIndex = leftMeta.getFieldIndex("actype");
    }

    /**
     * Only left rows are emitted: a material found only among the general entries gives no row.
     */
    @Override
    public void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector) {
        for (RowX row : left) {
            RowX newRow = row.copy();
            boolean general = false;
            // The right entries are scanned again for each left row, and the first match ends the
            // scan.
            for (RowX entry : right) {
                if (matches(entry.get("customer"), row.get(customerIndex)) && matches(entry.get("actype"), row.get(actypeIndex))) {
                    general = true;
                    break;
                }
            }
            newRow.set(generalIndex, general);
            collector.collect(newRow);
        }
    }

    /**
     * A null or zero entry value is a wildcard: entry customer 0 matches any row customer, even a
     * null one, while entry 1001 matches only row 1001 and fails on a null row value. Both values
     * are read as numeric ids.
     */
    private static boolean matches(Object entryValue, Object rowValue) {
        if (entryValue == null || ((Number) entryValue).longValue() == 0L) {
            return true;
        }
        return rowValue != null && ((Number) entryValue).longValue() == ((Number) rowValue).longValue();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return leftMeta;
    }
}
