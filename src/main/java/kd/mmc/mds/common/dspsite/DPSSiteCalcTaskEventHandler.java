/*
 * Runs site-analysis calculation tasks for a batch of materials under one scheme definition.
 * handle first bulk-loads two maps keyed by material id: pending order lines from mds_siterecord,
 * grouped by bill number, and quota entries from mds_quotadata. It then builds one
 * DPSSiteCalcTaskV2 per material from those maps and runs it. Quota lists combine the material's
 * own quota rows with the rows of its offering, found through bd_material's offeringcode. Each
 * quota read tries MDSUtils.loadCacheDatas for the snapshot scheme first and falls back to a
 * direct QueryServiceHelper query when that returns null.
 */
package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.util.MDSUtils;

/**
 * @Description 站点分析移位事件处理
 */
public class DPSSiteCalcTaskEventHandler{

    private static final Log logger = LogFactory.getLog(DPSSiteCalcTaskEventHandler.class);

    /**
     * Returns DPSSiteTaskResult.ok once every material's task has run, or a -1 result carrying the
     * message of the first task that throws. The def record must provide "id" (the site scheme)
     * and "dataversion.id" (the snapshot scheme used for cached quota reads).
     */
    public DPSSiteTaskResult handle(Long dpsSiteExecId, Long startTime, DynamicObject def, List<Long> materialIds){

        //key是物料id
        Map<Long, MaterialOrder> materialOrderMap;
        Map<Long, DPSSiteCalcTaskQuotaV2> quotaMap;

        // A null list is rejected before any query. An empty list goes on to the queries and then
        // returns ok, because the loop has nothing to run.
        if(materialIds == null){
            return  new DPSSiteTaskResult(-1, "task list is null or empty");
        }

        materialOrderMap = new HashMap<>();
        quotaMap = new HashMap<>();

        // Both maps are fully loaded before any task starts. A query failure propagates out of
        // handle as an exception instead of becoming a -1 result.
        try {
            materialOrderMap = batchQueryMaterialOrder(materialIds, def.getLong("id"));
            quotaMap = batchQueryQuotaNew(def.getLong("dataversion.id"), materialIds);
        }catch (Exception e){
            throw e;
        }

        for(Long id : materialIds) {
            try {
                // A material with no mds_siterecord row under this scheme has no entry here: it has
                // nothing to allocate and is skipped.
                MaterialOrder materialOrder = materialOrderMap.get(id);
                if (materialOrder == null) {
                    continue;
                }
                Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>> orderItems = materialOrder.getOrderItems();
                // This is null when the material has neither its own quota rows nor an offering
                // row in bd_material, and the task receives that null.
                DPSSiteCalcTaskQuotaV2 quota = quotaMap.get(id);
                DPSSiteCalcTaskV2 runTask = new DPSSiteCalcTaskV2(dpsSiteExecId, id, def, startTime, orderItems, quota);
                runTask.doTask();
            }catch (Throwable throwable){
                return new DPSSiteTaskResult(-1, throwable.getMessage());
            }
        }
        return DPSSiteTaskResult.ok;
    }

    /**
     * Loads every mds_siterecord row for the scheme and the given materials and groups them by
     * material, then by bill number. Materials with no rows get no key in the map.
     */
    private Map<Long, MaterialOrder> batchQueryMaterialOrder(List<Long> materialIds, Long defId) {
        Map<Long, MaterialOrder> result = new HashMap<>(materialIds.size());
        QFilter filter = new QFilter("siteschemeid", "=", defId);
        filter.and("materialid", "in", materialIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mds_siterecord",
                "billno,materialid,billid,billunit,saleorg,recorddate,billrowno,billentryid,qty,stockoutqty,sourceqty",
                new QFilter[]{filter},
                null);
        // A null data set gives an empty map, which makes handle skip every material.
        if (null != dataSet) {
            for (Iterator<Row> iter = dataSet.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                setOrderItemValue(result, row);
            }
            dataSet.close();
        }
        return result;
    }

    /**
     * Converts one mds_siterecord row into an order line and files it under its material and bill
     * number.
     */
    private void setOrderItemValue(Map<Long, MaterialOrder> result, Row each) {
        String billno = each.getString("billno");
        Long materialid = each.getLong("materialid");
        Date recorddate = each.getDate("recorddate");
        // A missing record date becomes order time 0 instead of null.
        Long recorddateTime = 0L;
        if(recorddate != null){
            recorddateTime = recorddate.getTime();
        }
        DPSSiteCalcTaskSaleOrderItemV2 orderItem = new DPSSiteCalcTaskSaleOrderItemV2();
        orderItem.setBillno(billno);
        orderItem.setMaterial(materialid);
        orderItem.setBillid(each.getLong("billid"));
        orderItem.setBaseunitid(each.getLong("billunit"));
        orderItem.setSaleorg(each.getLong("saleorg"));
        orderItem.setOrdertime(recorddateTime);
        orderItem.setBillrowno(each.getInteger("billrowno"));
        orderItem.setBillentryid(each.getLong("billentryid"));
        // The three quantity fields are cross-mapped: the line's qty comes from sourceqty,
        // accoutqty from stockoutqty, and only unyetqty reads the row's qty column.
        orderItem.setQty(each.getBigDecimal("sourceqty"));
        orderItem.setAccoutqty(each.getBigDecimal("stockoutqty"));
        //从未发量字段取值
        orderItem.setUnyetqty(each.getBigDecimal("qty"));
        // Creates the material's MaterialOrder on first sight. Lines of the same material and bill
        // then go into one list in row order.
        result.computeIfAbsent(materialid, v -> new MaterialOrder());
        result.get(materialid).put(orderItem);
    }



