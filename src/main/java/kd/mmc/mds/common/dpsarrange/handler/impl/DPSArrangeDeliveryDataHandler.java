/*
 * Works out how much of the forecast item left the warehouse this week and earlier this month, and
 * stores both totals on the DpsArrangeBO; when the item is its own PBOM, its MBOM materials are
 * counted instead. handlerRequest reads the arrangement setting, groups its delivery entries by
 * bill type and turns each group into one QFilter through getBillQFilter. It then calls
 * getDeliveryQty once for each of five outbound bill entities. That call appends status,
 * audit-date and material conditions to the bill's list and returns one record per queried row.
 * The merged records are split by audit date into the week total and the month-to-week total.
 */
package kd.mmc.mds.common.dpsarrange.handler.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.dpsarrange.handler.AbstractDPSArrangeCalcHandler;
import kd.mmc.mds.common.dpsarrange.pojo.CalcDatePOJO;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;
import kd.mmc.mds.common.dpsarrange.pojo.PlanDataEntity;
import kd.mmc.mds.common.util.MDSUtils;

/**
 * @className: DPSArrangeDeliveryDataHandler
 * @description: 发货数量
 **/
public class DPSArrangeDeliveryDataHandler extends AbstractDPSArrangeCalcHandler {

    private static Log logger = LogFactory.getLog(DPSArrangeDeliveryDataHandler.class);


    @Override
    protected void handlerRequest(DpsArrangeBO obj) {
        Long dpsarrangesetId = obj.getDpsarrangeset();
        // With no setting key the method returns before setting either total, so weekdelivery and
        // weekdelivered keep whatever the BO already held.
        if(dpsarrangesetId == null || dpsarrangesetId == 0){
            logger.warn("DPS待排产定义主键为空，本周发货运算结束。");
            return;
        }
        // The setting supplies deliveryradiogroup, which decides how entries filter bills, and the
        // deliveryentity rows that getBillQFilter reads.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dpsarrangesetId, "mds_dpsarrangeset");

        //初始化各契据过滤条件
        List<QFilter> saloutFilterList = new ArrayList<>(16);
        List<QFilter> otheroutFilterList = new ArrayList<>(16);
        List<QFilter> materialreqoutFilterList = new ArrayList<>(16);
        List<QFilter> transoutFilterList = new ArrayList<>(16);
        List<QFilter> transdirFilterList = new ArrayList<>(16);


        String deliveryradiogroup = dynamicObject.getString("deliveryradiogroup");
        DynamicObjectCollection deliveryentity = dynamicObject.getDynamicObjectCollection("deliveryentity");
        if(deliveryentity != null && !deliveryentity.isEmpty()){
            // groupingBy rejects a null key, so every delivery entry must carry a billtype; each
            // distinct billtype yields one group and one getBillQFilter call.
            Map<String, List<DynamicObject>> map = deliveryentity.stream().collect(Collectors.groupingBy(p -> p.getString("billtype")));
            for (Map.Entry<String,List<DynamicObject>> entry : map.entrySet()){
                String key = entry.getKey();
                List<DynamicObject> value = entry.getValue();
                List<QFilter> filterList = getBillQFilter(deliveryradiogroup, key, value);
                if(filterList == null || filterList.isEmpty()){
                    continue;
                }

                // Billtypes 0 to 4 map to the five bill lists below, and a group with any other
                // billtype is dropped; a list left empty means no entry named that bill type.
                if("0".equals(key)){
                    saloutFilterList.addAll(filterList);
                }
                if("1".equals(key)){
                    otheroutFilterList.addAll(filterList);
                }
                if("2".equals(key)){
                    materialreqoutFilterList.addAll(filterList);
                }
                if("3".equals(key)){
                    transoutFilterList.addAll(filterList);
                }
                if("4".equals(key)){
                    transdirFilterList.addAll(filterList);
                }
            }
        }


        //契据处理
        List<PlanDataEntity> dataList = new ArrayList<>(16);
        String selectFields = "id, auditdate, billentry.material.masterid, billentry.qty";
        //销售出库单处理  im_saloutbill
        List<PlanDataEntity> saloutEntity = getDeliveryQty(obj, deliveryradiogroup, "saloutbill", "im_saloutbill", selectFields, saloutFilterList);
        // Logged after the query because getDeliveryQty appends its status, date and material
        // conditions to this same list, so the log shows the full condition set.
        logger.info("销售出库单过滤条件："+saloutFilterList);
        // A null result means this bill type was skipped, so it adds nothing to either total.
        if(saloutEntity != null && !saloutEntity.isEmpty()){
            dataList.addAll(saloutEntity);
        }

        //其他出库单处理  im_otheroutbill
        List<PlanDataEntity> otheroutEntity = getDeliveryQty(obj, deliveryradiogroup, "otheroutbill", "im_otheroutbill", selectFields, otheroutFilterList);
        logger.info("其他出库单过滤条件："+otheroutFilterList);
        if(otheroutEntity != null && !otheroutEntity.isEmpty()){
            dataList.addAll(otheroutEntity);
        }

        //领料出库单处理  im_materialreqoutbill
        List<PlanDataEntity> materialreqoutEntity = getDeliveryQty(obj, deliveryradiogroup, "materialreqoutbill", "im_materialreqoutbill", selectFields, materialreqoutFilterList);
        logger.info("领料出库单过滤条件："+materialreqoutFilterList);
        if(materialreqoutEntity != null && !materialreqoutEntity.isEmpty()){
            dataList.addAll(materialreqoutEntity);
        }

        //分步调出单处理  im_transoutbill
        List<PlanDataEntity> transoutEntity = getDeliveryQty(obj, deliveryradiogroup, "transoutbill", "im_transoutbill", selectFields, transoutFilterList);
        logger.info("分步调出单过滤条件："+transoutFilterList);
        if(transoutEntity != null && !transoutEntity.isEmpty()){
            dataList.addAll(transoutEntity);
        }

        //直接调拨单处理  im_transdirbill
        List<PlanDataEntity> transdirEntity = getDeliveryQty(obj, deliveryradiogroup, "transdirbill", "im_transdirbill", selectFields, transdirFilterList);
        logger.info("直接调拨单过滤条件："+transdirFilterList);
        if(transdirEntity != null && !transdirEntity.isEmpty()){
            dataList.addAll(transdirEntity);
        }


        //运算当周发货和本月已发
        CalcDatePOJO calcDate = obj.getCalcDate();
        Date curWeekStart = calcDate.getCurWeekStart();
        Date curWeekEnd = calcDate.getCurWeekEnd();
        Date curMonthStart = calcDate.getCurMonthStart();
        // Both week bounds are inclusive, so a record audited on the week's first or last day
        // counts here and never in weekdelivered.
        BigDecimal weekdelivery = dataList.stream().filter(o -> curWeekStart.compareTo(o.getDatenode()) <= 0 && curWeekEnd.compareTo(o.getDatenode()) >= 0).map(PlanDataEntity::getFcqty).reduce(BigDecimal.ZERO, BigDecimal::add);
        obj.setWeekdelivery(weekdelivery);

        // Covers month start up to, but not including, week start. If the week began in the
        // previous month, this total is always zero. In that case weekdelivery still sees the whole
        // week, because the query starts at the earlier of week start and month start.
        BigDecimal weekdelivered = dataList.stream().filter(o -> curMonthStart.compareTo(o.getDatenode()) <= 0 && curWeekStart.compareTo(o.getDatenode()) > 0).map(PlanDataEntity::getFcqty).reduce(BigDecimal.ZERO, BigDecimal::add);
        obj.setWeekdelivered(weekdelivered);
    }

