/*
 * Pairs a material id and its material group id with two BigDecimal values: an average lead time
 * and a long-cycle standard. Every field starts out null.
 */
package kd.mmc.mds.common.stockup.model;

import java.math.BigDecimal;

/**
 * No method here compares avgDelivery with longCycle; the class only carries both values side by
 * side.
 */
public class LongCycleMater {
    /** 物料*/
    private Long material;
    /** 物料组*/
    private Long materialtype;
    /** 平均提前期*/
    private BigDecimal avgDelivery;
    /** 长周期标准*/
    private BigDecimal longCycle;

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getMaterialtype() {
        return materialtype;
    }

    public void setMaterialtype(Long materialtype) {
        this.materialtype = materialtype;
    }

    public BigDecimal getAvgDelivery() {
        return avgDelivery;
    }

    public void setAvgDelivery(BigDecimal avgDelivery) {
        this.avgDelivery = avgDelivery;
    }

    public BigDecimal getLongCycle() {
        return longCycle;
    }

    public void setLongCycle(BigDecimal longCycle) {
        this.longCycle = longCycle;
    }

}