    /**
     * Builds each material's quota list in three passes. The first pass maps offeringcode to
     * materials from bd_material rows with status C. The second loads "bd_productsummary" quotas
     * per offering, and the third loads "bd_material" quotas per material. Example: material 10
     * has offeringcode 5, offering 5 has quota entries A and B, and material 10 has its own entry
     * C. The result for 10 is then [C, A, B], with the material's own entries first and the
     * offering's entries appended.
     */
    private Map<Long, DPSSiteCalcTaskQuotaV2> batchQueryQuotaNew(Long snapshotschemeid, List<Long> materialIds){
        Map<Long, DPSSiteCalcTaskQuotaV2> resultMaterial = new HashMap<>();
        Map<Long, DPSSiteCalcTaskQuotaV2> resultoffing=new HashMap<>();

        QFilter filter = new QFilter("id", "in", materialIds);
        filter.and(new QFilter("status", "=", "C"));
        List<Long> offingIds=new ArrayList<>();
        Map<Long,Set<Long>> offingToMaterial=new HashMap<>();
        // A null result from the cache lookup triggers a direct query with the same filter.
        DataSet dataSet = MDSUtils.loadCacheDatas(snapshotschemeid,"bd_material","id,offeringcode",new QFilter[]{filter});
        Iterator<Row> iterator = null;
        DataSet offings = null;
        if (dataSet != null){
            iterator = dataSet.iterator();
        }else {
            offings = QueryServiceHelper.queryDataSet("dpssite_offings_", "bd_material", "id,offeringcode",
                    new QFilter[]{filter}, "");
            iterator = offings.iterator();
        }
        try {
            while (iterator.hasNext()){
                Row row=iterator.next();
                Long materialid=row.getLong("id");
                Long offeringcode=row.getLong("offeringcode");
                // Several materials can share one offeringcode, so offingIds may repeat an id.
                // offingToMaterial keeps one set of materials per offering.
                offingIds.add(offeringcode);
                if(offingToMaterial.get(offeringcode)!= null){
                    offingToMaterial.get(offeringcode).add(materialid);
                }else {
                    Set<Long> materialList=new HashSet<>();
                    materialList.add(materialid);
                    offingToMaterial.put(offeringcode,materialList);
                }
            }
        }finally {
            // Closes whichever data set was opened, either the direct query or the cached one.
            if (offings != null){
                offings.close();
            }else if (dataSet != null){
                dataSet.close();
            }
        }

        // When no bd_material row matched, the offering pass is skipped and only the material's
        // own quotas can be found.
        if(offingIds.size()>0){
            filter = new QFilter("status", "=", "C");
            filter.and(new QFilter("enable", "=", "1"));
            filter.and(new QFilter("quotatype", "=", "bd_productsummary"));
            filter.and(new QFilter("material.id", "in", offingIds));
            DataSet quotas = null;
            DataSet quotasCachedDataSet = MDSUtils.loadCacheDatas(snapshotschemeid,"mds_quotadata","quotatype,material.id,effectdate,losedate,entryentity.id,entryentity.seq,entryentity.quotamod,entryentity.allocateorg",new QFilter[]{filter});
            if (quotasCachedDataSet != null){
                iterator = quotasCachedDataSet.iterator();
            }else {
                quotas = QueryServiceHelper.queryDataSet("dpssite_quotadata_", "mds_quotadata",
                        "quotatype,material.id,effectdate,losedate,entryentity.id,entryentity.seq,entryentity.quotamod,entryentity.allocateorg",
                        new QFilter[]{filter}, "");
                iterator = quotas.iterator();
            }
            try{
                while (iterator.hasNext()){
                    Row row = iterator.next();
                    Long offingId = row.getLong("material.id");
                    // Every matched quota row needs non-null effectdate and losedate, since
                    // getTime is called on them directly. Both are kept as epoch milliseconds.
                    Long effectdate = row.getDate("effectdate").getTime();
                    Long losedate = row.getDate("losedate").getTime();
                    BigDecimal quotamod = row.getBigDecimal("entryentity.quotamod");
                    Long allocateorg = row.getLong("entryentity.allocateorg");
                    String entryid=String.valueOf(row.getLong("entryentity.id"));

                    DPSSiteCalcTaskQuotaV2.DPSSiteCalcTaskQuotaItemV2 item =
                            new DPSSiteCalcTaskQuotaV2.DPSSiteCalcTaskQuotaItemV2();
                    item.setQuotatype("bd_productsummary");
                    item.setEffectdate(effectdate);
                    item.setLosedate(losedate);
                    item.setQuotamod(quotamod);
                    item.setAllocateorg(allocateorg);
                    item.setQuotaentryid(entryid);
                    // Offering quotas are collected per offering id here and attached to materials
                    // only in the merge step below.
                    resultoffing.computeIfAbsent(offingId, v-> new DPSSiteCalcTaskQuotaV2());
                    resultoffing.get(offingId).addQuota(item);
                }

            }finally {
                if(quotas != null){
                    quotas.close();
                }else if (quotasCachedDataSet != null){
                    quotasCachedDataSet.close();
                }

            }
        }

        // The third pass reads quotas defined directly on the materials, typed "bd_material".
        filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("quotatype", "=", "bd_material"));
        filter.and(new QFilter("material.id", "in", materialIds));
        DataSet materials = null;
        DataSet quotasCachedDataSet = MDSUtils.loadCacheDatas(snapshotschemeid,"mds_quotadata","quotatype,material.id,effectdate,losedate,entryentity.id,entryentity.seq,entryentity.quotamod,entryentity.allocateorg",new QFilter[]{filter});
        if (quotasCachedDataSet != null){
            iterator = quotasCachedDataSet.iterator();
        }else {
            materials = QueryServiceHelper.queryDataSet("dpssite_material_", "mds_quotadata",
                    "quotatype,material.id,effectdate,losedate,entryentity.id,entryentity.seq,entryentity.quotamod,entryentity.allocateorg",
                    new QFilter[]{filter}, "");
            iterator = materials.iterator();
        }

