/*
 * Maps a quarter code to its seasonal coefficient. Both values start out null and are set only
 * through the setters.
 */
package kd.mmc.mds.common.stockup.model;

import java.math.BigDecimal;

public class QuarterFactor {
    /** 季度编码*/
    private String quarterCode;
    /** 季节系数*/
    private BigDecimal quarterFactor;

    public String getQuarterCode() {
        return quarterCode;
    }

    /**
     * The code is a free-form String, and nothing here checks its format.
     */
    public void setQuarterCode(String quarterCode) {
        this.quarterCode = quarterCode;
    }

    public BigDecimal getQuarterFactor() {
        return quarterFactor;
    }

    public void setQuarterFactor(BigDecimal quarterFactor) {
        this.quarterFactor = quarterFactor;
    }
}
