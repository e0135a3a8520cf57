/*
 * Holds one material's quota entries as a list of items, each recording the quota type, validity
 * window, modulus and allocation org of one quota entry. The handler fills it with the material's
 * own "bd_material" entries and then appends the entries of its "bd_productsummary" offering.
 */
package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description 站点分析定量计算参数类
 */
public class DPSSiteCalcTaskQuotaV2 {
    //定量集合
    private List<DPSSiteCalcTaskQuotaItemV2> quotas = new ArrayList<>();

    public void addQuota(DPSSiteCalcTaskQuotaItemV2 item){
        quotas.add(item);
    }

    /**
     * Returns the live list itself, so callers that change it change this object.
     */
    public List<DPSSiteCalcTaskQuotaItemV2> getQuotas() {
        return quotas;
    }

    /**
     * Appends the given items without copying them, so the same item objects can appear in several
     * quota lists.
     */
    public void addQuotaAll(List<DPSSiteCalcTaskQuotaItemV2> list){
        quotas.addAll(list);
    }

    /**
     * One quota entry row. Effectdate and losedate hold epoch milliseconds, quotaentryid holds the
     * entry id as text, and quotatype is "bd_material" or "bd_productsummary" depending on where
     * the handler found it.
     */
    public static class DPSSiteCalcTaskQuotaItemV2 {

        private Long offingid;

        private Long effectdate;

        private Long losedate;

        private BigDecimal quotamod;

        private Long allocateorg;

        private String quotatype;

        public String getQuotaentryid() {
            return quotaentryid;
        }

        public void setQuotaentryid(String quotaentryid) {
            this.quotaentryid = quotaentryid;
        }

        private String quotaentryid;

        public Long getOffingid() {
            return offingid;
        }

        public void setOffingid(Long offingid) {
            this.offingid = offingid;
        }

        public Long getEffectdate() {
            return effectdate;
        }

        public void setEffectdate(Long effectdate) {
            this.effectdate = effectdate;
        }

        public Long getLosedate() {
            return losedate;
        }

        public void setLosedate(Long losedate) {
            this.losedate = losedate;
        }

        public BigDecimal getQuotamod() {
            return quotamod;
        }

        public void setQuotamod(BigDecimal quotamod) {
            this.quotamod = quotamod;
        }

        public Long getAllocateorg() {
            return allocateorg;
        }

        public void setAllocateorg(Long allocateorg) {
            this.allocateorg = allocateorg;
        }

        public String getQuotatype() {
            return quotatype;
        }

        public void setQuotatype(String quotatype) {
            this.quotatype = quotatype;
        }
    }
}
