package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mds.common.stockup.model.QuarterFactor;
import kd.mmc.mds.common.stockup.model.ServiceFactor;
import kd.mmc.mds.common.stockup.model.StockFactor;

/**
 * 基于时间的预测：按物料类别参数（无类别参数时取默认参数）计算安全库存、再订货点、再订货量与目标库存。
 * <p>
 * The parameter tables are JSON lists: quarterfactor of {@link QuarterFactor} (the row of the
 * material's peak quarter qcode applies), servicefactor of {@link ServiceFactor} and stockfactor of
 * {@link StockFactor} (the row with the largest freqCount not above the material's ordercountall
 * applies; the stock factor is the shelf-life item's or the other's). A factor without a row
 * applies as 1. The lead time L is the material's avgdelivery times deliveryfactor; a material
 * without its own avgdelivery takes the parameter's avgdelivery and delstandadev, times
 * deliveryfactorno. With the daily demand d = averagedayqty x quarter factor and its deviation
 * sd = daystandadev x quarter factor:
 * safestock = ceil(servicefactor x stockfactor x sqrt(L x sd^2 + d^2 x delstandadev^2)),
 * rop = ceil(d x L + that safety stock), roq = ceil(averageqty x quarter factor) (a month's demand),
 * targetstock = rop + roq. The factors applied are written back on the row.
 */
public class ForecastByTimeHandlerCoGroupFunction extends CoGroupFunction {
    private RowMeta leftMeta;
    private DynamicObject defaultParams;

    public ForecastByTimeHandlerCoGroupFunction(RowMeta leftMeta, RowMeta rightMeta, DynamicObject defaultParams) {
        this.leftMeta = leftMeta;
        this.defaultParams = defaultParams;
    }

    @Override
    public void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector) {
        RowX params = first(right);
        List<QuarterFactor> quarterFactors = table(param(params, defaultParams, "quarterfactor", "quarterfactor"), QuarterFactor.class);
        List<ServiceFactor> serviceFactors = table(param(params, defaultParams, "servicefactor", "servicefactor"), ServiceFactor.class);
        List<StockFactor> stockFactors = table(param(params, defaultParams, "stockfactor", "stockfactor"), StockFactor.class);
        BigDecimal deliveryFactor = factor(param(params, defaultParams, "deliveryfactor", "deliveryfactor"));
        BigDecimal deliveryFactorNo = factor(param(params, defaultParams, "deliveryfactorno", "deliveryfactorno"));
        BigDecimal paramDelivery = decimal(param(params, defaultParams, "avgdelivery", "avgdelivery"));
        BigDecimal paramDeliveryDev = decimal(param(params, defaultParams, "delstandadev", "delstandadev"));
        for (RowX row : left) {
            RowX newRow = row.copy();
            String qcode = row.getString("qcode") == null ? "" : row.getString("qcode").trim();
            BigDecimal quarterFactor = BigDecimal.ONE;
            for (QuarterFactor q : quarterFactors) {
                if (qcode.equals(q.getQuarterCode() == null ? null : q.getQuarterCode().trim()) && q.getQuarterFactor() != null) {
                    quarterFactor = q.getQuarterFactor();
                }
            }
            int frequency = decimal(row.get("ordercountall")).intValue();
            ServiceFactor service = byFrequency(serviceFactors, frequency, ServiceFactor::getFreqCount);
            BigDecimal serviceFactor = service == null || service.getServiceFactor() == null ? BigDecimal.ONE : service.getServiceFactor();
            StockFactor stock = byFrequency(stockFactors, frequency, StockFactor::getFreqCount);
            boolean shelfLife = Target4TimeHandlerReduceGroupFunction.flag(leftMeta, row, "shelflife");
            BigDecimal stockFactor = stock == null ? BigDecimal.ONE
                    : BigDecimal.valueOf(shelfLife ? stock.getShelfLifeItem() : stock.getNoShelfLifeItem());
            BigDecimal ownDelivery = decimal(row.get("avgdelivery"));
            BigDecimal applied = ownDelivery.signum() > 0 ? deliveryFactor : deliveryFactorNo;
            double leadTime = (ownDelivery.signum() > 0 ? ownDelivery : paramDelivery).multiply(applied).doubleValue();
            double deliveryDev = (ownDelivery.signum() > 0 ? decimal(row.get("delstandadev")) : paramDeliveryDev).doubleValue();
            double day = decimal(row.get("averagedayqty")).multiply(quarterFactor).doubleValue();
            double dayDev = decimal(row.get("daystandadev")).multiply(quarterFactor).doubleValue();
            double safe = serviceFactor.multiply(stockFactor).doubleValue()
                    * Math.sqrt(leadTime * dayDev * dayDev + day * day * deliveryDev * deliveryDev);
            BigDecimal rop = ceil(day * leadTime + safe);
            BigDecimal roq = ceil(decimal(row.get("averageqty")).multiply(quarterFactor).doubleValue());
            newRow.set("safestock", ceil(safe));
            newRow.set("rop", rop);
            newRow.set("roq", roq);
            newRow.set("targetstock", rop.add(roq));
            newRow.set("quarterfactor", quarterFactor);
            newRow.set("stockfactor", stockFactor);
            newRow.set("servicefactor", serviceFactor);
            newRow.set("deliveryfactor", applied);
            collector.collect(newRow);
        }
    }

    static RowX first(Iterable<RowX> rows) {
        for (RowX row : rows) {
            return row;
        }
        return null;
    }

    /** The value of the group's parameter row, or of the default row when the group has none. */
    static Object param(RowX params, DynamicObject defaults, String name, String defaultName) {
        if (params != null) {
            return params.get(name);
        }
        return defaults == null ? null : defaults.get(defaultName);
    }

    static <T> List<T> table(Object json, Class<T> type) {
        if (json == null || String.valueOf(json).trim().isEmpty()) {
            return Collections.emptyList();
        }
        return JSON.parseArray(String.valueOf(json), type);
    }

    /** The row with the largest numeric key not above the value, or null. */
    static <T> T byFrequency(List<T> rows, double value, Function<T, String> key) {
        T found = null;
        double foundKey = Double.NEGATIVE_INFINITY;
        for (T row : rows) {
            String text = key.apply(row);
            if (text == null || !text.trim().matches("-?\\d+(\\.\\d+)?")) {
                continue;
            }
            double k = Double.parseDouble(text.trim());
            if (k <= value && k > foundKey) {
                found = row;
                foundKey = k;
            }
        }
        return found;
    }

    static BigDecimal decimal(Object value) {
        return MaterialTransformMapFunction.toDecimal(value);
    }

    /** A factor that is not set (or 0) applies as 1. */
    static BigDecimal factor(Object value) {
        BigDecimal factor = decimal(value);
        return factor.signum() == 0 ? BigDecimal.ONE : factor;
    }

    /** Rounded up to whole units; a tiny float residue does not add a unit. */
    static BigDecimal ceil(double value) {
        return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).setScale(0, RoundingMode.CEILING);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return leftMeta;
    }
}
