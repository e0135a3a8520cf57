/*
 * Sums the item's SOP forecast quantities into this month's and next month's demand and stores
 * them as curMonthDemand and mtwodemand on the DpsArrangeBO.
 */
package kd.mmc.mds.common.dpsarrange.handler.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.mmc.mds.common.dpsarrange.handler.AbstractDPSArrangeCalcHandler;
import kd.mmc.mds.common.dpsarrange.pojo.CalcDatePOJO;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;
import kd.mmc.mds.common.dpsarrange.pojo.PlanDataEntity;

/**
 * @className: DPSArrangeSOPPlanDataHandler
 **/
public class DPSArrangeSOPPlanDataHandler extends AbstractDPSArrangeCalcHandler {

    @Override
    protected void handlerRequest(DpsArrangeBO ctx) {
        clacSopMaterialPreQty(ctx);
    }

    /**
     * description: 本月预测需求和下月预测需求数量运算
     */
    private void clacSopMaterialPreQty(DpsArrangeBO ctx) {
        Map<Long, List<PlanDataEntity>> sopMap = ctx.getSopEntity();
        Long mitem = ctx.getMitem();
        CalcDatePOJO calcDate = ctx.getCalcDate();
        // The SOP map must hold a list for mitem; a missing key yields null and the stream calls
        // below throw.
        List<PlanDataEntity> materialEntities = sopMap.get(mitem);

        Date curMonthStart = calcDate.getCurMonthStart();
        Date curMonthEnd = calcDate.getCurMonthEnd();
        Date nextMonthStart = calcDate.getNextMonthStart();
        Date nextMonthEnd = calcDate.getNextMonthEnd();

        // Both bounds of each month window are inclusive, and a record dated outside the current
        // and next month counts in neither total.
        BigDecimal decimal = materialEntities.stream().filter(o -> curMonthStart.compareTo(o.getDatenode()) <= 0 && curMonthEnd.compareTo(o.getDatenode()) >= 0).map(PlanDataEntity::getFcqty).reduce(BigDecimal.ZERO, BigDecimal::add);
        ctx.setCurMonthDemand(decimal);

        BigDecimal decimal2 = materialEntities.stream().filter(o -> nextMonthStart.compareTo(o.getDatenode()) <= 0 && nextMonthEnd.compareTo(o.getDatenode()) >= 0).map(PlanDataEntity::getFcqty).reduce(BigDecimal.ZERO, BigDecimal::add);
        // mtwodemand is next month's forecast only; the current month's total was stored
        // separately above.
        ctx.setMtwodemand(decimal2);
    }

}
