package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通用备货建议：建议库存水平与建议数量。
 * <p>
 * calstocklevel is the larger of the time-based target stock and the equipment forecast, plus the
 * special requirement; calmethod says which one it took: "1" the target stock, "2" the forecast, or,
 * in a special-requirement scheme (the forecast is left out), "3" the target stock alone; with
 * nothing to stock it keeps the row's method. suggestqty is calstocklevel kept within the material
 * group's (or the default row's) inventorylevellow and inventorylevelhigh, a bound of 0 being none.
 */
public class GeneralSuggestHandlerCoGroupFunction extends CoGroupFunction {
    private RowMeta leftMeta;
    private DynamicObject defaultParams;
    private boolean special;

    public GeneralSuggestHandlerCoGroupFunction(RowMeta leftMeta, RowMeta rightMeta, DynamicObject defaultParams, boolean isSpecial) {
        this.leftMeta = leftMeta;
        this.defaultParams = defaultParams;
        this.special = isSpecial;
    }

    @Override
    public void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector) {
        RowX params = ForecastByTimeHandlerCoGroupFunction.first(right);
        BigDecimal high = ForecastByTimeHandlerCoGroupFunction.decimal(
                ForecastByTimeHandlerCoGroupFunction.param(params, defaultParams, "inventorylevelhigh", "inventorylevelhigh"));
        BigDecimal low = ForecastByTimeHandlerCoGroupFunction.decimal(
                ForecastByTimeHandlerCoGroupFunction.param(params, defaultParams, "inventorylevellow", "inventorylevellow"));
        for (RowX row : left) {
            RowX newRow = row.copy();
            BigDecimal target = ForecastByTimeHandlerCoGroupFunction.decimal(row.get("targetstock"));
            BigDecimal forecast = special ? BigDecimal.ZERO : ForecastByTimeHandlerCoGroupFunction.decimal(row.get("forecastqty"));
            BigDecimal level = target.max(forecast);
            if (level.signum() > 0) {
                newRow.set("calmethod", special ? "3" : forecast.compareTo(target) > 0 ? "2" : "1");
            }
            level = level.add(ForecastByTimeHandlerCoGroupFunction.decimal(row.get("specialreq")));
            BigDecimal suggest = level;
            if (low.signum() > 0 && suggest.compareTo(low) < 0) {
                suggest = low;
            }
            if (high.signum() > 0 && suggest.compareTo(high) > 0) {
                suggest = high;
            }
            newRow.set("calstocklevel", level);
            newRow.set("suggestqty", suggest);
            collector.collect(newRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return leftMeta;
    }
}
