/*
 * Derives remaining demand, replenishment and gap figures for the item from quantities earlier
 * handlers placed on the DpsArrangeBO, counting any still-null input as zero.
 */
package kd.mmc.mds.common.dpsarrange.handler.impl;

import java.math.BigDecimal;

import kd.mmc.mds.common.dpsarrange.handler.AbstractDPSArrangeCalcHandler;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;

/**
 * @className: DPSArrangeOtherCalcHandler
 **/
public class DPSArrangeOtherCalcHandler extends AbstractDPSArrangeCalcHandler {

    @Override
    protected void handlerRequest(DpsArrangeBO ctx) {

        BigDecimal curMonthDemand = getBigDecimal(ctx.getCurMonthDemand());
        BigDecimal weekdelivered = getBigDecimal(ctx.getWeekdelivered());
        // demandsend is month demand less what shipped before this week, e.g. 100 - 30 = 70.
        ctx.setDemandsend(curMonthDemand.subtract(weekdelivered));

        BigDecimal weekdelivery = getBigDecimal(ctx.getWeekdelivery());
        BigDecimal avastock = getBigDecimal(ctx.getAvastock());
        BigDecimal process = getBigDecimal(ctx.getProcess());
        BigDecimal baremargin = getBigDecimal(ctx.getBaremargin());
        // With weekdelivered 30, weekdelivery 10, avastock 20, process 5 and baremargin 0,
        // displacement is 65; waitdisplace is then 100 - 65 = 35, and with predisplace 15, monegap
        // is 20. Any result can go negative.
        BigDecimal displacement = weekdelivered.add(weekdelivery).add(avastock).add(process).add(baremargin);
        ctx.setDisplacement(displacement);

        BigDecimal waitdisplace = curMonthDemand.subtract(displacement);
        ctx.setWaitdisplace(waitdisplace);

        BigDecimal predisplace = getBigDecimal(ctx.getPredisplace());
        ctx.setMonegap(waitdisplace.subtract(predisplace));

        BigDecimal mtwodemand = getBigDecimal(ctx.getMtwodemand());
        BigDecimal mtwopredisplace = getBigDecimal(ctx.getMtwopredisplace());
        ctx.setMtwogap(mtwodemand.subtract(mtwopredisplace));
    }

    private BigDecimal getBigDecimal(BigDecimal bigDecimal) {
        if(bigDecimal == null){
            return BigDecimal.ZERO;
        }
        return bigDecimal;
    }
}
