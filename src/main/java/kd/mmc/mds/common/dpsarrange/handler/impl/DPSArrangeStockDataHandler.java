/*
 * Computes available stock for the forecast item, or for its MBOM materials when the item is its
 * own PBOM, through DpsArrangeUtil.getStockData and stores it as avastock. Each early exit sets
 * avastock to zero instead of leaving it unset, and logs why the calculation ended.
 */
package kd.mmc.mds.common.dpsarrange.handler.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mmc.mds.common.dpsarrange.handler.AbstractDPSArrangeCalcHandler;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;
import kd.mmc.mds.common.dpsarrange.util.DpsArrangeUtil;

/**
 * @className: DPSArrangeStockDataHandler
 **/
public class DPSArrangeStockDataHandler extends AbstractDPSArrangeCalcHandler {

    private static Log logger = LogFactory.getLog(DPSArrangeStockDataHandler.class);

    @Override
    protected void handlerRequest(DpsArrangeBO obj) {
        Long dpsarrangeset = obj.getDpsarrangeset();
        if(dpsarrangeset == null || dpsarrangeset == 0){
            obj.setAvastock(BigDecimal.ZERO);
            logger.warn("DPS待排产定义主键为空，可用库存数量运算结束。");
            return;
        }
        Long mitem = obj.getMitem();
        Long pbom = obj.getPbom();
        Set<Long> mbomSet = obj.getMbomSet();
        // A null or zero item ends here, before the PBOM comparison, so a missing pbom cannot make
        // a null item match it.
        if(mitem == null || mitem == 0){
            obj.setAvastock(BigDecimal.ZERO);
            logger.warn("预测计划物料编码为空，可用库存数量运算结束。");
            return;
        }

        List<QFilter> filterList = new ArrayList<>(16);
        /**
         * 按 PBOM-MBOM产品族独立物料处理
         */
        if(Objects.equals(mitem, pbom)){
            if(mbomSet == null || mbomSet.isEmpty()){
                obj.setAvastock(BigDecimal.ZERO);
                logger.warn("当该物料编码为PBOM，产品族对应MBOM物料为空，可用库存数量运算结束。");
                return;
            }

            filterList.add(new QFilter("material", "in", mbomSet));
            logger.info("预测计划Mbom物料："+mbomSet);
        }else {
            filterList.add(new QFilter("material", "=", mitem));
            logger.info("预测计划物料："+mitem);
        }
        // getStockData receives the setting key and the single material condition built above; its
        // result is stored as is.
        BigDecimal avastock = DpsArrangeUtil.getStockData(dpsarrangeset, filterList, logger);
        logger.info("可用库存数量为："+avastock);
        obj.setAvastock(avastock);
    }
}
