/*
 * Marks the long-cycle materials of each group. A group's long-cycle length comes from its first
 * parameter row, or from the default parameter row when the group has none. Each left row gets
 * that length, and a flag that is true only when the length is positive and the row's avgdelivery
 * is at least that length.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 长周期物料：取物料类别的长周期时长（无类别参数时取默认参数），平均到料周期不小于该时长的为长周期物料。
 */
public class HisUseResultLongCycleCoGroupFunction extends CoGroupFunction {
    private RowMeta leftMeta;
    private int longCycleIndex;
    private int longCycleMaterIndex;
    private int avgDeliveryIndex;
    private BigDecimal defaultLongCycle;

    /**
     * defaultParams is the default material parameter row (materialgroup 0); it may be null, and
     * then a material type without its own row gets no long cycle (0).
     */
    public HisUseResultLongCycleCoGroupFunction(RowMeta leftMeta, RowMeta rightMeta, DynamicObject defaultParams) {
        this.leftMeta = leftMeta;
        this.longCycleIndex = leftMeta.getFieldIndex("longcycle");
        this.longCycleMaterIndex = leftMeta.getFieldIndex("islongcyclemater");
        // avgdelivery may be missing from the meta; -1 then means no row can be flagged.
        this.avgDeliveryIndex = leftMeta.getField("avgdelivery", false) != null ? leftMeta.getFieldIndex("avgdelivery") : -1;
        this.defaultLongCycle = defaultParams == null ? null : defaultParams.getBigDecimal("longcycle");
    }

    /**
     * A long cycle of 0 marks no material as long-cycle.
     */
    @Override
    public void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector) {
        BigDecimal longCycle = defaultLongCycle;
        // Only the first parameter row is read. If its longcycle is null, the result is 0, not the
        // default.
        for (RowX param : right) {
            longCycle = param.getBigDecimal("longcycle");
            break;
        }
        if (longCycle == null) {
            longCycle = BigDecimal.ZERO;
        }
        for (RowX row : left) {
            RowX newRow = row.copy();
            BigDecimal avgDelivery = avgDeliveryIndex < 0 ? null : row.getBigDecimal(avgDeliveryIndex);
            newRow.set(longCycleIndex, longCycle);
            // With a long cycle of 30, avgdelivery 30 is flagged and 29 is not; a null avgdelivery
            // is never flagged.
            newRow.set(longCycleMaterIndex, longCycle.signum() > 0 && avgDelivery != null && avgDelivery.compareTo(longCycle) >= 0);
            collector.collect(newRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return leftMeta;
    }
}
