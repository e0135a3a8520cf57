/*
 * Holds one service-level row: a demand frequency kept as a String, plus a service level and its
 * safety factor coefficient, both held as BigDecimal.
 */
package kd.mmc.mds.common.stockup.model;

import java.math.BigDecimal;

public class ServiceFactor {
    /** 频次*/
    private String freqCount;
    /** 服务水平 */
    private BigDecimal serviceLevel;
    /** 安全因子系数*/
    private BigDecimal serviceFactor;

    public String getFreqCount() {
        return freqCount;
    }

    /**
     * Frequency is text, as in StockFactor, so matching the two classes on frequency is a string
     * comparison.
     */
    public void setFreqCount(String freqCount) {
        this.freqCount = freqCount;
    }

    public BigDecimal getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(BigDecimal serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public BigDecimal getServiceFactor() {
        return serviceFactor;
    }

    public void setServiceFactor(BigDecimal serviceFactor) {
        this.serviceFactor = serviceFactor;
    }
}
