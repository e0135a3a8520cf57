package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按设备的使用概率与平均用量：useprobability = useaccount / account，即以往检修中用到该物料的检修占比。
 * <p>
 * averageqty follows the material group's averaging method (avgqtytype, or the default row's
 * avgqty): "2" spreads qty over all checks of the type (qty / account); any other value (the
 * default, "1") over the checks that used the material (qty / useaccount). A count of 0 gives 0.
 */
public class Target4EqHandlerCoGroupFunction extends CoGroupFunction {
    private static final int SCALE = 6;
    /** The column's full scale: a whole forecast from the probability (3 x 2/3 x 2.5 x 1.6 = 8) stays whole. */
    private static final int PROBABILITY_SCALE = 10;
    private RowMeta leftMeta;
    private DynamicObject defaultParams;

    public Target4EqHandlerCoGroupFunction(RowMeta leftMeta, RowMeta rightMeta, DynamicObject defaultParams) {
        this.leftMeta = leftMeta;
        this.defaultParams = defaultParams;
    }

    @Override
    public void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector) {
        Object method = ForecastByTimeHandlerCoGroupFunction.param(ForecastByTimeHandlerCoGroupFunction.first(right),
                defaultParams, "avgqtytype", "avgqty");
        boolean perCheck = "2".equals(method == null ? null : String.valueOf(method).trim());
        for (RowX row : left) {
            RowX newRow = row.copy();
            BigDecimal qty = ForecastByTimeHandlerCoGroupFunction.decimal(row.get("qty"));
            BigDecimal useAccount = ForecastByTimeHandlerCoGroupFunction.decimal(row.get("useaccount"));
            BigDecimal account = ForecastByTimeHandlerCoGroupFunction.decimal(row.get("account"));
            newRow.set("useprobability", divide(useAccount, account, PROBABILITY_SCALE));
            newRow.set("averageqty", divide(qty, perCheck ? account : useAccount, SCALE));
            collector.collect(newRow);
        }
    }

    private static BigDecimal divide(BigDecimal value, BigDecimal count, int scale) {
        return count.signum() == 0 ? BigDecimal.ZERO : value.divide(count, scale, RoundingMode.HALF_UP);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return leftMeta;
    }
}
