/*
 * Derives DPS manual-plan figures for one forecast material from the plan entries held on the
 * DpsArrangeBO, a map from material id to PlanDataEntity lists. handlerRequest first picks which
 * plan materials apply, then collects their production orgs, sums forecast quantity for the
 * current and next month, and builds one weekly result row per calculation date with that week's
 * total. Each later step reads the material set stored by the first, so the call order in
 * handlerRequest matters.
 */
package kd.mmc.mds.common.dpsarrange.handler.impl;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.dpsarrange.handler.AbstractDPSArrangeCalcHandler;
import kd.mmc.mds.common.dpsarrange.pojo.CalcDatePOJO;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeEntityPO;
import kd.mmc.mds.common.dpsarrange.pojo.PlanDataEntity;

/**
 * DPS手工计划数据处理
 *
 */
public class DPSArrangeDPSPlanDataHandler extends AbstractDPSArrangeCalcHandler {

    @Override
    protected void handlerRequest(DpsArrangeBO ctx) {
        Long dpsarrangesetID = ctx.getDpsarrangeset();
        DynamicObject dpsarrangeset = BusinessDataServiceHelper.loadSingleFromCache(dpsarrangesetID, "mds_dpsarrangeset");
        // Must run first: the three calls after it read getDpsPlanMaterialSet, which it sets.
        clacDpsMaterial(ctx, dpsarrangeset);
        clacDpsMaterialOrg(ctx);
        clacDpsMaterialPreQty(ctx);
        clacDpsWeekPlan(ctx);
    }


    /**
     * 周排产计划
     *
     */
    private void clacDpsWeekPlan(DpsArrangeBO ctx) {
        // The list is stored on the object before any rows are added, so the rows appended below
        // are visible through it.
        List<DpsArrangeEntityPO> entity = new LinkedList<>();
        //初始化计算结果实体
        ctx.setEntity(entity);
        //开始时间至结束时间，每周的起始时间
        List<Date> dates = ctx.getCalcDateList();
        // One row is made per week start from getCalcDateList, and the rows keep that order.
        for (Date date : dates) {
            DpsArrangeEntityPO arrangeEntity = new DpsArrangeEntityPO();
            arrangeEntity.setWeekdate(date);
            entity.add(arrangeEntity);
        }

        Map<Long, List<PlanDataEntity>> dpsMap = ctx.getDpsEntity();
        Set<Long> dpsPlanMaterialSet = ctx.getDpsPlanMaterialSet();
        Set<Long> materialSet = new HashSet<>(16);
        Long pbom = ctx.getPbom();
        Set<Long> mbom = ctx.getMbomSet();
        Long mitem = ctx.getMitem();
        if (mitem != null) {//物料主键ID
            materialSet.add(mitem);
        }
        if (pbom != null) {//Pbom物料主键ID
            materialSet.add(pbom);
        }
        if (mbom != null) {//Mbom物料主键集合
            materialSet.addAll(mbom);
        }

        // The combined mitem/PBOM/MBOM set only gates the calculation; when it is empty, no row
        // gets a week plan. The sums themselves use the plan-material set.
        if (materialSet.size() > 0) {
            List<PlanDataEntity> materialEntities = new LinkedList<>();
            for (Long material : dpsPlanMaterialSet) {
                List<PlanDataEntity> planDataEntities = dpsMap.get(material);
                if (planDataEntities != null) {
                    materialEntities.addAll(planDataEntities);
                }
            }

            for (DpsArrangeEntityPO dpsArrangeEntity : entity) {
                Date startDate = dpsArrangeEntity.getWeekdate();
                Calendar c = Calendar.getInstance();
                c.setTime(startDate);
                // The week window is [start, start + 7 days): a plan date exactly seven days later
                // falls into the next row, not this one.
                c.add(Calendar.DAY_OF_MONTH, 7);
                Date endDate = c.getTime();

                // Sums fcqty of the matching entries, and a week with none gets zero; e.g. entries
                // of 5 on day 2 and 4 on day 9 give 5 for a week starting on day 1.
                BigDecimal decimal = materialEntities.stream()
                        .filter(o -> (startDate.compareTo(o.getDatenode()) <= 0)
                                && (endDate.compareTo(o.getDatenode()) > 0))
                        .map(PlanDataEntity::getFcqty).reduce(BigDecimal.ZERO, BigDecimal::add);

                dpsArrangeEntity.setWeekplan(decimal);
            }
        }
    }

