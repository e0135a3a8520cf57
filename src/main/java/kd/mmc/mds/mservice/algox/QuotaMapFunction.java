package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 配额计算：数量 = 数量 * 配额比例，按单位精度舍入；没有配额的行分配到模拟地点
 *
 */
public class QuotaMapFunction extends MapFunction {
    private RowMeta rowMeta;
    private int qtyIndex;
    private int quotamodIndex;
    private int orgIndex;
    private int precisionIndex;
    private int precisionAccountIndex;
    private long defaultOrg;

    public QuotaMapFunction(RowMeta rowMeta, String qtyField, String quotamodField, String orgField,
            String precisionField, String precisionAccountField, long defaultOrg) {
        this.rowMeta = rowMeta;
        this.qtyIndex = rowMeta.getFieldIndex(qtyField);
        this.quotamodIndex = rowMeta.getFieldIndex(quotamodField);
        this.orgIndex = rowMeta.getFieldIndex(orgField);
        this.precisionIndex = rowMeta.getFieldIndex(precisionField);
        this.precisionAccountIndex = rowMeta.getFieldIndex(precisionAccountField);
        this.defaultOrg = defaultOrg;
    }

    /**
     * quotamod is already a fraction (the query divides it by 100). A row that met no quota (left
     * join to the dummy site) keeps its quantity, goes to defaultOrg and gets a share of 1.
     */
    @Override
    public RowX map(RowX row) {
        RowX newRow = row.copy();
        Object org = row.get(orgIndex);
        if (org == null || ((Number) org).longValue() == 0L) {
            newRow.set(orgIndex, defaultOrg);
            newRow.set(quotamodIndex, BigDecimal.ONE);
            return newRow;
        }
        BigDecimal qty = row.getBigDecimal(qtyIndex);
        BigDecimal quotamod = row.getBigDecimal(quotamodIndex);
        if (qty != null && quotamod != null) {
            newRow.set(qtyIndex, round(qty.multiply(quotamod), row.getInteger(precisionIndex), row.getString(precisionAccountIndex)));
        }
        return newRow;
    }

    /** precisionaccount "2" truncates, "3" rounds up, anything else rounds half up (as the split functions do). */
    static BigDecimal round(BigDecimal qty, Integer precision, String precisionaccount) {
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        if ("2".equals(precisionaccount)) {
            roundingMode = RoundingMode.DOWN;
        } else if ("3".equals(precisionaccount)) {
            roundingMode = RoundingMode.UP;
        }
        return qty.setScale(precision == null ? 0 : precision, roundingMode);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
