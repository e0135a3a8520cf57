/*
 * Generates setoff record rows from source business documents by following a configured field
 * mapping. The public entry point loads a data-configuration row and the field-transfer mapping it
 * points to. It builds a material filter, then sends the work to a sales-order path or to a common
 * path, chosen by the source entity. Both paths turn the stored JSON filter into a QFilter and
 * build a selector string from the mapping. They read rows from the run cache when the run log id
 * is positive, otherwise from the database, and copy each row into a new destination object.
 * Objects are gathered in a list, request records get manufacturing strategy and demand offset,
 * and the list is inserted whenever it passes 10000 entries and once more at the end.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;

public class BillFieldChange {
   
    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private BillFieldChange(){
        
    }
    /**
     * Entity number of forecast data. As a source it gets an extra enablestatus filter, its own
     * selector list and a set of preset fields on provider records.
     */
    private static final String MDS_DATA="mds_data";
    /**
     * Entity number of sales orders. As a source it takes the dedicated sales-order path instead
     * of the common one.
     */
    private static final String SM_SALORDER="sm_salorder";
    private static final Log logger = LogFactory.getLog(BillFieldChange.class);
    /**
     * @param billFieldId mrp_resource_dataconf_rgt中的ID值
     * @param toolid 工具模板ID
     * @param setid 对应来源记录的工具对应的方案ID
     * @param MrpDateid 运算日志ID，大于0时优先从缓存中读取数据
     * @param sxh 对应的生成当前sxh的值
     * @param matidlst 方案下是需要冲销的物料
     * @param orderidlst 方案下需要冲销的销售订单
     * @param mdsidlist 方案下需要冲销的销售预测单
     * 
     */
    public static void genSetoffSourceRecords(Long billFieldId, Long toolid,Long setid, Long MrpDateid, Integer sxh,
            List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist) {
        // Passing null for the per-bill material filters makes the overload below restrict rows to
        // matidlst through the mapping's material field.
        genSetoffSourceRecords(billFieldId, toolid, setid, MrpDateid, sxh, matidlst, orderidlst, mdsidlist, null);
    }
    /**
     *
     * @param billFieldId mrp_resource_dataconf_rgt中的ID值
     * @param toolid 工具模板ID
     * @param setid 对应来源记录的工具对应的方案ID
     * @param MrpDateid 运算日志ID，大于0时优先从缓存中读取数据
     * @param sxh 对应的生成当前sxh的值
     * @param matidlst 方案下是需要冲销的物料
     * @param orderidlst 方案下需要冲销的销售订单
     * @param mdsidlist 方案下需要冲销的销售预测单
     * @param materialQFilter 按来源单据区分的物料过滤条件，为空时按matidlst过滤
     * 
     */
    public static void genSetoffSourceRecords(Long billFieldId, Long toolid,Long setid, Long MrpDateid, Integer sxh,
            List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<String,QFilter> materialQFilter) {
        // The configuration row is read through the cache. If the row is missing, the call ends
        // without creating any records.
        DynamicObject sourfield = BusinessDataServiceHelper.loadSingleFromCache(billFieldId,
                "mrp_resource_dataconf_rgt", getDataSourceSelectors());
        if (sourfield == null) {
            // 如果是空那么当前步骤不进行处理
            return;
        }
        // billfieldtransfer_id is the id of the referenced mapping, which is then loaded with the
        // same selectors used when querying its entries.
        long billFieldTransferId = sourfield.getLong("billfieldtransfer_id");
        // 防止无效的数据
        DynamicObject billFieldTrans = BusinessDataServiceHelper.loadSingleFromCache(billFieldTransferId,
                "mrp_billfieldtransfer", getTransferSelectors());
        if (billFieldTrans == null) {
            // 字段映射配置不存在时直接返回
            return;
        }
        // 单据字段转换中的单据过滤条件
        String filter = sourfield.getString("filter_tag");
        // srcbill_id and destbill_id are entity numbers. The source decides the branch below, and
        // the destination decides which entity the created records belong to.
        String srcbill = billFieldTrans.getString("srcbill_id");
        String destbill = billFieldTrans.getString("destbill_id");

        // Each branch puts exactly one combined QFilter into this list. The sales-order path later
        // places its own base filter in front of it.
        List<QFilter> lQFilters = new ArrayList<>();
        if (SM_SALORDER.equals(srcbill)) {
            // 将该数据转换为相应的销售订单记录单据
            QFilter qFilter1 = new QFilter("1", "=", 1);
            // When a per-bill filter map is given, only its entry for this source bill is used. If
            // the map has no entry for the bill, the call returns and produces nothing; for
            // example, a map holding only mds_data skips a sales-order source entirely.
            if (materialQFilter != null) {
                QFilter qFilter2 = materialQFilter.get(srcbill);
                if (qFilter2 != null) {
                    qFilter1.and(qFilter2);
                } else {
                    return;
                }
            } else {
                // Without a map, getMaterialFilter restricts the source field mapped to materiel
                // to the ids in matidlst. It throws if the mapping has no materiel target.
                qFilter1.and(getMaterialFilter(billFieldTransferId, matidlst));
            }
            lQFilters.add(qFilter1);
            logger.info("本次冲销时从实体字段映射中获取的过滤条件字符串:" + filter);
            // destbill is passed through so the sales-order path creates objects of that entity.
            genSaleOrderRecords(billFieldTrans, MrpDateid, toolid, setid, sxh, destbill, filter, lQFilters);
        } else {
            QFilter qFilter1 = new QFilter("1", "=", 1);
            if (MDS_DATA.equals(srcbill)) {
                // 预测数据的有效性过滤
                qFilter1.and(new QFilter("enablestatus", "=", "A"));
            }
            if (materialQFilter != null) {
                QFilter qFilter2 = materialQFilter.get(srcbill);
                if (qFilter2 != null) {
                    qFilter1.and(qFilter2);
                } else {
                    return;
                }
            } else {
                qFilter1.and(getMaterialFilter(billFieldTransferId, matidlst));
            }
            lQFilters.add(qFilter1);
            // The common path reads the source and destination entity numbers again from
            // billFieldTrans itself.
            genCommonRecords(billFieldTrans, MrpDateid, toolid, setid, sxh, filter, lQFilters);
        }

    }
    
    /**
     * Turns the stored filter string into a QFilter and runs it, with the extra filters, against a
     * source entity other than sales orders. A blank string leaves an empty FilterCondition, and
     * the raw string is also stored on the condition through setFilter. Selectors come from
     * getMdsDataSelectors for forecast data and from getOtherBillSearchField for every other
     * entity.
     */
    private static DataSet getDataByFilter(DynamicObjectCollection billfield,String entityNumber,
            Long Mrpdateid,String filter,List<QFilter> addqfs){
        FilterCondition filterCondition = new FilterCondition();
        if (!StringUtils.isBlank(filter)) {
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }
        filterCondition.setFilter(filter);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
        TimeService timeService = new TimeService();
        fb.setTimeService(timeService);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        QFilter filters = fb.getQFilter();
        String selfield=null;
        if(MDS_DATA.equals(entityNumber)){
            selfield = getMdsDataSelectors(billfield,mainType);
        }else{
            selfield = getOtherBillSearchField(billfield,mainType);
            
        }
        DataSet coll = null;
        // With no extra filters, only the built filter is applied. genCommonRecords always passes
        // a list, so it reaches the second branch.
        if (addqfs == null) {
            // When a run log id above zero is given, the run cache is tried first. A null result
            // falls back to a direct query.
            if (Mrpdateid > 0) {
                coll = SetOffCommonUtil.loadCacheDatas(Mrpdateid, entityNumber, selfield,new QFilter[] { filters });
            }
            if(coll==null){
                coll = QueryServiceHelper.queryDataSet("getDataByFilterMDS", entityNumber, selfield,new QFilter[] { filters }, null);
            }
        } else {
            // The built filter is appended to the caller's own list, so that list grows by one
            // entry on each call.
            addqfs.add(filters);
            QFilter[] qfs = new QFilter[addqfs.size()];
            addqfs.toArray(qfs);
            if (Mrpdateid.compareTo(0L) > 0) {
                coll = SetOffCommonUtil.loadCacheDatas(Mrpdateid, entityNumber, selfield,qfs);
            }
            if(coll==null){
                coll = QueryServiceHelper.queryDataSet("getDataByFilterMDS", entityNumber, selfield,qfs, null);
            }
        }
        return coll;
    }
    
    /**
     * Does the same filter building as getDataByFilter, but fixed to sales orders and with
     * getSearchField as the selector source. addqfs must not be null; genSaleOrderRecords passes
     * its list with the material and quantity base filter first.
     */
    private static DataSet getDataByFilterSalorder(DynamicObjectCollection billfieldentry,Long Mrpdateid,String filter,List<QFilter> addqfs){
        String entityNumber = SM_SALORDER;
        FilterCondition filterCondition = new FilterCondition();
        if (!StringUtils.isBlank(filter)) {
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }
        filterCondition.setFilter(filter);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
        TimeService timeService = new TimeService();
        fb.setTimeService(timeService);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        QFilter filters = fb.getQFilter();
        // The filter parsed from the mapping goes last, after the base filter and the caller's
        // material filter.
        addqfs.add(filters);
        QFilter[] qfs = new QFilter[addqfs.size()];
        addqfs.toArray(qfs);
        logger.info("本次冲销产生的最终过滤条件的FILTER:" + filters);
        String selfield = getSearchField(billfieldentry,mainType);
        DataSet coll = null;
        // The cache is tried first for a positive run log id, and a null result falls back to a
        // query named after this method.
        if (Mrpdateid.compareTo(0L) > 0) {
            coll = SetOffCommonUtil.loadCacheDatas(Mrpdateid, entityNumber, selfield,qfs);
        }
        if(coll==null){
            coll = QueryServiceHelper.queryDataSet("getDataByFilterSalorder", entityNumber, selfield,qfs, null);
        }
        return coll;
    }
    
    /**
     * 根据字段映射中的物料字段构造物料过滤条件
     * */
    private static QFilter getMaterialFilter(final Long billFieldTransferId,List<Long> matidlst){
        QFilter res=null;
        QFilter billfieldFilter = new QFilter("id", "=", billFieldTransferId);
        DynamicObjectCollection billfieldentry = QueryServiceHelper.query("mrp_billfieldtransfer",
                getTransferSelectors(), new QFilter[] { billfieldFilter });
        boolean hasmatkey = false;
        for (DynamicObject fieldEntry : billfieldentry) {
            String contype = fieldEntry.getString("entryentity.converttype");

            if ("materiel".equals(fieldEntry.getString("entryentity.destfieldflag"))) {
                hasmatkey = true;
                if ("0".equals(contype)) {
                    res = new QFilter(fieldEntry.getString("entryentity.sourcefieldflag"), "in", matidlst);
                } else {
                    res = new QFilter(fieldEntry.getString("entryentity.calculateexc"), "in", matidlst);
                }
            }
        }
        // Throws when no entry targets materiel, so a mapping without a material target cannot
        // produce records by this route.
        if (!hasmatkey) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置物料字段的映射信息。",
                "BillFieldChange_0", "mmc-mds-common"));
        }
        return res;
    }
    
    /**
     * 生成记录单据
     * @param billFieldTrans 转换配置列信息
     * @param filter  获取数据转换过滤条件
     * */
    private static void genCommonRecords(DynamicObject billFieldTrans,Long MrpDateid,Long toolid,Long setid,Integer sxh,String filter,List<QFilter> qfs){
        String sourcebill = billFieldTrans.getString("srcbill_id");
        String destbill = billFieldTrans.getString("destbill_id");
        // flag records whether any entry targets recorddate. Without such an entry the method
        // throws before any data is read.
        boolean flag = false;
        // materialField follows the same rule as getMaterialFilter, with the last materiel entry
        // winning. Later it names the row field read for materiel when the source bill has no
        // dedicated rule.
        String materialField = null;
        DynamicObjectCollection billfieldentry = billFieldTrans.getDynamicObjectCollection("entryentity");
        for (DynamicObject item : billfieldentry) {
            if ("recorddate".equals(item.getString("destfieldflag"))) {
                flag = true;
            }
            if ("materiel".equals(item.getString("destfieldflag"))) {
                String contype = item.getString("converttype");
                if ("0".equals(contype)) {
                    materialField = item.getString("sourcefieldflag");
                } else {
                    materialField = item.getString("calculateexc");
                }
            }
        }
        if (!flag) {
            throw new KDBizException(ResManager.loadKDString(
                "实体字段映射需要配置目标实体为供方记录表和需方记录表的记录日期字段的映射信息。", "BillFieldChange_1",
                "mmc-mds-common"));
        }
        // Holds pending records. It is flushed once it holds more than 10000 entries and once
        // after the loop.
        List<DynamicObject> dynSet=new ArrayList<>();
        // Only the first error swallowed by any of the three catch blocks in this call is logged.
        // Later errors are ignored without logging.
        boolean degbugerr = true;
        try {
            DataSet ds = getDataByFilter(billfieldentry, sourcebill, MrpDateid, filter, qfs);
            // Holds materials that already have a zero-quantity provider record. It lives for the
            // whole call, so the one-per-material rule also holds across flushed batches.
            Set<Long> mathaszero = new HashSet<>(10005);
            try{
                while (ds.hasNext()) {
                    Row srcData = ds.next();
                        DynamicObject recordData = getNewDynamicObject(destbill);
                        // Each record gets a freshly generated id from the ORM before any other
                        // field is set.
                        recordData.set("id", genLongId(destbill));
                        // For forecast rows going into provider records, the fixed forecast fields
                        // are preset first. The mapping loop below runs afterwards and can
                        // overwrite them.
                        if (MDS_DATA.equals(sourcebill) && "mds_providerrecord".equals(destbill)) {
                            addMdsDataDefValue(recordData,srcData);
                        }
                        // Converttype "0" reads the row field named by sourcefieldflag, and "4"
                        // reads the row field named by calculateexc. Type "3" stores calculateexc
                        // itself as a constant. Any other type either evaluates calculateexc as a
                        // formula against the row or reads the field whose name getExecfiledName
                        // derives from the expression and the destination.
                        for (DynamicObject item : billfieldentry) {
                            String contype = item.getString("converttype");
                            try {
                                if ("0".equals(contype)) {// 直接映射
                                    recordData.set(item.getString("destfieldflag"),
                                        srcData.get(item.getString("sourcefieldflag")));
                                } else if ("4".equals(contype)) {// 转移，真正的读取值
                                    recordData.set(item.getString("destfieldflag"),
                                        srcData.get(item.getString("calculateexc")));
                                } else if ("3".equals(contype)) {// 常量
                                    recordData.set(item.getString("destfieldflag"), item.get("calculateexc"));
                                } else {
                                    String exestr = item.getString("calculateexc");
                                    if (FormulaExec.IsexecMode(exestr)) {
                                        Object execval = FormulaExec.exec(exestr, srcData);
                                        // A null formula result leaves the destination field
                                        // untouched.
                                        if (execval != null) {
                                            recordData.set(item.getString("destfieldflag"), execval);
                                        }
                                    } else {
                                        String dstag = item.getString("destfieldflag");
                                        String execfiledName = SetOffCommonUtil.getExecfiledName(exestr, dstag);
                                        recordData.set(dstag, srcData.get(execfiledName));
                                    }
                                }
                            } catch (Exception e) {
                                if (degbugerr) {
                                    logger.error("genCommonRecords() catch异常1", e);
                                    degbugerr = false;
                                }
                                
                            }
                        }
                        // When defineconfig is "1", recorddate goes through getConfigDate. This
                        // happens after mapping, so it works on the mapped date.
                        String configtype = recordData.getString("defineconfig");
                        if ("1".equals(configtype)) {
                            recordData.set("recorddate",
                                SetOffCommonUtil.getConfigDate(recordData.getDate("recorddate")));
                        }
                        // A record without a date aborts the whole call. Batches flushed earlier
                        // have already gone to insertData, but the pending list has not.
                        if (recordData.getDate("recorddate") == null) {
                            throw new KDBizException(ResManager.loadKDString(
                                "请给对应实体字段映射信息中的记录日期字段设置正确的日期字段的映射值",
                                "BillFieldChange_2", "mmc-mds-common"));
                        }
                        try {
                            // Request records carry the run sequence number and start with
                            // setoffqty equal to their quantity.
                            if ("mds_requestrecord".equals(destbill)) {
                                recordData.set("sxh", sxh);
                                recordData.set("setoffqty", recordData.getBigDecimal("qty"));
                            }
                        } catch (Exception e) {
                            if (degbugerr) {
                                logger.error("genCommonRecords() catch异常2", e);
                                degbugerr = false;
                            }
                        }
                        // These fields are set after mapping, so they override any mapped value
                        // for the same field. billstatus is stored as the char 'A'.
                        recordData.set("toolid", toolid);
                        recordData.set("setid", setid);
                        recordData.set("transferid", billFieldTrans.getLong("id"));
                        recordData.set("creator", Long.valueOf(RequestContext.get().getUserId()));
                        recordData.set("createtime", new Date());
                        recordData.set("billstatus", 'A');// 单据状态
                        recordData.set("billtag", sourcebill);
                        recordData.set("billid", srcData.getLong("id"));

                        // A missing or non-positive org falls back to the org of the current
                        // request.
                        if (recordData.getLong("org") <= 0) {
                            recordData.set("org", RequestContext.get().getOrgId());
                        }
                        // Sales out bills and delivery notices take materiel and billentryid from
                        // entry columns that getOtherBillSearchField always selects for them,
                        // replacing any mapped material. fnreport rows use the row id as the entry
                        // id.
                        if ("im_saloutbill".equals(sourcebill)) {
                            // 销售出库取分录物料的主档ID
                            recordData.set("materiel", srcData.getLong("billentry.material.masterid"));
                            recordData.set("billentryid", srcData.get("billentry.id"));

                        } else if ("sm_delivernotice".equals(sourcebill)) {
                            // 如果是送货通知单
                            recordData.set("materiel", srcData.getLong("billentry.materialmasterid"));
                            recordData.set("billentryid", srcData.get("billentry.id"));

                        } else if ("mds_fnreport".equals(sourcebill)) {
                            recordData.set("billentryid", srcData.get("id"));

                        } else {
                            // Other sources take materiel from the mapped material field. A read
                            // error is logged at most once and leaves the mapped value in place.
                            try {
                                if (materialField != null) {
                                    recordData.set("materiel", srcData.getLong(materialField));
                                }
                            } catch (Exception e) {
                                if (degbugerr) {
                                    logger.error("genCommonRecords() catch异常3", e);
                                    degbugerr = false;
                                }
                            }
                        }
                        // The record is kept only with a material id above zero and a quantity of
                        // zero or more. For example, three zero-quantity provider rows for
                        // material 5 yield one record, a zero-quantity request row yields none,
                        // and any negative quantity is dropped.
                        if(recordData.getLong("materiel") >0 && recordData.getBigDecimal("qty").compareTo(new BigDecimal(0))>=0){
                            // 数量为0时，仅供方记录按物料保留一条
                            if (recordData.getBigDecimal("qty").compareTo(new BigDecimal(0)) == 0) {
                                if ("mds_providerrecord".equals(destbill)) {
                                    if (!mathaszero.contains(recordData.getLong("materiel"))) {
                                        mathaszero.add(recordData.getLong("materiel"));
                                    } else {
                                        continue;
                                    }
                                } else {
                                    continue;
                                }
                            }
                            
                            dynSet.add(recordData);
                            // The size check runs after each add, so a flush happens at 10001
                            // records. SetOtherProp runs before the insert so that request records
                            // in the batch are enriched, and then a fresh list replaces the
                            // flushed one.
                            if(dynSet.size()>10000){
                                SetOtherProp(dynSet);
                                DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
                                insertData(dynObj);
                                dynSet=new ArrayList<>(10005);
                            }
                       }
                }
            }finally{
                // The DataSet is closed even when mapping or inserting fails.
                if (ds!=null) {
                    ds.close();
                }
            }
        } catch (Exception e) {
          // Any failure, including the KDBizException thrown above, is rethrown as a new
          // KDBizException that carries only the message and not the original exception.
          throw new KDBizException(e.getMessage());
        }
        
        // The final flush also runs when the list is empty, in which case an empty array is passed
        // on.
        SetOtherProp(dynSet);
        DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
        insertData(dynObj);
    }
    
    /**
     * Fills manustrategy and demandoffset on mds_requestrecord entries only. It matches by trackid
     * first, then by material plus stock org for records whose trackid found nothing. Each batch
     * passes through here before it is inserted.
     */
    private static void SetOtherProp(List<DynamicObject> dynSet){
        Set<Long> trackids=new HashSet<>();
        for(DynamicObject item:dynSet){
            String billname = item.getDynamicObjectType().getName();
            if ("mds_requestrecord".equalsIgnoreCase(billname)) {
                Long trackid = item.getLong("trackid");
                // Only positive trackids are collected. Records without one go straight to the
                // material plus stock org route.
                if(trackid!=null && trackid>0){
                    trackids.add(trackid);
                }
            }
        }
        // One lookup covers every collected trackid in the batch.
        Map<Long, MatinvInfo> trackidAndManu = SetOffCommonUtil.getManustrategybyTrackid(trackids);
        Set<Long> matidlst=new HashSet<>(100);
        List<MatinvInfo> invs = new ArrayList<>(100);
        for(DynamicObject item:dynSet){
            String billname = item.getDynamicObjectType().getName();
            if ("mds_requestrecord".equalsIgnoreCase(billname)) {
                Long trackid = item.getLong("trackid");
                MatinvInfo matinvInfo = trackidAndManu.get(trackid);
                if(matinvInfo!=null){
                    item.set("manustrategy", matinvInfo.getManustrategyid());
                    item.set("demandoffset", matinvInfo.getDemandoffset());
                }else{
                    Long matid = item.getLong("materiel");
                    Long stockorgid = item.getLong("stockorg");
                    // A record joins the fallback lookup only when both its material and stock org
                    // are above zero.
                    if(matid>0 && stockorgid>0){
                        MatinvInfo invitem=new MatinvInfo();
                        invitem.setMatid(matid);
                        invitem.setStockorgid(stockorgid);
                        invs.add(invitem);
                        matidlst.add(matid);
                    }
                }
            }
        }
        // The policy lookup runs once for all collected materials, and its returned list replaces
        // invs.
        invs = SetOffCommonUtil.getPolicyAndMatidLst(matidlst,invs);
        
        // This pass visits every request record, including those already filled by trackid. It
        // applies each list entry whose material and stock org equal the record's, so the last
        // matching entry wins. The check is a nested loop over records and list entries.
        for(DynamicObject item:dynSet){
            String billname = item.getDynamicObjectType().getName();
            if ("mds_requestrecord".equalsIgnoreCase(billname)) {
                Long matid = item.getLong("materiel");
                Long stockorgid = item.getLong("stockorg");
                for(MatinvInfo invitem:invs){
                    if(invitem.getMatid().equals(matid) && invitem.getStockorgid().equals(stockorgid) ){
                        item.set("manustrategy", invitem.getManustrategyid());
                        item.set("demandoffset", invitem.getDemandoffset());
                    }
                }
            }
        }
        
    }
    
    
    
    /**
     * Presets provider-record fields from a forecast row, using columns that getMdsDataSelectors
     * always selects. qty comes from fcqty and setoffqty from writeoffnum. bstatus and billtag are
     * fixed, and billtypename is localized text. The mapping loop can overwrite any of these, and
     * billtag and billid are set again after mapping.
     */
    private static void addMdsDataDefValue(DynamicObject recordData,Row srcData){
        recordData.set("qty", srcData.get("detailentity.fcqty"));
        recordData.set("bno", srcData.getString("billno"));
        recordData.set("billid",srcData.getLong("id"));
        recordData.set("billentryid", srcData.getLong("detailentity.id"));
        recordData.set("materiel", srcData.getLong("detailentity.materialid"));
        recordData.set("billno", srcData.getString("billno"));
        recordData.set("org", srcData.getLong("org"));
        recordData.set("bstatus", "A");
        recordData.set("billunit", srcData.getLong("detailentity.baseunit"));
        recordData.set("billtag", MDS_DATA);
        recordData.set("fcvrnnum", srcData.getLong("fcvrnnum"));
        recordData.set("billrowno", srcData.getLong("detailentity.seq"));
        recordData.set("setoffqty", srcData.get("detailentity.writeoffnum"));
        recordData.set("billtypename", ResManager.loadKDString("预测、需求计划处理",
            "BillFieldChange_3", "mmc-mds-common"));
    }
    
    /**
     * 根据销售订单生成记录单据
     * @param billFieldTrans 转换配置列信息
     * @param filter  获取数据转换过滤条件
     * */
    private static void genSaleOrderRecords(DynamicObject billFieldTrans,Long MrpDateid,Long toolid,Long setid,Integer sxh,
            String destbill,String filter,List<QFilter> qfsadd) {
        DynamicObjectCollection billfieldentry = billFieldTrans.getDynamicObjectCollection("entryentity");

        // Like the common path, this path requires a recorddate mapping and checks for it before
        // any data is read.
        boolean flag = false;
        for (DynamicObject fieldEntry : billfieldentry) {
            if ("recorddate".equals(fieldEntry.getString("destfieldflag"))) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            throw new KDBizException(ResManager.loadKDString(
                "实体字段映射需要配置目标实体为供方记录表和需方记录表的记录日期字段的映射信息。", "BillFieldChange_1",
                "mmc-mds-common"));
        }
        // The base filter keeps only entries with a positive material master id and a positive
        // ordered quantity. The caller's filters are appended after it.
        QFilter qFilter1 = new QFilter("billentry.materialmasterid", ">", 0);
        qFilter1.and(new QFilter("billentry.qty", ">", 0));
        List<QFilter> lQFilters = new ArrayList<>();
        lQFilters.add(qFilter1);
        
        if(qfsadd!=null){
            for(QFilter qitem:qfsadd){
                lQFilters.add(qitem);
            }
        }
        
        // Holds pending records, flushed the same way as in genCommonRecords.
        List<DynamicObject> dynSet=new ArrayList<>(1000);
        boolean degbugerr = true;
        try {
            DataSet ds = getDataByFilterSalorder(billfieldentry, MrpDateid, filter, lQFilters);
            try{
                while (ds.hasNext()) {
                    Row saleorder = ds.next();
                    // The request context is read per row for the creator, while org is taken from
                    // RequestContext.get() again.
                    RequestContext request = RequestContext.get();
                    DynamicObject saleout=null;
                    // A null shipped quantity counts as zero, both for the lookup below and for
                    // the open quantity.
                    BigDecimal xinvqty = saleorder.getBigDecimal("billentry.invqty");
                    if(xinvqty==null){
                        xinvqty=BigDecimal.ZERO;
                    }
                    // 已有出库数量时查找对应的销售出库单
                    if(xinvqty.compareTo(new BigDecimal(0))>0){
                        // The sales out bill lookup runs once for each row that has a shipped
                        // quantity, keyed by the order id.
                        saleout = SetOffCommonUtil.getSaleOutobject(saleorder.getLong("id"));
                    }
                    DynamicObject recordData = getNewDynamicObject(destbill);
                    String billno = saleorder.getString("billno");
                    recordData.set("id", genLongId(destbill));
                    recordData.set("billno", billno);
                    recordData.set("bno", billno);
                    recordData.set("toolid", toolid);
                    recordData.set("setid", setid);
                    recordData.set("billid", saleorder.getLong("id"));
                    recordData.set("billstatus", 'A');
                    recordData.set("billrowno", saleorder.get("billentry.seq"));
                    recordData.set("billentryid", saleorder.get("billentry.id"));
                    recordData.set("sxh", sxh);
                    recordData.set("billtype", saleorder.getLong("billtype"));
                    recordData.set("org", RequestContext.get().getOrgId());
                    recordData.set("bstatus", saleorder.get("closestatus"));
                    recordData.set("transferid", billFieldTrans.getLong("id"));
                    recordData.set("creator", Long.valueOf(request.getUserId()));
                    recordData.set("createtime", new Date());
                    // The open quantity is ordered minus shipped; for example, 100 ordered with 30
                    // shipped gives 70. A row with more shipped than ordered gets a negative qty
                    // and is still kept.
                    recordData.set("qty", saleorder.getBigDecimal("billentry.qty").subtract(xinvqty));
                    recordData.set("materiel", saleorder.getLong("billentry.materialmasterid"));
                    recordData.set("billunit", saleorder.getLong("billentry.unit"));
                    // accoutqty takes the raw shipped quantity, which may be null, while setoffqty
                    // takes the full ordered quantity.
                    recordData.set("accoutqty", saleorder.get("billentry.invqty"));
                    recordData.set("setoffqty", saleorder.getBigDecimal("billentry.qty"));
                    recordData.set("billtag", SM_SALORDER);
                    try{
                        // These are extension fields. If reading them fails, the error is logged
                        // at most once and the record continues without them.
                        recordData.set("epd", saleorder.get("billentry.hihn_hihn_epd"));
                        recordData.set("rpd", saleorder.get("billentry.hihn_rpd"));
                    }catch(Exception e){
                        if(degbugerr){
                            logger.error("genSaleOrderRecords() catch异常1", e);
                            degbugerr=false;
                        }
                    }
                    // When a sales out bill was found, its id and biztime are copied onto the
                    // record.
                    if(saleout!=null){
                        recordData.set("saleorderoutid", saleout.getLong("id"));
                        recordData.set("deleverydate", saleout.getDate("biztime"));
                    }
                    // Uses the same converttype rules as the common path. The loop runs after the
                    // preset fields, so the mapping can overwrite any of them, including qty and
                    // materiel.
                    for (DynamicObject item : billfieldentry) {
                        String contype = item.getString("converttype");
                        try {
                            if ("0".equals(contype)) {// 直接映射
                                recordData.set(item.getString("destfieldflag"),
                                    saleorder.get(item.getString("sourcefieldflag")));
                            } else if ("4".equals(contype)) {// 转移，真正的读取值
                                recordData.set(item.getString("destfieldflag"),
                                    saleorder.get(item.getString("calculateexc")));
                            } else if ("3".equals(contype)) {// 常量
                                recordData.set(item.getString("destfieldflag"), item.get("calculateexc"));
                            } else {
                                String exestr = item.getString("calculateexc");
                                if (FormulaExec.IsexecMode(exestr)) {
                                    Object execval = FormulaExec.exec(exestr, saleorder);
                                    if (execval != null) {
                                        recordData.set(item.getString("destfieldflag"), execval);
                                    }
                                } else {
                                    String dstag = item.getString("destfieldflag");
                                    String execfiledName = SetOffCommonUtil.getExecfiledName(exestr, dstag);
                                    recordData.set(dstag, saleorder.get(execfiledName));
                                }
                            }
                        } catch (Exception e) {
                            if(degbugerr){
                                logger.error("genSaleOrderRecords() catch异常2", e);
                                degbugerr=false;
                            }
                            
                        }
                    }
                    // When defineconfig is "1", the mapped recorddate is adjusted through
                    // getConfigDate.
                    String configtype=recordData.getString("defineconfig");
                    if("1".equals(configtype)){
                        recordData.set("recorddate", SetOffCommonUtil.getConfigDate(recordData.getDate("recorddate")));
                    }
                    // The error message names the order number, and the whole call aborts as in
                    // the common path.
                    if (recordData.getDate("recorddate") == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString(
                            "'%s':请给对应实体字段映射信息中的记录日期字段设置正确的日期字段的映射值。",
                            "BillFieldChange_5", "mmc-mds-common"), billno));
                    }
                    // Every row that passes the query becomes a record here, with no later check
                    // on material, quantity or zero-quantity duplicates.
                    dynSet.add(recordData);
                    // Flushes at 10001 records, enriching the batch before inserting it.
                    if(dynSet.size()>10000){
                        SetOtherProp(dynSet);
                        DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
                        insertData(dynObj);
                        dynSet=new ArrayList<>(10005);
                    }
                }
            }finally{
                if (ds!=null) {
                    ds.close();
                }
            }
        } catch (Exception e) {
            // Failures are rethrown as a new KDBizException that carries only the message.
            throw new KDBizException(e.getMessage());
        }
        // The final flush also runs when no rows were read.
        SetOtherProp(dynSet);
        DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
        insertData(dynObj);
    }
    
    /**
     * Builds the sales-order selector string. It joins the fixed columns that genSaleOrderRecords
     * reads with the fields the mapping needs. Converttype "3" constants add nothing, and every
     * other non-direct type goes through the expression rules below.
     */
    private static String getSearchField(DynamicObjectCollection billfieldentry,MainEntityType mainType){
        Set<String> reSet = new HashSet<>(30);
        reSet.add("id");
        reSet.add("closestatus");
        reSet.add("org");
        reSet.add("billno");
        reSet.add("biztime");
        reSet.add("billtype");
        reSet.add("billentry.qty");
        reSet.add("billentry.id"); 
        reSet.add("billentry.unit");
        reSet.add("billentry.materialmasterid");
        reSet.add("billentry.seq");
        reSet.add("billentry.deliverydate");
        reSet.add("billentry.invqty");
        reSet.add("billentry.invbaseqty");
        
        for (DynamicObject item : billfieldentry) {
            String contype = item.getString("converttype");
            if ("0".equals(contype)) {// 直接映射
                String skey = item.getString("sourcefieldflag");
                reSet.add(skey);
            }else if("4".equals(contype)){
                String skey = item.getString("calculateexc");
                reSet.add(skey);
            } else if (!"3".equals(contype)) {
                // The field set is rebuilt for each expression entry.
                Set<String> allfiled = getBillAllField(mainType);
                String exestr=item.getString("calculateexc");
                // An expression without + - * or / is taken as a field reference. If it is longer
                // than 20 characters, every known field whose name occurs inside it is selected;
                // otherwise it is selected only when it is exactly a known field, and unknown
                // short names add nothing. An expression with an operator is selected as is, under
                // the alias built by getDestFlagString.
                if((exestr.indexOf('+')<0 && exestr.indexOf('-')<0 && exestr.indexOf('*')<0 && exestr.indexOf('/')<0)){
                    if(exestr.length()>20){
                        for(String itemfield:allfiled){
                            if(exestr.indexOf(itemfield)>=0){
                                reSet.add(itemfield);
                            }
                        }
                    }else{
                        if(allfiled.contains(exestr)){
                            reSet.add(exestr); 
                        }
                    }
                }else{
                    reSet.add(getDestFlagString(exestr,item.getString("destfieldflag")));
                }
            }
        }

        // The selectors are joined with commas. They come from a HashSet, so duplicates are
        // removed but column order is not fixed.
        return String.join(",", reSet);
    }
    
    /**
     * Builds a select item for an arithmetic expression. For example,
     * "billentry.qty-billentry.invqty" with destination "qty" gives
     * "billentry.qty-billentry.invqty as tmpexeqty".
     */
    private static String getDestFlagString(String exestr,String deststr){
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(exestr);
        sBuilder.append(" as tmpexe");
        sBuilder.append(deststr);
        return sBuilder.toString();
    }
    
    /**
     * Builds selectors for sources handled by getDataByFilter other than forecast data. The entity
     * number picks the per-bill entry columns that genCommonRecords reads for sales out bills and
     * delivery notices, plus materialid for fnreport.
     */
    private static String getOtherBillSearchField(DynamicObjectCollection billfieldentry,MainEntityType mainType){
        Set<String> reSet = new HashSet<>();
        String srcbill=mainType.getName();
        
        reSet.add("id");
        if ("im_saloutbill".equals(srcbill)) {
            reSet.add("billentry.material.masterid");
            reSet.add("billentry.id");
        } else if ("sm_delivernotice".equals(srcbill)) {
            reSet.add("billentry.materialmasterid");
            reSet.add("billentry.id");
        } else if ("mds_fnreport".equals(srcbill)) {
            reSet.add("materialid");
        }
        for (DynamicObject item : billfieldentry) {
            String contype = item.getString("converttype");
            if ("0".equals(contype)) {// 直接映射
                reSet.add(item.getString("sourcefieldflag"));
            }else if("4".equals(contype)){
                reSet.add(item.getString("calculateexc"));
            }else if (!"3".equals(contype)) {
                Set<String> allfiled = getBillAllField(mainType);
                String exestr=item.getString("calculateexc");
                if((exestr.indexOf('+')<0 && exestr.indexOf('-')<0 && exestr.indexOf('*')<0 && exestr.indexOf('/')<0)){
                    if(exestr.length()>20){
                        for(String itemfield:allfiled){
                            if(exestr.indexOf(itemfield)>=0){
                                reSet.add(itemfield);
                            }
                        }
                    }else{
                        if(allfiled.contains(exestr)){
                            reSet.add(exestr); 
                        }
                    }
                }else{
                    reSet.add(getDestFlagString(exestr,item.getString("destfieldflag")));
                }
            }
        }
        return String.join(",", reSet);
    }
    
    
    /**
     * Collects selectable field names for the expression rules. The counter increases before the
     * alias check, so only the first 500 map entries are examined, skipped ones included, and
     * fields without an alias are left out. Header fields keep their key. An entry field named qty
     * in entry billentry adds billentry.qty, billentry.id and billentry.seq.
     */
    private static Set<String> getBillAllField(MainEntityType mainType){
        Set<String> reSet = new HashSet<>();
        Map<String, IDataEntityProperty> fields = mainType.getAllFields();
        Iterator<Map.Entry<String, IDataEntityProperty>> fits = fields.entrySet().iterator();
        int i = 0;
        while (fits.hasNext()) {
            Map.Entry<String, IDataEntityProperty> entry = fits.next();
            IDataEntityProperty entity = entry.getValue();
            String key = entry.getKey();
            String alias = entity.getAlias();
            if (++i > 500) {
                break;
            }
            if (alias == null || "".equals(alias)) {
                continue;
            }
           
            if (!(entity.getParent() instanceof EntryType)) {
                reSet.add(key);
            } else if (entity.getParent() instanceof EntryType) {
                String pname = ((EntryType) entity.getParent()).getName();
                // Fields whose parent entry has an empty name are skipped.
                if ("".equals(pname)) {
                    continue;
                }
                String idkey = pname + ".id";
                reSet.add(idkey);
                String seqkey = pname + ".seq";
                reSet.add(seqkey);
                String skey = pname + "." + key;
                reSet.add(skey);
            }
        }
        return reSet;
    }
    
    /**
     * Builds forecast selectors: fixed detailentity columns used by addMdsDataDefValue plus
     * datenode. Unlike the other two builders, converttype "3" is not excluded, so constants also
     * pass through the expression rules. A constant with an operator is selected as an aliased
     * expression, and a short constant equal to a field name selects that field.
     */
    private static String getMdsDataSelectors(DynamicObjectCollection billfieldentry,MainEntityType mainType){
        Set<String> selectors = new HashSet<>();
        
        selectors.add("id");
        selectors.add("billno");
        selectors.add("detailentity.fcqty");
        selectors.add("detailentity.id");
        selectors.add("detailentity.materialid");
        selectors.add("org");
        selectors.add("detailentity.baseunit");
        selectors.add("fcvrnnum");
        selectors.add("detailentity.seq");
        selectors.add("detailentity.writeoffnum");
        selectors.add("detailentity.datenode");
        
        for (DynamicObject item : billfieldentry) {
            String contype = item.getString("converttype");
            if ("0".equals(contype)) {// 直接映射
                String skey = item.getString("sourcefieldflag");
                selectors.add(skey);
            }else if("4".equals(contype)){
                String skey = item.getString("calculateexc");
                selectors.add(skey);
            } else {
                Set<String> allfiled = getBillAllField(mainType);
                String exestr=item.getString("calculateexc");
                if((exestr.indexOf('+')<0 && exestr.indexOf('-')<0 && exestr.indexOf('*')<0 && exestr.indexOf('/')<0)){
                    if(exestr.length()>20){
                        for(String itemfield:allfiled){
                            if(exestr.indexOf(itemfield)>=0){
                                selectors.add(itemfield);
                            }
                        }
                    }else{
                        if(allfiled.contains(exestr)){
                            selectors.add(exestr); 
                        }
                    }
                }else{
                    selectors.add(getDestFlagString(exestr,item.getString("destfieldflag")));
                }
            }
        }
        return String.join(",", selectors);
    }
    
    /**
     * Selectors for the mapping, shared by the cached single load and the flat query in
     * getMaterialFilter. Entry fields are addressed under entryentity.
     */
    private static String getTransferSelectors(){
        Set<String> selectors = new HashSet<>();
        selectors.add("id");
        selectors.add("filter_tag");
        selectors.add("destbill.id");
        selectors.add("srcbill.id");
        selectors.add("entryentity.destfieldflag");
        selectors.add("entryentity.sourcefieldflag");
        selectors.add("entryentity.converttype");
        selectors.add("entryentity.calculateexc");
        selectors.add("entryentity.calculatetext");
        return String.join(",", selectors);
    }
    
    /**
     * Selects the mapping reference and filter_tag, which are the two values
     * genSetoffSourceRecords reads from the configuration row.
     */
    private static String getDataSourceSelectors(){
        Set<String> selectors = new HashSet<>();
        selectors.add("id");
        selectors.add("billfieldtransfer");
        selectors.add("filter_tag");
        return String.join(",",selectors);
    }
    
    /**
     * Creates an empty object of the given entity, which the callers then fill field by field.
     */
    private static DynamicObject getNewDynamicObject(String entityNumber){
        return ORM.create().newDynamicObject(entityNumber);
    }
    /**
     * Draws a new id for the entity from the ORM, and is called once per created record.
     */
    private static Long genLongId(String entityNumber){
        return ORM.create().genLongId(entityNumber);
    }
    
    /**
     * Inserts a whole batch with one ORM call. It is also called with an empty array after a final
     * flush with nothing pending.
     */
    private static void insertData(DynamicObject[] recordData){
        ORM.create().insert(recordData);
    }
    
}
