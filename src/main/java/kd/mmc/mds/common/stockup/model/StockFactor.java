/*
 * Safety-stock coefficients for one demand frequency, with one int for items that have a shelf
 * life and one for items that do not. The ints default to 0 when unset, so an unset row reads as a
 * zero coefficient rather than null, unlike the BigDecimal fields of AcStockFactor.
 */
package kd.mmc.mds.common.stockup.model;

//安全库存系数
public class StockFactor {


    /**
     * 需求频次
     */
    private String freqCount;
    /**
     * 有保质期
     */
    private int shelfLifeItem ;
    /**
     * 无保质期
     */
    private int noShelfLifeItem ;

    public String getFreqCount() {
        return freqCount;
    }

    public void setFreqCount(String freqCount) {
        this.freqCount = freqCount;
    }

    public int getShelfLifeItem() {
        return shelfLifeItem;
    }

    public void setShelfLifeItem(int shelfLifeItem) {
        this.shelfLifeItem = shelfLifeItem;
    }

    public int getNoShelfLifeItem() {
        return noShelfLifeItem;
    }

    public void setNoShelfLifeItem(int noShelfLifeItem) {
        this.noShelfLifeItem = noShelfLifeItem;
    }
}
