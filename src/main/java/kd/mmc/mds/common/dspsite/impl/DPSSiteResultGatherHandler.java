/*
 * Turns the material's sales order BOs, and the cargo BOs under each, into mds_dpsallocresult
 * records, with one entry line per allocation detail. All records are saved in one call, and then
 * a step log is written. Orders without details get no record of their own, but their cargo is
 * still written.
 */
package kd.mmc.mds.common.dspsite.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.dspsite.AbstractDPSSiteCalcHandler;
import kd.mmc.mds.common.dspsite.DPSSiteMaterialBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderDetailBO;

public class DPSSiteResultGatherHandler extends AbstractDPSSiteCalcHandler{

    @Override
    protected void handlerRequest(DPSSiteMaterialBO obj) {
        List<DPSSiteSaleOrderBO> boList = obj.getSaleorders();
        ORM orm = ORM.create();
        List<DynamicObject> entitys = new ArrayList<>(16);
        for(DPSSiteSaleOrderBO bo : boList){
            // The detail check applies only to the order itself. Each cargo BO is written even
            // when it has no details, and in that case its mateqty is 0.
            if (bo.getDetials().size() > 0) {
                entitys.add(getResultObject(orm, bo, obj));
            }
            for (DPSSiteSaleOrderBO cargo : bo.getCargo()) {
                entitys.add(getResultObject(orm, cargo, obj));
            }
        }
        // The save happens before the step log, so a failing save stops the handler before the
        // message is written.
        SaveServiceHelper.save(entitys.toArray(new DynamicObject[]{}));

        obj.getLogger().createStepLog(false,
                ResManager.loadKDString("正在整理对比结果数据，请稍候。", "DPSSiteResultGatherHandler_0",
                        "mmc-mds-common", new Object[0]), "", "");
    }

    /**
     * Builds an unsaved header and its entry lines. mateqty is the sum of the details' matchqty.
     * For example, details of 3 and 5 give entries with seq 1 and 2 and a mateqty of 8.
     */
    private DynamicObject getResultObject(ORM orm,DPSSiteSaleOrderBO bo, DPSSiteMaterialBO obj){
        DynamicObject dpsbill = orm.newDynamicObject("mds_dpsallocresult");
        // Creator and modifier are both the current user, and each time comes from its own new
        // Date call.
        dpsbill.set("creator", RequestContext.get().getCurrUserId());
        dpsbill.set("createtime", new Date());
        dpsbill.set("modifier", RequestContext.get().getCurrUserId());
        dpsbill.set("modifytime", new Date());
        dpsbill.set("number", bo.getSaleordernumber());//源单号
        dpsbill.set("org", bo.getSaleorg());//销售组织
        dpsbill.set("orderseq", bo.getSeq());//源单序号
        dpsbill.set("material", bo.getMaterialid());//品号
        dpsbill.set("baseunit", bo.getBaseunitid());//基本单位
        dpsbill.set("qty", bo.getQty());//数量
        dpsbill.set("accoutstockqty", bo.getAccoutstockqty());//欠交数量
        dpsbill.set("residueqty", bo.getUnyetqtyBak());//剩余数量
        dpsbill.set("orgsite", bo.getDpssiteid());//需求工厂
        dpsbill.set("enable",1);//启用状态
        dpsbill.set("siteschemedef", obj.getSiteschemeid());//DPS工厂主站点方案
        // enddate is set to the current time in milliseconds rather than to a value from the BO.
        dpsbill.set("enddate", System.currentTimeMillis());
        List<DPSSiteSaleOrderDetailBO> details = bo.getDetials();
        BigDecimal mateqty = BigDecimal.ZERO;
        int index = 0;
        for(DPSSiteSaleOrderDetailBO detail: details){
            DynamicObject entry = dpsbill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("supplytype", detail.getSupplytype().getValue());//供货方式
            entry.set("matchqty", detail.getMatchqty());//数量
            mateqty = mateqty.add(detail.getMatchqty());
            entry.set("supplytime", detail.getSupplytime());//供货时间
            entry.set("matchseq", detail.getMatchreq());//匹配序号
            entry.set("billflag", detail.getBillflag());//单据标识

            // Entry seq counts from 1 in detail order, so it follows the BO's list order rather
            // than matchseq.
            index++;
            entry.set("seq", index);
        }
        dpsbill.set("mateqty", mateqty);//匹配数量合计

        return dpsbill;
    }
}