        try {
            while (iterator.hasNext()){
                Row row =iterator.next();
                Long materialId=row.getLong("material.id");
                Long effectdate = row.getDate("effectdate").getTime();
                Long losedate = row.getDate("losedate").getTime();
                String entryid=String.valueOf(row.getLong("entryentity.id"));
                BigDecimal quotamod = row.getBigDecimal("entryentity.quotamod");
                Long allocateorg = row.getLong("entryentity.allocateorg");

                DPSSiteCalcTaskQuotaV2.DPSSiteCalcTaskQuotaItemV2 item =
                        new DPSSiteCalcTaskQuotaV2.DPSSiteCalcTaskQuotaItemV2();
                item.setQuotatype("bd_material");
                item.setEffectdate(effectdate);
                item.setLosedate(losedate);
                item.setQuotamod(quotamod);
                item.setQuotaentryid(entryid);
                item.setAllocateorg(allocateorg);
                resultMaterial.computeIfAbsent(materialId,v -> new DPSSiteCalcTaskQuotaV2());
                resultMaterial.get(materialId).addQuota(item);
            }

            // For each material, every offering whose set contains it contributes its whole quota
            // list. The offering items are shared by reference, so materials under one offering
            // hold the same item objects.
            if(materialIds.size() > 0){
                for (Long materialId : materialIds) {
                    Iterator offingToMaterialIter = offingToMaterial.entrySet().iterator();
                    while (offingToMaterialIter.hasNext()){
                        Map.Entry<Long,Set<Long>> mapEntry = (Map.Entry) offingToMaterialIter.next();
                        Long offing = mapEntry.getKey();
                        Set<Long> materialSet = mapEntry.getValue();
                        if(materialSet.contains(materialId)){
                            // The entry is created before the offering-quota check. A material
                            // that has an offering with no quotas therefore still gets an empty
                            // DPSSiteCalcTaskQuotaV2 instead of null.
                            resultMaterial.computeIfAbsent(materialId, v-> new DPSSiteCalcTaskQuotaV2());
                            if(resultoffing.get(offing)!=null){
                                resultMaterial.get(materialId).addQuotaAll(resultoffing.get(offing).getQuotas());
                            }
                        }
                    }
                }
            }
        }finally {
            if(quotasCachedDataSet != null){
                quotasCachedDataSet.close();
            }else if (materials != null){
                materials.close();
            }

        }
        return resultMaterial;

    }


    /**
     * Holds one material's order lines keyed by bill number. Lines keep insertion order within a
     * bill, but the HashMap gives no order across bills.
     */
    public static class MaterialOrder {
        private Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>> orderItems = new HashMap<>();

        public void put(DPSSiteCalcTaskSaleOrderItemV2 item){
            orderItems.computeIfAbsent(item.getBillno(), k -> new ArrayList<>());
            orderItems.get(item.getBillno()).add(item);
        }

        public Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>> getOrderItems() {
            return orderItems;
        }
    }
}