    /**
     * description: 发货数量
     * @return java.util.List<kd.mmc.mds.common.dpsarrange.pojo.PlanDataEntity>
     */
    private List<PlanDataEntity> getDeliveryQty(DpsArrangeBO obj, String deliveryGroup, String algoKey, String entityName, String selectFields, List<QFilter> filterList) {
        // Returns null rather than an empty list; handlerRequest treats both the same way, adding
        // nothing.
        if (filterList == null) {
            return null;
        }
        // In other modes an empty list adds no bill-type condition, so every bill of this entity
        // that passes the status, date and material conditions counts.
        if(filterList.isEmpty() && "2".equals(deliveryGroup)){//按契据过滤时必须维护过滤项
            return null;
        }

        List<PlanDataEntity> dataEntities = new ArrayList<>(16);

        // These conditions go onto the caller's own list object, which the caller logs afterwards;
        // only bills whose billstatus is C are read.
        filterList.add(new QFilter("billstatus", "=", "C"));
        CalcDatePOJO calcDate = obj.getCalcDate();
        Date curMonthStart = calcDate.getCurMonthStart();
        Date curWeekStart = calcDate.getCurWeekStart();
        Date curWeekEnd = calcDate.getCurWeekEnd();
        Date queryStart = curWeekStart.before(curMonthStart) ? curWeekStart : curMonthStart;
        // The range runs from the earlier of month start and week start through week end, so one
        // query covers both windows that handlerRequest sums.
        filterList.add(new QFilter("auditdate", ">=", queryStart));
        filterList.add(new QFilter("auditdate", "<=", curWeekEnd));

        /**
         * 按 PBOM-MBOM产品族独立物料处理
         */
        Long mitem = obj.getMitem();
        Long pbom = obj.getPbom();
        Set<Long> mbomSet = obj.getMbomSet();
        // Objects.equals also treats two nulls as equal. When the item is its own PBOM, delivery
        // is counted over the MBOM materials of its product family instead of the item itself.
        if(Objects.equals(mitem, pbom)){
            if(mbomSet == null || mbomSet.isEmpty()){
                logger.warn("当该物料编码为PBOM，产品族对应MBOM物料为空，发货数量运算结束。");
                // Returning null skips this bill type; handlerRequest calls this once per bill
                // type, so this warning can be logged five times in one run.
                return null;
            }

            filterList.add(new QFilter("billentry.material.masterid", "in", mbomSet));
            logger.info("预测计划Mbom物料："+mbomSet);
        }else {
            filterList.add(new QFilter("billentry.material.masterid", "=", mitem));
            logger.info("预测计划物料："+mitem);
        }

        // Rows come sorted by id, and each row becomes one PlanDataEntity holding its material,
        // audit date and quantity.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filterList.toArray(new QFilter[filterList.size()]), "id");
        try {
            for (Row row : dataSet) {
                Long materialid = row.getLong("billentry.material.masterid");
                Date datenode = row.getDate("auditdate");
                BigDecimal fcqty = row.getBigDecimal("billentry.qty");

                PlanDataEntity dataEntity = new PlanDataEntity();
                dataEntity.setMaterialid(materialid);
                dataEntity.setDatenode(datenode);
                dataEntity.setFcqty(fcqty);
                dataEntities.add(dataEntity);
            }
        } finally {
            // Closing in finally releases the DataSet even when reading a row throws.
            dataSet.close();
        }
        return dataEntities;
    }