    /**
     * DPS手工计划，预测量 本月及下月
     *
     */
    private void clacDpsMaterialPreQty(DpsArrangeBO ctx) {
        Map<Long, List<PlanDataEntity>> dpsMap = ctx.getDpsEntity();
        Set<Long> dpsPlanMaterialSet = ctx.getDpsPlanMaterialSet();
        //当前月/下月 起始时间，结束时间
        CalcDatePOJO calcDate = ctx.getCalcDate();
        Set<Long> materialSet = new HashSet<>(16);
        Long pbom = ctx.getPbom();
        Set<Long> mbom = ctx.getMbomSet();
        Long mitem = ctx.getMitem();
        if (mitem != null) {//物料主键ID
            materialSet.add(mitem);
        }
        if (pbom != null) {//Pbom物料主键ID
            materialSet.add(pbom);
        }
        if (mbom != null) {//Mbom物料主键集合
            materialSet.addAll(mbom);
        }

        // With no material at all, both month totals are set to zero.
        if (materialSet.size() == 0) {
            ctx.setPredisplace(new BigDecimal("0"));
            ctx.setMtwopredisplace(new BigDecimal("0"));
        } else {
            // Entries are gathered once per material in the plan-material set, so a material's
            // list is never added twice.
            List<PlanDataEntity> materialEntities = new LinkedList<>();
            for (Long material : dpsPlanMaterialSet) {
                List<PlanDataEntity> planDataEntities = dpsMap.get(material);
                if (planDataEntities != null) {
                    materialEntities.addAll(planDataEntities);
                }
            }

            //当前月开始时间
            Date curMonthStart = calcDate.getCurMonthStart();
            //当前月结束时间
            Date curMonthEnd = calcDate.getCurMonthEnd();

            //下一个月的开始时间
            Date nextMonthStart = calcDate.getNextMonthStart();
            //下一个月的结束时间
            Date nextMonthEnd = calcDate.getNextMonthEnd();

            //当前月预测量
            BigDecimal decimal = materialEntities.stream().filter(o -> (curMonthStart.compareTo(o.getDatenode()) <= 0)
                    && (curMonthEnd.compareTo(o.getDatenode()) >= 0)).map(PlanDataEntity::getFcqty).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Month windows include both ends, unlike the half-open weekly window, so an entry
            // dated exactly on curMonthEnd counts for the current month.
            ctx.setPredisplace(decimal);

            //下一个月预测量
            BigDecimal decimal2 = materialEntities.stream().filter(o -> (nextMonthStart.compareTo(o.getDatenode()) <= 0)
                    && (nextMonthEnd.compareTo(o.getDatenode()) >= 0)).map(PlanDataEntity::getFcqty).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The next-month total uses the same inclusive rule with the next month's bounds.
            ctx.setMtwopredisplace(decimal2);
        }

    }


    /**
     * dps手工计划内的 组织
     *
     */
    private void clacDpsMaterialOrg(DpsArrangeBO ctx) {
        Map<Long, List<PlanDataEntity>> dpsMap = ctx.getDpsEntity();
        Set<Long> dpsPlanMaterialSet = ctx.getDpsPlanMaterialSet();
        Set<Long> dpsPlanMaterialOrgSet = new HashSet<>(16);
        for (Long material : dpsPlanMaterialSet) {
            List<PlanDataEntity> planDataEntities = dpsMap.get(material);
            if (planDataEntities != null) {
                // Collects the distinct production orgs across all entries of the plan materials;
                // materials without entries add nothing.
                Set<Long> materialOrgSet = planDataEntities.stream().map(PlanDataEntity::getProdorg).collect(Collectors.toSet());
                dpsPlanMaterialOrgSet.addAll(materialOrgSet);
            }
        }
        ctx.setDpsPlanMaterialOrgSet(dpsPlanMaterialOrgSet);
    }


    /**
     * DPS手工计划内物料
     *
     */
    private void clacDpsMaterial(DpsArrangeBO ctx, DynamicObject dpsarrangeset) {
        Map<Long, List<PlanDataEntity>> dpsMap = ctx.getDpsEntity();
        Set<Long> materialSet = new HashSet<>();
        Long pbom = ctx.getPbom();
        Set<Long> mbom = ctx.getMbomSet();
        Long mitem = ctx.getMitem();
        if (mitem != null) {//物料主键ID
            materialSet.add(mitem);
        }
        if (pbom != null) {//Pbom物料主键ID
            materialSet.add(pbom);
        }
        if (mbom != null) {//Mbom物料主键集合
            materialSet.addAll(mbom);
        }

        // The product-family flag is read again from the definition record rather than from the
        // object.
        boolean isProductfamily = dpsarrangeset.getBoolean("productfamily");//是否生产族谱定义
        //DPS手工计划内 物料
        Set<Long> dpsPlanMaterialSet = new HashSet<>(16);
        // With product family and a PBOM, keeps only those of mitem, PBOM and MBOMs that have plan
        // entries; e.g. mitem M1, PBOM P, MBOMs {M1} and plan keys {P, M2} give {P}.
        if (isProductfamily && pbom != null) {
            for (Long materialId : materialSet) {
                if (dpsMap.containsKey(materialId)) {
                    dpsPlanMaterialSet.add(materialId);
                }
            }
            // DPS手工计划里面没有物料相关的主引用，则取PBOM
            if (dpsPlanMaterialSet.size() == 0) {
                // If none of them has entries, the PBOM is used anyway; its map lookups later
                // return null, so the totals stay zero.
                dpsPlanMaterialSet.add(pbom);
            }
        } else {
            // Otherwise the forecast material alone is the plan material.
            dpsPlanMaterialSet.add(ctx.getMitem());
        }
        ctx.setDpsPlanMaterialSet(dpsPlanMaterialSet);
    }
}
