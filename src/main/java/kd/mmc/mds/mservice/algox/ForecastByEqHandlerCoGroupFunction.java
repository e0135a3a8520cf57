package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mds.common.stockup.model.AcStockFactor;

/**
 * 基于未来设备的预测：forecastqty = ceil(eqcount x useprobability x averageqty x stockfactor)，
 * eqcount 为通用件计划中该客户、机型、检修级别的检修数。
 * <p>
 * stockfactor comes from the material group's acstockfactor (or the default row's), a JSON list of
 * {@link AcStockFactor}: the row with the largest probability not above the row's useprobability
 * (both fractions of 1) applies, its shelf-life item's or the other's factor; without a row it is 1.
 */
public class ForecastByEqHandlerCoGroupFunction extends CoGroupFunction {
    private RowMeta leftMeta;
    private DynamicObject defaultParams;

    public ForecastByEqHandlerCoGroupFunction(RowMeta leftMeta, RowMeta rightMeta, DynamicObject defaultParams) {
        this.leftMeta = leftMeta;
        this.defaultParams = defaultParams;
    }

    @Override
    public void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector) {
        List<AcStockFactor> factors = ForecastByTimeHandlerCoGroupFunction.table(ForecastByTimeHandlerCoGroupFunction.param(
                ForecastByTimeHandlerCoGroupFunction.first(right), defaultParams, "acstockfactor", "acstockfactor"), AcStockFactor.class);
        for (RowX row : left) {
            RowX newRow = row.copy();
            BigDecimal probability = ForecastByTimeHandlerCoGroupFunction.decimal(row.get("useprobability"));
            AcStockFactor factor = ForecastByTimeHandlerCoGroupFunction.byFrequency(factors, probability.doubleValue(),
                    AcStockFactor::getProbability);
            BigDecimal stockFactor = null;
            if (factor != null) {
                stockFactor = Target4TimeHandlerReduceGroupFunction.flag(leftMeta, row, "shelflife")
                        ? factor.getShelfLifeItem() : factor.getNoShelfLifeItem();
            }
            if (stockFactor == null) {
                stockFactor = BigDecimal.ONE;
            }
            BigDecimal forecast = ForecastByTimeHandlerCoGroupFunction.decimal(row.get("eqcount")).multiply(probability)
                    .multiply(ForecastByTimeHandlerCoGroupFunction.decimal(row.get("averageqty"))).multiply(stockFactor);
            newRow.set("forecastqty", ForecastByTimeHandlerCoGroupFunction.ceil(forecast.doubleValue()));
            newRow.set("stockfactor", stockFactor);
            collector.collect(newRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return leftMeta;
    }
}