    /**
     * description: 获取过滤条件
     * @return java.util.List<kd.bos.orm.query.QFilter>
     */
    private List<QFilter> getBillQFilter(String deliveryradiogroup, String billtype, List<DynamicObject> list) {
        // Builds one QFilter per entry and joins them with OR (AND in mode 3). Mode 2 keeps bills
        // that match every set field of some entry, e.g. (biztype = X) OR (biztype = Y AND invscheme = Z).
        // transtype is used only for billtypes 3 and 4.
        if(list == null || list.isEmpty()){
            // Null tells handlerRequest to skip this bill type, leaving its list empty.
            return null;
        }
        List<QFilter> filterList = new ArrayList<>(16);

        QFilter deliveryQFilter = null;
        for (DynamicObject dynamicObject : list) {
            // Each entry starts from the always-true 1 = 1 so conditions can be ANDed onto it; an
            // entry with no field set therefore matches every bill, and in mode 2 that makes the
            // whole OR match every bill.
            QFilter filter = new QFilter("1","=",1);

            DynamicObject biztype = dynamicObject.getDynamicObject("biztype");
            DynamicObject invscheme = dynamicObject.getDynamicObject("invscheme");
            String transtype = dynamicObject.getString("transtype");
            if("2".equals(deliveryradiogroup)){
                if(biztype != null ){
                    filter.and(new QFilter("biztype.id", "=", biztype.getPkValue()));
                }
                if(invscheme != null ){
                    filter.and(new QFilter("invscheme.id", "=", invscheme.getPkValue()));
                }
                if(MDSUtils.isNotEmpty(transtype) && ("3".equals(billtype) || "4".equals(billtype))){
                    filter.and(new QFilter("transtype", "=", transtype));
                }
            }
            else if("3".equals(deliveryradiogroup)){
                // Mode 3 starts from the always-false 1 != 1 and ORs in inequalities, so an entry
                // excludes only bills equal on all its set fields. Example: entries biztype X and
                // biztype Y give (biztype != X) AND (biztype != Y). An entry with no field set
                // stays false and, once ANDed, makes the whole filter match nothing.
                filter = new QFilter("1","!=",1);
                if(biztype != null ){
                    filter.or(new QFilter("biztype.id", "!=", biztype.getPkValue()));
                }
                if(invscheme != null ){
                    filter.or(new QFilter("invscheme.id", "!=", invscheme.getPkValue()));
                }
                if(MDSUtils.isNotEmpty(transtype) && ("3".equals(billtype) || "4".equals(billtype))) {
                    filter.or(new QFilter("transtype", "!=", transtype));
                }
            }

            // In any mode other than 2 and 3 every entry stays 1 = 1, so the joined filter matches
            // all bills of this type.
            if(deliveryQFilter == null){
                deliveryQFilter = filter;
                continue;
            }
            // The combined filter is the first entry's object, changed in place: mode 3 ANDs the
            // entries, so a bill must differ from each; the other modes OR them.
            if("3".equals(deliveryradiogroup)){
                deliveryQFilter.and(filter);
            } else {
                deliveryQFilter.or(filter);
            }
        }
        // The input list is non-empty, so deliveryQFilter is set by now and the returned list
        // holds exactly one filter.
        if(deliveryQFilter != null){
            filterList.add(deliveryQFilter);
        }

        return filterList;
    }
}
