/*
 * Computes the bare-machine margin for one forecast material and stores it on the DpsArrangeBO. It
 * reads the arrange-definition key, the material and the PBOM from the object, queries available
 * stock and work-order WIP through DpsArrangeUtil, and chooses a formula by whether the material
 * is itself the PBOM. Null quantities returned by the queries count as zero.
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
 * 裸机余量
 *
 */
public class DPSArrangeBaremarginDataHandler extends AbstractDPSArrangeCalcHandler {

    private static Log logger = LogFactory.getLog(DPSArrangeBaremarginDataHandler.class);

    /**
     * 裸机余量
     *
     */

    @Override
    protected void handlerRequest(DpsArrangeBO obj) {
        Long dpsarrangeset = obj.getDpsarrangeset();//DPS待排产定义
        // A missing or zero definition key ends the step with the margin set to zero.
        if (dpsarrangeset == null || dpsarrangeset == 0L) {
            obj.setBaremargin(BigDecimal.ZERO);
            logger.warn("DPS待排产定义主键为空，裸机余量运算结束。");
            return;
        }
        Long mitem = obj.getMitem();//预测计划物料
        if (mitem == null || mitem == 0L) {
            obj.setBaremargin(BigDecimal.ZERO);
            logger.warn("预测计划物料为空，裸机余量运算结束。");
            return;
        }
        Long pbom = obj.getPbom();
        // Without a PBOM the step returns without writing any margin, unlike the two checks above.
        if (pbom == null || pbom == 0L) {
            return;
        }
        List<QFilter> filterList = new ArrayList<>(16);

        // The material is its own PBOM: margin = its stock + its work-order WIP − the
        // finished-machine WIP already on the object; e.g. 10 + 5 − 3 = 12.
        if (Objects.equals(mitem, pbom)) {// 物料
            filterList.add(new QFilter("material", "=", mitem));
            BigDecimal avastockBar = DpsArrangeUtil.getStockData(dpsarrangeset, filterList, logger);//可用库存
            if (avastockBar == null) {
                avastockBar = BigDecimal.ZERO;
            }
            logger.info("预测计划物料编码的可用库存数量为：" + avastockBar);

            // The same filter list is reused, so it is cleared before switching from the stock
            // field to the work-order material field.
            filterList.clear();
            filterList.add(new QFilter("treeentryentity.material.masterid", "=", mitem));
            BigDecimal processBar = DpsArrangeUtil.getWorkOrderData(dpsarrangeset, filterList, logger);//生产订单在制数量
            if (processBar == null) {
                processBar = BigDecimal.ZERO;
            }
            logger.info("预测计划物料编码的在制数量为：" + processBar);

            // This value comes from the object, not from a query, and null counts as zero.
            BigDecimal process = obj.getProcess();//整机-在制数量

            if (process == null) {
                process = BigDecimal.ZERO;
            }
            logger.info("整机-在制数量为：" + process);
            BigDecimal baremargin = avastockBar.add(processBar).subtract(process);
            logger.info("裸机余量为：" + baremargin);

            obj.setBaremargin(baremargin);

        } else {  //pbom
            filterList.add(new QFilter("material", "=", pbom));
            BigDecimal avastockPbom = DpsArrangeUtil.getStockData(dpsarrangeset, filterList, logger);//可用库存
            if (avastockPbom == null) {
                avastockPbom = BigDecimal.ZERO;
            }
            logger.info("PBOM的可用库存数量为：" + avastockPbom);

            filterList.clear();
            filterList.add(new QFilter("treeentryentity.material.masterid", "=", pbom));
            BigDecimal processPbom = DpsArrangeUtil.getWorkOrderData(dpsarrangeset, filterList, logger);//生产订单在制数量
            if (processPbom == null) {
                processPbom = BigDecimal.ZERO;
            }
            logger.info("PBOM的在制数量为：" + processPbom);
            Set<Long> mbomSet = DpsArrangeUtil.getMbomByPbom(pbom);//MBOM
            BigDecimal baremargin = BigDecimal.ZERO;
            // With MBOMs found, e.g. stock 20, PBOM WIP 8 and MBOM WIP 6 give 22; with none,
            // nothing is subtracted and the result is 28.
            if (mbomSet != null && !mbomSet.isEmpty()) {
                filterList.clear();
                filterList.add(new QFilter("treeentryentity.material.masterid", "in", mbomSet));
                BigDecimal processMbom = DpsArrangeUtil.getWorkOrderData(dpsarrangeset, filterList, logger);//生产订单的在制数量
                if (processMbom == null) {
                    processMbom = BigDecimal.ZERO;
                }
                // avastockPbom+processPbom(生产定义的在制总数)-processMbom
                baremargin = avastockPbom.add(processPbom).subtract(processMbom);
                logger.info("Pbom裸机余量为：" + baremargin);
            } else {
                baremargin = avastockPbom.add(processPbom);
                logger.info("Pbom裸机余量为：" + baremargin);
            }
            obj.setBaremargin(baremargin);

        }
    }

}
