/*
 * Holds one row of stock-factor settings: a fill rate kept as a String, and two stockout-time
 * coefficients held as BigDecimal, one for items that have a shelf life and one for items that do
 * not.
 */
package kd.mmc.mds.common.stockup.model;

import java.math.BigDecimal;

public class AcStockFactor {
    /** 满足率*/
    private String probability;
    /** 有保质期物料缺货时间系数*/
    private BigDecimal shelfLifeItem;
    /** 无保质期物料缺货时间系数*/
    private BigDecimal noShelfLifeItem;

    public String getProbability() {
        return probability;
    }

    /**
     * The fill rate is stored as text, so any string is accepted and no numeric check is made
     * here.
     */
    public void setProbability(String probability) {
        this.probability = probability;
    }

    public BigDecimal getShelfLifeItem() {
        return shelfLifeItem;
    }

    public void setShelfLifeItem(BigDecimal shelfLifeItem) {
        this.shelfLifeItem = shelfLifeItem;
    }

    public BigDecimal getNoShelfLifeItem() {
        return noShelfLifeItem;
    }

    public void setNoShelfLifeItem(BigDecimal noShelfLifeItem) {
        this.noShelfLifeItem = noShelfLifeItem;
    }
}
