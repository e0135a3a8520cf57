/*
 * Manages probability calculation schemes and the distributed data pipelines that feed them.
 * Creating or updating a snapshot copies a scheme definition plus caller-supplied filter values
 * into a log record; new snapshots get a code-rule number that a distributed cache and lock keep
 * unique across nodes. calcRecordData and calcRecordResultData each open their own AlgoX
 * JobSession and chain left joins and co-groups against reference entities to enrich record rows.
 * Each pipeline then writes to a DataSetOutput, commits with a two-hour limit and reads the result
 * back by output id. The remaining helpers build filters, read combo items, update calculation
 * statuses, compute month windows and load material parameters.
 */
package kd.mmc.mds.common.probability.util;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.probability.task.ProbabilityFetchRecordTask;
import kd.mmc.mds.common.util.MDSTransformUtil;
import kd.mmc.mds.mservice.algox.HisUseResultLate12MonthReduceGroupFunction;
import kd.mmc.mds.mservice.algox.HisUseResultLongCycleCoGroupFunction;
import kd.mmc.mds.mservice.algox.HisUseResultMaterialGeneralCoGroupFunction;
import kd.mmc.mds.mservice.algox.HisUseResultReduceGroupFunction;
import kd.mmc.mds.mservice.algox.MroOrderTransMapFunction;
import kd.mpscmm.msplan.mrp.business.helper.MrpEntityTypeUtil;

/**
 * 概率算法计算方案工具类
 *
 */
public class ProbabilityUtil {

    /**
     * Distributed cache named "probabilitynumber", created once in the static block;
     * getUnRepeatNumber stores each number it hands out as both key and value so later calls can
     * detect reuse.
     */
    private static final DistributeSessionlessCache cache;

    /**
     * Entity that stores scheme snapshots; both the number allocation and the default status
     * update target it.
     */
    private static final String MDS_PROBABILITYLOG = "mds_probabilitylog";
    /**
     * Entity holding the scheme definitions that snapshots are copied from.
     */
    private static final String MDS_PROBABILITYCALDEF = "mds_probabilitycaldef";

    static {
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("probabilitynumber");
    }

    /**
     * 获取概率方案
     *
     * @param id
     * @return
     */
    public static DynamicObject ProbabilityScheme(Object id) {
        // A null id returns null without querying.
        if (id == null) {
            return null;
        }
        // Loads the full scheme record by primary key; returns whatever loadSingle yields for an
        // unknown id.
        return BusinessDataServiceHelper.loadSingle(id, MDS_PROBABILITYCALDEF);
    }

    /**
     * 获取概率方案快照
     *
     * @param id
     * @return
     */
    public static DynamicObject ProbabilityLog(Object id) {
        // Same null guard as ProbabilityScheme, but against the snapshot entity.
        if (id == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, MDS_PROBABILITYLOG);
    }

    /**
     * 根据方案 Id 创建对应概率方案快照
     *
     * @param id
     * @return
     */
    public static Long CreateProbabilityLog(Object id, Map<String, Object> param) {
        // Returns null, and saves nothing, when the id is null or no scheme with that id exists.
        if (id == null) {
            return null;
        }
        DynamicObject probabilityCalDef = BusinessDataServiceHelper.loadSingle(id, MDS_PROBABILITYCALDEF);
        if (probabilityCalDef == null) {
            return null;
        }

        // The number is allocated before any other field is set and is reused as the name, so each
        // new snapshot's name equals its unique number.
        DynamicObject probabilitylog = BusinessDataServiceHelper.newDynamicObject(MDS_PROBABILITYLOG);
        String number = getUnRepeatNumber(probabilitylog);
        probabilitylog.set("number", number);
        probabilitylog.set("name", number);
        probabilitylog.set("creator", RequestContext.get().getCurrUserId());
        probabilitylog.set("createtime", new Date());

        // Copies scheme and filter data into the new record; param must not be null because
        // setProbabilityLog reads it directly without a check.
        setProbabilityLog(probabilityCalDef, param, probabilitylog);
        SaveServiceHelper.save(new DynamicObject[]{probabilitylog});

        // The id is read from the same object after the save call.
        return probabilitylog.getLong("id");
    }

    /**
     * 根据方案 Id 更新对应概率方案快照
     *
     * @param id
     * @return
     */
    public static Long updateProbabilityLog(Object id, Object logId, Map<String, Object> param) {
        // Returns null when either id is null or either record is missing; unlike creation,
        // number, name, creator and create time are left as they were.
        if (id == null || logId == null) {
            return null;
        }
        DynamicObject probabilityCalDef = BusinessDataServiceHelper.loadSingle(id, MDS_PROBABILITYCALDEF);
        if (probabilityCalDef == null) {
            return null;
        }
        DynamicObject probabilitylog = BusinessDataServiceHelper.loadSingle(logId, MDS_PROBABILITYLOG);
        if (probabilitylog == null) {
            return null;
        }

        // setProbabilityLog clears each entry collection it fills before refilling it, so an
        // update replaces the snapshot's filters instead of appending to them.
        setProbabilityLog(probabilityCalDef, param, probabilitylog);
        SaveServiceHelper.save(new DynamicObject[]{probabilitylog});

        return probabilitylog.getLong("id");
    }

    /**
     * 当期记录数据补充工程变更单实体数据
     * @param session  分布式执行域实例对象
     * @param calcDataSetX 源数据集
     * @return
     */
    public static DataSetX transProbabilityRecordOrderId(JobSession session,DataSetX calcDataSetX,Set<Long> projectIds){
        // Pipeline step: fill defaults for missing columns, optionally restrict by project, then
        // attach order attributes when the rows carry an orderid.
        DataSetX dataSetX = calcDataSetX;
        //补充缺失字段
        dataSetX = addMissField(dataSetX);
        //源数据元数据
        RowMeta meta = dataSetX.getRowMeta();

        // A null set means no project restriction; an empty set becomes the condition project=-1
        // rather than an empty "in ()" list; a set {101,102} becomes "project in (101,102)".
        if(projectIds != null){
            //按项目筛选
            if(projectIds.size() == 0){
                // addMissField ran first, so the project column always exists here even when the
                // source lacked it.
                dataSetX = dataSetX.filter("project=-1");
            }else {
                String idsStr = projectIds.stream().map(String::valueOf).collect(Collectors.joining(","));
                dataSetX = dataSetX.filter(String.format("project in (%s)",idsStr));
            }
        }

        // The row meta was taken after addMissField, so it includes the defaulted columns; without
        // an orderid column the filtered, defaulted set is returned as is.
        if (MdsAlgoUtils.existField(meta,"orderid")){
            //需补充工程变更单实体如下数据
            //工程变更单数据集
            DataSet mroorderDataSet = getMroOrder(projectIds);
            // getMroOrder is queried with the same project set and already returns one row per
            // order id, so this join does not multiply source rows.
            DataSetInput mroorderDataSetInput = new DataSetInput(mroorderDataSet);
            //数据集转换为分布式计算数据集
            DataSetX mroorderDataSetX = session.fromInput(mroorderDataSetInput);
            //源数据集与变更单数据集做关联
            JoinDataSetX mrojoin = dataSetX.leftJoin(mroorderDataSetX);
            // Left join on orderid = id keeps source rows that have no matching order; their three
            // joined columns carry no value.
            mrojoin = mrojoin.on("orderid","id");
            // Keeps every source column and adds the three order columns under their dotted names.
            dataSetX = mrojoin.select(MdsAlgoUtils.getAllField(meta),
                    new String[]{"transactiontype.transactiontype","treeentryentity.workcard.baseata", "treeentryentity.workcard"});

            // Pairs each target column with the joined column it is filled from; the three targets
            // are guaranteed to exist because addMissField added them with 0.
            Map<String, String> transFieldMap = new HashMap<>(16);
            transFieldMap.put("biztype","transactiontype.transactiontype");
            transFieldMap.put("atachapterno","treeentryentity.workcard.baseata");
            transFieldMap.put("card","treeentryentity.workcard");
            //因同一变更单会对应多条变更单行数据所以做以下转换使得变更单行相关字段只有一个数据
            return dataSetX.map(new MroOrderTransMapFunction(dataSetX.getRowMeta(), transFieldMap));
        }
        return dataSetX;
    }

    /**
     * 补充缺失字段
     * @param dataSetX
     * @return
     */
    private static DataSetX  addMissField(DataSetX dataSetX){

        //源数据元数据
        RowMeta meta = dataSetX.getRowMeta();
        //待补充字段
        List<Field> addFields = new LinkedList<>();
        //待补充字段值
        List<Object> addValues = new LinkedList<>();

        //判断是否缺失项目字段
        if (!MdsAlgoUtils.existField(meta,"project")){
            // Each missing column is added as a Long column defaulting to 0; fields and values are
            // appended in the same order so the two arrays stay aligned position by position.
            Field field = new Field("project",DataType.LongType);
            addFields.add(field);
            addValues.add(0L);
        }

        //判断是否缺失检查类型字段
        if (!MdsAlgoUtils.existField(meta,"checktype")){
            Field field = new Field("checktype",DataType.LongType);
            addFields.add(field);
            addValues.add(0L);
        }

        //判断是否缺失业务类型字段
        if (!MdsAlgoUtils.existField(meta,"biztype")){
            Field field = new Field("biztype",DataType.LongType);
            addFields.add(field);
            addValues.add(0L);
        }

        //判断是否缺失ATA章节号字段
        if (!MdsAlgoUtils.existField(meta,"atachapterno")){
            Field field = new Field("atachapterno",DataType.LongType);
            addFields.add(field);
            addValues.add(0L);
        }

        //判断是否缺失工卡字段
        if (!MdsAlgoUtils.existField(meta,"card")){
            Field field = new Field("card",DataType.LongType);
            addFields.add(field);
            addValues.add(0L);
        }

        //判断是否缺失客户字段
        if (!MdsAlgoUtils.existField(meta,"customer")){
            Field field = new Field("customer",DataType.LongType);
            addFields.add(field);
            addValues.add(0L);
        }

        //判断是否缺失机型字段
        if (!MdsAlgoUtils.existField(meta,"actype")){
            Field field = new Field("actype",DataType.LongType);
            addFields.add(field);
            addValues.add(0L);
        }

        // Seven columns are checked; when none is missing both arrays are empty and the set keeps
        // its fields.
        return dataSetX.addFields(addFields.toArray(new Field[0]),addValues.toArray(new Object[0]));
    }

    /**
     * 查询到的工程变更单行与提货计划关联需进行分组取相关字段max值
     * 同一变更单会对应多条变更单行数据所以做以下转换使得变更单行相关字段只有一个数据
     * @param projectIds
     * @return
     */
    private static DataSet getMroOrder(Set<Long> projectIds){
        //工程变更单字段
        List<String> mroorderField = new LinkedList<>();
        // id is the group key below; the other three fields are the order attributes joined into
        // record rows.
        mroorderField.add("id");
        mroorderField.add("transactiontype.transactiontype");
        mroorderField.add("treeentryentity.workcard");
        mroorderField.add("treeentryentity.workcard.baseata");
        //工程变更单查询过滤
        QFilter filter = new QFilter("id",">",0L);
        // Only a non-empty set narrows orders by their tree-entry project; null or empty loads
        // every order with a positive id, unlike the source filter, where an empty set keeps only
        // project -1.
        if (projectIds != null && projectIds.size()>0){
            filter.and("treeentryentity.project","in",projectIds);
        }

        //查询工程变更单数据集
        DataSet dataSet = QueryServiceHelper.queryDataSet(ProbabilityFetchRecordTask.class.getName(),"pom_mroorder",String.join(",",mroorderField), new QFilter[]{filter}, null);
        //因同一变更单会对应多条变更单行数据所以做以下转换使得变更单行相关字段只有一个数据
        dataSet =  dataSet.groupBy(new String[]{"id"}).max("transactiontype.transactiontype").max("treeentryentity.workcard").max("treeentryentity.workcard.baseata").finish();
        // Grouping by id with max on each attribute leaves exactly one row per order, even when
        // one order has many tree-entry rows with differing values.
        return dataSet;
    }


    /**
     * 设置概率快照
     * @param probabilityCalDef
     * @param param
     * @param probabilitylog
     */
    private static void setProbabilityLog(DynamicObject probabilityCalDef, Map<String, Object> param,
        DynamicObject probabilitylog) {
        // 计算筛选域
        probabilitylog.set("createorg", param.get("curorg"));
        // The snapshot references the scheme record itself, while the blocks below copy its values
        // so later scheme edits do not alter the snapshot.
        probabilitylog.set("probabilitycaldef", probabilityCalDef);
        // materialchange comes from the scheme, not from param.
        probabilitylog.set("materialchange", probabilityCalDef.getBoolean("materialchange"));
        // Each multi-select filter reads a DynamicObjectCollection from param under the "_filter"
        // key and rebuilds the matching snapshot collection; a missing key leaves that collection
        // empty.
        setMulBaseDataValue(param, "customer_filter", probabilitylog, "customer");
        setMulBaseDataValue(param, "actype_filter", probabilitylog, "actype");
        setMulBaseDataValue(param, "checktype_filter", probabilitylog, "checktype");
        setMulBaseDataValue(param, "projectstate_filter", probabilitylog, "projectstate");
        setMulBaseDataValue(param, "cardtype_filter", probabilitylog, "cardtype");
        setMulBaseDataValue(param, "card_filter", probabilitylog, "card");
        // Single-value filters are stored as given; a missing key sets null.
        probabilitylog.set("backupproject", param.get("backupproject_filter"));
        setMulBaseDataValue(param, "biztype_filter", probabilitylog, "biztype");
        setMulBaseDataValue(param, "cabinconfig_filter", probabilitylog, "cabinconfig");
        setMulBaseDataValue(param, "polarisstatus_filter", probabilitylog, "polarisstatus");
        // countdim and analysisdim are copied straight from param.
        probabilitylog.set("countdim", param.get("countdim_filter"));
        probabilitylog.set("analysisdim", param.get("analysisdim_filter"));
        probabilitylog.set("commongroup", param.get("commongroup"));
        // 样本筛选域
        probabilitylog.set("sampledata", probabilityCalDef.get("sampledata"));
        // Only these eight sample-entry fields are copied; any other column of the scheme's sample
        // entries is not carried over.
        List<String> sampleFields =
            Arrays.asList("spselectfilter", "spselectfilterval", "spselectall", "spdataselectnum", "spselectdimension",
                "spselectdimensionval", "spsort", "spsortval");
        // The snapshot's sample entries are cleared and rebuilt row by row from the scheme.
        setEntryValue(probabilityCalDef, probabilitylog, "sampleentryentity", sampleFields);
        // 历史数据筛选域
        probabilitylog.set("historydata", probabilityCalDef.get("historydata"));
        // Read with getString, so the snapshot stores these values as strings.
        probabilitylog.set("samplehistoryfilter", probabilityCalDef.getString("samplehistoryfilter"));
        probabilitylog.set("samplehistoryfilterval", probabilityCalDef.getString("samplehistoryfilterval"));
        List<String> historyFields =
            Arrays.asList("hpselectfilter", "hpselectfilterval", "hpselectall", "hpdataselectnum", "hpselectdimension",
                "hpselectdimensionval", "hpsort", "hpsortval");
        // Same clear-and-copy as the sample block, for the history entries and the hp* fields.
        setEntryValue(probabilityCalDef, probabilitylog, "historyentryentity", historyFields);
        // 测算算法限制
        probabilitylog.set("algorithmdef", probabilityCalDef.get("algorithmdef"));
        // 提报方案限制
        DynamicObjectCollection resultEntry = probabilitylog.getDynamicObjectCollection("resultentryentity");
        // Cleared first so an update never keeps a stale report filter row.
        resultEntry.clear();
        // The report filter is JSON for a FilterCondition plus the entity number it applies to;
        // both must be non-blank before anything is built.
        Object filterStr = param.get("filterStr");
        Object filterEntityNumber = param.get("filterEntityNumber");
        if (StringUtils.isNotBlank(filterStr) && StringUtils.isNotBlank(filterEntityNumber)) {
            // Can throw if filterStr is not valid FilterCondition JSON or the entity number is
            // unknown, and the exception is not caught here.
            FilterBuilder filterBuilder = getFilterBuilder(String.valueOf(filterStr), String.valueOf(filterEntityNumber));
            // 校验输入的筛选语句是否合法
            if (filterBuilder.getQFilter() != null) {
                // At most one result row is written: the raw JSON goes into rpselectfilterval and
                // the built filter string into rpselectfilter.
                DynamicObject dynamic = resultEntry.addNew();
                dynamic.set("rpselectfilterval", filterStr);
                dynamic.set("rpselectfilter", filterBuilder.getFilterString());
            }
        }
        // 通用设置信息
        probabilitylog.set("modifier", RequestContext.get().getCurrUserId());
        probabilitylog.set("modifytime", new Date());
        // Every snapshot written here gets status "C" and enable "1".
        probabilitylog.set("status", "C");
        probabilitylog.set("enable", "1");
    }

    /**
     * 设置分录数据
     * @param sourceDynamicObject
     * @param targetDynamicObject
     * @param entryentity
     * @param fields
     */
    private static void setEntryValue(DynamicObject sourceDynamicObject, DynamicObject targetDynamicObject, String entryentity,
        List<String> fields) {
        // Reads the same entry name from source and target, so both entities must define an entry
        // with that key and the listed fields.
        DynamicObjectCollection dynamicObjectCollection = sourceDynamicObject.getDynamicObjectCollection(entryentity);
        DynamicObjectCollection targetCollection = targetDynamicObject.getDynamicObjectCollection(entryentity);
        // The target is always cleared, so an empty or missing source entry leaves the target
        // empty.
        targetCollection.clear();
        if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
            for (DynamicObject entry : dynamicObjectCollection) {
                // One target row per source row, in source order; only the named fields are
                // copied.
                DynamicObject dynamic = targetCollection.addNew();
                for (String field : fields) {
                    Object fieldValue = entry.get(field);
                    dynamic.set(field, fieldValue);
                }
            }
        }
    }

    /**
     * 设置多选基础资料
     * @param param
     * @param key
     * @param probabilitylog
     * @param field
     */
    private static void setMulBaseDataValue(Map<String, Object> param, String key, DynamicObject probabilitylog,
        String field) {
        // Any null or empty argument returns without touching the snapshot.
        if (param == null || StringUtils.isEmpty(key) || probabilitylog == null || StringUtils.isEmpty(field)) {
            return;
        }
        // The cast fails with ClassCastException if the caller stored anything other than a
        // DynamicObjectCollection under this key.
        DynamicObjectCollection values = (DynamicObjectCollection)param.get(key);
        DynamicObjectCollection collection = probabilitylog.getDynamicObjectCollection(field);
        // Cleared even when param has no value, so a missing key empties the field.
        collection.clear();
        if (values != null) {
            for (DynamicObject value : values) {
                DynamicObject dynamic = collection.addNew();
                // Only the referenced base-data id is copied into each new multi-select row.
                dynamic.set("fbasedataid", value.get("fbasedataid"));
            }
        }
    }

    /**
     * Passes a null message, so only status, modifier and modify time change, on the snapshot
     * entity.
     */
    public static void updateProbabilityLogCalStatus(Long id, String calStatus) {
        updateProbabilityLogCalStatus(id, calStatus, null);
    }

    /**
     * Shared implementation; entityName lets other log entities with the same calstatus/errmsg
     * fields reuse it, and an unknown id is ignored.
     */
    public static void updateProbabilityLogCalStatus(Long id, String calStatus, String errmsg, String entityName) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id, entityName);
        if (log == null) {
            return;
        }

        // An empty status keeps the stored one, so callers can record only an error.
        if (StringUtils.isNotEmpty(calStatus)) {
            log.set("calstatus", calStatus);
        }
        // The visible errmsg field gets a fixed localized "click to view details" text while the
        // full message goes to errmsg_tag.
        if (StringUtils.isNotEmpty(errmsg)) {
            log.set("errmsg", ResManager.loadKDString("点击查看详情", "ProbabilityUtil_0", "mmc-mds-common", new Object[0]));
            log.set("errmsg_tag", errmsg);
        }
        log.set("modifytime", new Date());
        log.set("modifier", RequestContext.get().getCurrUserId());
        // update writes an existing record; it does not create one.
        SaveServiceHelper.update(log);
    }
    
    /**
     * Three-argument form fixed to the snapshot entity.
     */
    public static void updateProbabilityLogCalStatus(Long id, String calStatus, String errmsg) {
        updateProbabilityLogCalStatus(id, calStatus, errmsg, MDS_PROBABILITYLOG);
    }

    /**
     * Synchronized only serializes callers inside this JVM; the distributed lock serializes them
     * across nodes. The distributed cache records every number already handed out. The code rule
     * is asked again until it yields a number that is not in the cache, and that number is then
     * recorded before the lock is released.
     */
    private synchronized static String getUnRepeatNumber(DynamicObject targetobj) {
        String entityNum = MDS_PROBABILITYLOG;
        DynamicObject dataInfo = targetobj;
        Long orgId = RequestContext.get().getOrgId();
        // The first number is drawn before taking the distributed lock; the current org id is
        // passed as a string.
        String newNum = CodeRuleServiceHelper.getNumber(entityNum, dataInfo, String.valueOf(orgId));
        DLock lock = DLock.create("mds/probabilitynumber");
        lock.lock();
        try {
            // Runs only while the drawn number is already recorded in the cache; each pass draws a
            // fresh number.
            while (getCache(newNum) != null) {
                newNum = CodeRuleServiceHelper.getNumber(entityNum, dataInfo, String.valueOf(orgId));
            }
            // Recorded while still holding the lock so another node cannot draw and accept the
            // same number in between.
            cache.put(newNum, newNum);
        } finally {
            lock.unlock();
        }
        return newNum;
    }

    /**
     * Returns null when the number has not been recorded.
     */
    private static Object getCache(String newNum) {
        return cache.get(newNum);
    }

    /**
     * Builds through getFilterBuilder and returns its QFilter, which setProbabilityLog treats as
     * null when the condition does not yield a filter.
     */
    public static QFilter getQFilter(String filterStr, String entityName) {
        FilterBuilder fb = getFilterBuilder(filterStr, entityName);
        return fb.getQFilter();
    }

    /**
     * filterStr must be FilterCondition JSON; the entity metadata supplies the field definitions,
     * and a UserService is attached before buildFilter(false) runs.
     */
    public static FilterBuilder getFilterBuilder(String filterStr, String entityName) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(entityType, filterCondition);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        return fb;
    }
    
    /**
     * Delegates to MrpEntityTypeUtil; each map describes one filterable column of the entity.
     */
    public static List<Map<String, Object>> getFilterColumns(IDataEntityType dataEntityType) {
        MrpEntityTypeUtil helper = new MrpEntityTypeUtil();
        return helper.getFilterColumns(dataEntityType);
    }

    /**
     * Parses a JSON array of ComboItem; a null or empty string returns null, not an empty list.
     */
    public static List<ComboItem> getComboItemList(String itemStr) {
        if (StringUtils.isNotEmpty(itemStr)) {
            return JSON.parseArray(itemStr, ComboItem.class);
        } else {
            return null;
        }
    }

    /**
     * Does nothing if either argument is null.
     */
    public static void initFilterGridByNumber(String number, FilterGrid filterGrid) {
        if (number == null || filterGrid == null) {
            return;
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
        List<Map<String, Object>> cols = getFilterColumns(mainEntityType);
        // Uses the metadata's name as the grid entity number, lists its filter columns and resets
        // the grid to an empty condition.
        filterGrid.setEntityNumber(mainEntityType.getName());
        filterGrid.setFilterColumns(cols);
        filterGrid.SetValue(new FilterCondition());
    }

    /**
     * 获取下拉框名称
     * @param comboItemList
     * @param field
     * @return
     */
    public static String getComboItemName(List<ComboItem> comboItemList, String field) {
        // Returns the locale caption of the first item whose value equals field, or an empty
        // string when none matches; comboItemList must not be null.
        Optional<ComboItem> optional =
            comboItemList.stream().filter(f -> StringUtils.equals(field, f.getValue())).findFirst();
        if (optional.isPresent()) {
            return optional.get().getCaption().getLocaleValue();
        } else {
            return "";
        }
    }

    /**
     * 获取重复的名称
     * @param entryentity
     * @param items 下拉项
     * @param field 名称字段
     * @return
     */
    public static List<String> getRepeatField(DynamicObjectCollection entryentity, String items, String field) {
        // Returns null for empty entries, an empty field name, or item text that parses to
        // nothing; entryentity itself must not be null.
        if (entryentity.isEmpty() || StringUtils.isEmpty(field)) {
            return null;
        }
        List<ComboItem> list = getComboItemList(items);
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Counts each non-empty value of the field; rows with an empty value are ignored.
        Map<String, Long> map =
            entryentity.stream().filter(f -> StringUtils.isNotEmpty(f.getString(field))).map(m -> m.getString(field))
                .collect(Collectors.groupingBy(m -> m, Collectors.counting()));
        // Keeps values seen more than once; for rows A, A, B the counts are {A=2, B=1} and
        // fieldList is [A].
        List<String> fieldList = map.entrySet().stream().filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey)
            .collect(Collectors.toList());
        // Returns captions in combo-item order for duplicated values only; with fieldList [A] this
        // yields the caption of the item whose value is A, and values missing from the combo list
        // are dropped.
        return list.stream().filter(f -> fieldList.contains(f.getValue())).map(m -> {
            // Converts the caption object with String.valueOf, unlike getComboItemName, which
            // reads the locale value.
            return String.valueOf(m.getCaption());
        }).collect(Collectors.toList());
    }

    /**
     * 设置修改状态
     * 
     * @param dataEntity
     * @param entryenName
     * @param propertiesName
     */
    public static void setBizChanged(DynamicObject dataEntity, String entryenName, List<String> propertiesName) {
        // Returns without action if the object, entry name or name list is missing.
        if (dataEntity == null || StringUtils.isEmpty(entryenName) || propertiesName == null) {
            return;
        }
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(entryenName);
        if (entryEntity != null && !entryEntity.isEmpty()) {
            for (DynamicObject dy : entryEntity) {
                IDataEntityType dt = dy.getDataEntityType();
                DataEntityPropertyCollection properties = dt.getProperties();
                for (String name : propertiesName) {
                    // Each name must be a property of the entry row type, since its ordinal is
                    // looked up directly.
                    int ordinal = ((IDataEntityProperty)properties.get(name)).getOrdinal();
                    // Clears the business-changed flag of each listed property on every entry row.
                    dy.getDataEntityState().setBizChanged(ordinal, false);
                }
            }
        }
    }

    /**
     * 源数据增量获物料信息中是否可限用效期如果可限用效期则获取信息物料
     * @param session 分布式执行域实例对象
     * @param calcDataSetX 源数据集
     * @return
     */
    public static DataSetX transProbabilityRecordMaterialInventoryInfo(JobSession session,DataSetX calcDataSetX){
        // Attaches the shelf-life flag from active material inventory records whose shelf-life
        // management is enabled.
        DataSetX dataSetX = calcDataSetX;

        // 物料库存信息查询过滤
        QFilter filter  = new QFilter("status", "=", "C");
        // Only audited ("C") and enabled records take part.
        filter.and("enable", "=", "1");
        filter.and("enableshelflifemgr", "=", true);

        //查询物料库存信息数据集
        DataSet inventoryInfoDataSet = QueryServiceHelper.queryDataSet("ProbabilityUtil", "bd_materialinventoryinfo", "masterid as material,enableshelflifemgr as shelflife",  new QFilter[]{filter}, null);
        //物料库存信息数据集转化为输入数据源
        DataSetInput inventoryInfoDataSetInput = new DataSetInput(inventoryInfoDataSet);
        //数据集转换为分布式计算数据集
        DataSetX inventoryInfoDataSetX = session.fromInput(inventoryInfoDataSetInput);

        //保质期字段以物料库存信息为准
        String[] left = MdsAlgoUtils.getAllField(dataSetX.getRowMeta());
        // shelflife is dropped from the left side so the inventory value replaces any source value
        // instead of clashing with it.
        List<String> leftList = new ArrayList<>(Arrays.asList(left));
        leftList.remove("shelflife");
        String[] right = new String[]{"shelflife"};
        // Joins material to masterid; rows whose material has no enabled shelf-life record get no
        // shelflife value from the right side.
        dataSetX = dataSetX.leftJoin(inventoryInfoDataSetX).on("material", "material").select(leftList.toArray(new String[]{}), right);
        return dataSetX;
    }

    /**
     * 增量数据获取物料信息物料备货中的供应商月平均修复耗时，平均到料周期等等数据
     * @param session 分布式执行域实例对象
     * @param calcDataSetX 源数据集
     * @return
     */
    public static DataSetX transProbabilityRecordMaterialBackup(JobSession session,DataSetX calcDataSetX){
        // Adds supply metrics from active material backup records, keyed by material.
        DataSetX dataSetX = calcDataSetX;

        // 物料备货查询过滤
        QFilter filter  = new QFilter("status", "=", "C");
        // Only audited and enabled backup rows are read.
        filter.and("enable", "=", "1");

        //查询物料备货数据集
        DataSet backupDataSet = QueryServiceHelper.queryDataSet("ProbabilityUtil", "mds_materialbackup", "material,avgdelivery,lastdelivery,newestprice,averagetime,avgplandelivery,avgactdelivery,delstandadev,minstandqty,standqty,supplyresp,conmtypename,conmtypenumber,conmtypeid",  new QFilter[]{filter}, null);
        //物料备货数据集转化为输入数据源
        DataSetInput backupDataSetInput = new DataSetInput(backupDataSet);
        //数据集转换为分布式计算数据集
        DataSetX backupDataSetX = session.fromInput(backupDataSetInput);

        //补充字段
        List<String> fieldList = new ArrayList(16);
        // The thirteen backup columns that may be appended.
        fieldList.add("avgdelivery");
        fieldList.add("lastdelivery");
        fieldList.add("newestprice");
        fieldList.add("averagetime");
        fieldList.add("avgplandelivery");
        fieldList.add("avgactdelivery");
        fieldList.add("delstandadev");
        fieldList.add("minstandqty");
        fieldList.add("standqty");
        fieldList.add("supplyresp");
        fieldList.add("conmtypename");
        fieldList.add("conmtypenumber");
        fieldList.add("conmtypeid");

        //备货表数据中含有物料则以源数据备货型为准
        String[] left = MdsAlgoUtils.getAllField(dataSetX.getRowMeta());
        // Columns already present in the source are not taken from the backup; if the source
        // already has supplyresp, only the other twelve are added.
        List<String> leftList = new ArrayList(Arrays.asList(left));
        String[] right = fieldList.stream().filter(o -> !leftList.contains(o)).collect(Collectors.toList()).toArray(new String[]{});
        // Left join on material keeps every source row and all of its original columns.
        dataSetX = dataSetX.leftJoin(backupDataSetX).on("material", "material").select(left, right);
        return dataSetX;
    }

    /**
     * 计算记录行数据集
     * @param calcDataSet 更新后的源数据集
     * @param transForm 此次更新是否需要转换 true需要转换 false不需要转换
     * @return
     */
    public static DataSet calcRecordData(DataSet calcDataSet,boolean transForm){
        // A null project set means transProbabilityRecordOrderId applies no project filter.
        return calcRecordData(calcDataSet,transForm,null);
    }

    /**
     * 计算记录行数据集
     * @param calcDataSet 更新后的源数据集
     * @param transForm 此次更新是否需要转换 true需要转换 false不需要转换
     * @return
     */
    public static DataSet calcRecordData(DataSet calcDataSet,boolean transForm, Set<Long> projectIds){

        // Field names used to copy billqty into qty when no transform runs.
        DataSet dataSet = calcDataSet;
        String billqty = "billqty";
        String qty = "qty";

        // Without a transform, billqty becomes qty: an existing qty is removed first so the added
        // field does not clash; a row with billqty 5 and qty 3 ends with qty 5. If billqty is
        // absent nothing changes.
        if(!transForm){
            //元数据
            RowMeta meta = dataSet.getRowMeta();
            if (MdsAlgoUtils.existField(meta,billqty)){
                if(MdsAlgoUtils.existField(meta,qty)){
                    dataSet = dataSet.removeFields(new String[]{qty});
                }
                dataSet = dataSet.addField(billqty,qty);
            }
        }

        //创建分布式执行域
        JobSession session = AlgoX.createSession(ProbabilityFetchRecordTask.class.getName(),ProbabilityFetchRecordTask.class.getName() + "_calcRecordData");
        //数据集转化为输入数据源
        DataSetInput dataSetInput = new DataSetInput(dataSet);
        //数据集转换为分布式计算数据集
        DataSetX dataSetX = session.fromInput(dataSetInput);

        //需要转换时对记录数据进行转换
        if(transForm){
            // Only a transforming run passes rows through MDSTransformUtil before the enrichment
            // steps.
            dataSetX = MDSTransformUtil.transProbabilityRecordTransform(session,dataSetX);
        }
        //获取变更单实体数据项
        dataSetX = transProbabilityRecordOrderId(session,dataSetX,projectIds);
        //获取资源计划信息中的计划单号
        dataSetX = transProbabilityRecordPmpdResourceplan(session,dataSetX);
        //获取备货表中物料信息中的供应商月平均修复耗时，平均到料周期等等数据
        dataSetX = transProbabilityRecordMaterialBackup(session,dataSetX);
        //获取物料分组作为物料类别
        dataSetX = transProbabilityRecordMaterialGroup(session,dataSetX);

        //分布式计算结果输出
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        //获取结果集的id
        String outputId = output.getId();
        //将结果集设置到output中
        dataSetX.output(output);

        // The steps above only describe the job; commit runs them on the distributed nodes with a
        // two-hour limit and rethrows any failure unchanged.
        try{
            //提交到分布式节点执行，并设置最长执行时间
            session.commit(2, TimeUnit.HOURS);
        }catch (Exception e){
            throw e;
        }

        //通过输出id读取结果集
        dataSet  = session.readDataSet(outputId);
        // The result is read by the output id captured before commit.
        return dataSet;
    }

    /**
     * 增量数据获取资源计划信息中的计划单号并更新
     * @param session 分布式执行域实例对象
     * @param calcDataSetX 源数据集
     * @return
     */
    private static DataSetX transProbabilityRecordPmpdResourceplan(JobSession session, DataSetX calcDataSetX) {
        // Adds planno from resource plans, but only when the rows have a project and no planno
        // yet.
        DataSetX dataSetX = calcDataSetX;
            // After calcRecordData's order step the project column always exists, because
            // addMissField adds it with 0.
            if (MdsAlgoUtils.existField(dataSetX.getRowMeta(),"project") && !MdsAlgoUtils.existField(dataSetX.getRowMeta(),"planno")){

                // 资源计划查询过滤
                QFilter filter  = new QFilter("entry_project.projcet.id", ">", 0L);
                // Only resource plan rows with version 0 and a positive project id are read; the
                // property path is used exactly as spelled.
                filter.and("version", "=", 0L);

                //查询资源计划数据集
                DataSet backupDataSet = QueryServiceHelper.queryDataSet("ProbabilityUtil", "pmpd_resourceplan", "billno as planno,entry_project.projcet as project",  new QFilter[]{filter}, null);
                //资源计划数据集转化为输入数据源
                DataSetInput backupDataSetInput = new DataSetInput(backupDataSet);
                //数据集转换为分布式计算数据集
                DataSetX backupDataSetX = session.fromInput(backupDataSetInput);

                // Source columns are kept as they are; only planno is appended from the matched
                // plan.
                String[] left = MdsAlgoUtils.getAllField(dataSetX.getRowMeta());
                dataSetX = dataSetX.leftJoin(backupDataSetX).on("project", "project").select(left, new String[]{"planno"});
            }
        return dataSetX;
    }

    /**
     * 增量数据获取物料分组作为物料类别
     * @param session 分布式执行域实例对象
     * @param calcDataSetX 源数据集
     * @return
     */
    private static DataSetX transProbabilityRecordMaterialGroup(JobSession session,DataSetX calcDataSetX){
        // Rows that already have materialtype are returned untouched.
        if (MdsAlgoUtils.existField(calcDataSetX.getRowMeta(),"materialtype")){
            return calcDataSetX;
        }

        // Otherwise materialtype is taken from the material group detail of one grouping standard,
        // selected by its number.
        DataSetX dataSetX = calcDataSetX;
        // 物料分组明细查询过滤
        QFilter filter  = new QFilter("standard.number", "=", "JBFLBZ");

        //查询物料分组明细数据集
        DataSet backupDataSet = QueryServiceHelper.queryDataSet("ProbabilityUtil", "bd_materialgroupdetail", "material,group as materialtype,standard",  new QFilter[]{filter}, null);
        //物料分组明细数据集转化为输入数据源
        DataSetInput backupDataSetInput = new DataSetInput(backupDataSet);
        //数据集转换为分布式计算数据集
        DataSetX backupDataSetX = session.fromInput(backupDataSetInput);

        // Left join on material; materials outside that standard get no materialtype value.
        dataSetX = dataSetX.leftJoin(backupDataSetX).on("material", "material").select(MdsAlgoUtils.getAllField(dataSetX.getRowMeta()),new String[]{"materialtype"});
        return dataSetX;
    }


    /**
     * 概率算法计算使用计算记录结果集
     * @param calcDataSet
     * @return
     */
    public static DataSet calcRecordResultData(DataSet calcDataSet){

        // Second pipeline: aggregates record rows per customer, aircraft type, check type,
        // material type, material and unit, then adds supply, general-use and long-cycle data.
        DataSet dataSet = calcDataSet;

        //创建分布式执行域
        JobSession session = AlgoX.createSession(ProbabilityFetchRecordTask.class.getName(),ProbabilityFetchRecordTask.class.getName() + "_calcRecordResultData");
        //数据集转化为输入数据源
        DataSetInput dataSetInput = new DataSetInput(dataSet);
        //数据集转换为分布式计算数据集
        DataSetX dataSetX = session.fromInput(dataSetInput);

        // 最近12个月数据聚合与字段添加
        List<String> headFields = new LinkedList<>();
        // These six columns are both the grouping key and the join key between the two
        // aggregations.
        headFields.add("customer");
        headFields.add("actype");
        headFields.add("checktype");
        headFields.add("materialtype");
        headFields.add("material");
        headFields.add("unit");

        // One array is shared by both groupers and the join loop, so all three use the same key
        // order.
        String[] headFieldsArr = headFields.toArray(new String[]{});

        //主要聚合字段求差后记录次数
        Grouper headGrouper  = dataSetX.groupBy(headFieldsArr);
        // First aggregation per key, computed by HisUseResultReduceGroupFunction from the input
        // row meta.
        DataSetX headDataSetX = headGrouper.reduceGroup(new HisUseResultReduceGroupFunction(dataSetX.getRowMeta()));

        //主要聚合字段求和最近12个月使用次数
        Grouper lateGrouper  = dataSetX.groupBy(headFieldsArr);
        // Second aggregation over the same keys, computed by
        // HisUseResultLate12MonthReduceGroupFunction.
        DataSetX lateDataSetX = lateGrouper.reduceGroup(new HisUseResultLate12MonthReduceGroupFunction(dataSetX.getRowMeta()));
        // Left join so every key from the first aggregation survives even without a
        // second-aggregation row.
        JoinDataSetX join = headDataSetX.leftJoin(lateDataSetX);
        // Chains one equality condition per key column.
        for(String field : headFieldsArr){
            join = join.on(field,field);
        }

        String[] headField = MdsAlgoUtils.getAllField(headDataSetX.getRowMeta());
        String[] lateField = MdsAlgoUtils.getAllField(lateDataSetX.getRowMeta());

        List<String> headFieldList = new LinkedList<>(Arrays.asList(headField));
        List<String> lateFieldList = new LinkedList<>(Arrays.asList(lateField));

        // Columns the second aggregation shares with the first, including the six keys, are
        // dropped from the right side so the output holds each column once.
        lateFieldList = lateFieldList.stream().filter(o -> !headFieldList.contains(o)).collect(Collectors.toList());

        dataSetX = join.select(headField,lateFieldList.toArray(new String[0]));

        //补充物料备货供应商月平均修复耗时、平均到料周期等字段
        dataSetX = transProbabilityRecordMaterialBackup(session,dataSetX);
        //补充是否常用物料标识字段
        dataSetX = transProbabilityRecordMaterialGeneral(session,dataSetX);

        //添加长周期时长字段
        if (!MdsAlgoUtils.existField(dataSetX.getRowMeta(),"longcycle")){
            // Default long-cycle duration of zero, added only when absent.
            dataSetX = dataSetX.addFields(new Field[]{new Field("longcycle",DataType.BigDecimalType)},new Object[]{BigDecimal.ZERO});
        }

        //添加是否为长周期物料字段
        if (!MdsAlgoUtils.existField(dataSetX.getRowMeta(),"islongcyclemater")){
            // Default flag of false, added only when absent; both fields exist before the co-group
            // so its row meta carries them.
            dataSetX = dataSetX.addFields(new Field[]{new Field("islongcyclemater",DataType.BooleanType)},new Object[]{false});
        }

        //判断是否长周期物料
        //查询物料处理参数设置数据加载获取参数表中的参数给函数中使用
        DynamicObject defaultParams = loadDefaultMaterialParam("materialgroup,longcycle");
        // Group-specific parameters (materialgroup > 0, renamed to materialtype) are co-grouped
        // with the rows, while the default row with materialgroup 0 is passed to the function
        // separately.
        DataSet materialparam = loadMaterialParam("materialgroup as materialtype,longcycle",null);
        DataSetInput paramDataSetInput = new DataSetInput(materialparam);
        DataSetX paramDataSetDataSetX = session.fromInput(paramDataSetInput);
        // Rows and parameters meet on materialtype; HisUseResultLongCycleCoGroupFunction receives
        // both row metas and the default parameters, which are null when no default row exists.
        dataSetX = dataSetX.coGroup(paramDataSetDataSetX,new HisUseResultLongCycleCoGroupFunction(dataSetX.getRowMeta(),paramDataSetDataSetX.getRowMeta(),defaultParams)).on("materialtype", "materialtype");

        //分布式计算结果输出
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        //获取结果集的id
        String outputId = output.getId();

        //将结果集设置到output中
        dataSetX.output(output);

        // Same commit-then-read pattern as calcRecordData: nothing runs before this point, and the
        // job is limited to two hours.
        try{
            //提交到分布式节点执行，并设置最长执行时间
            session.commit(2, TimeUnit.HOURS);
        }catch (Exception e){
            throw e;
        }
        //通过输出id读取结果集
        dataSet  = session.readDataSet(outputId);
        // The result is read back by the output id taken before the commit.
        return dataSet;
    }



    /**
     * 分布式计算执行域根据物料在常用物料表中查找常用物料标识数据
     * @param session 分布式执行域实例对象
     * @param calcDataSetX 源数据集
     * @return
     */
    private static DataSetX transProbabilityRecordMaterialGeneral(JobSession session,DataSetX calcDataSetX){
        // Flags materials listed in active general-material records whose entry validity window
        // contains the current time.
        DataSetX dataSetX = calcDataSetX;
        // 常用物料查询过滤
        QFilter filter  = new QFilter("status", "=", "C");
        // Both bounds are inclusive and compared against the current moment at query time.
        filter.and("enable", "=", "1");
        filter.and("entryentity.effectdate", "<=", new Date());
        filter.and("entryentity.losedate",">=",new Date());
        //查询常用物料数据集
        DataSet generalDataSet = QueryServiceHelper.queryDataSet("ProbabilityUtil", "mds_general", "entryentity.customer as customer,entryentity.actype as actype,entryentity.material as material",  new QFilter[]{filter}, null);
        //常用物料数据集转化为输入数据源
        DataSetInput generalDataSetInput = new DataSetInput(generalDataSet);
        //数据集转换为分布式计算数据集
        DataSetX generalDataSetX = session.fromInput(generalDataSetInput);

        //添加是否常用物料字段
        if (!MdsAlgoUtils.existField(dataSetX.getRowMeta(),"isgeneral")){
            // The false default is added before the co-group so
            // HisUseResultMaterialGeneralCoGroupFunction receives a row meta that already has
            // isgeneral.
            dataSetX = dataSetX.addFields(new Field[]{new Field("isgeneral",DataType.BooleanType)},new Object[]{false});
        }
        //判断是否常用物料
        dataSetX  = dataSetX.coGroup(generalDataSetX,new HisUseResultMaterialGeneralCoGroupFunction(dataSetX.getRowMeta(),generalDataSetX.getRowMeta())).on("material", "material");

        // The co-group pairs rows and general-material rows by material only; customer and
        // aircraft type reach the function as columns.
        return dataSetX;
    }


    /**
     * 明细字段集
     *
     * @return
     */
    public static String getDetailSelectField(){
        // Builds a comma-separated list of 18 detail columns in a fixed order, suitable as a query
        // select string.
        List<String> selectFields = new LinkedList<>();
        selectFields.add("customer");
        selectFields.add("actype");
        selectFields.add("checktype");
        selectFields.add("planno");
        selectFields.add("materialtype");
        selectFields.add("material");
        selectFields.add("unit");
        selectFields.add("qty");
        selectFields.add("usedate");
        selectFields.add("beforematerial.number");
        selectFields.add("beforematerial.name");
        selectFields.add("beforeunit.name");
        selectFields.add("materialchange");
        selectFields.add("atachapterno");
        selectFields.add("conmtypename");
        selectFields.add("conmtypenumber");
        selectFields.add("conmtypeid");
        selectFields.add("supplyresp");
        return String.join(",",selectFields);
    }

    /**
     * 当前日期最近12个月时间段
     * @return
     */
    public static Map<String,Object> getLate12Month(){
        // Returns the twelve whole months before the current one: endDate is midnight on the first
        // day of the current month, and startDate is the same instant twelve months earlier, in
        // the default time zone.
        Map<String,Object> params = new HashMap<>(16);
        //提报日期离当前操作日加载最近12个月时间段内测提报计划
        Calendar c = Calendar.getInstance();
        // *** 设置到月初***
        c.set(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date endDate = c.getTime();
        // Adding -12 months to the month start keeps day 1, so the window is exactly twelve months
        // long.
        c.add(Calendar.MONTH,-12);
        Date startDate = c.getTime();

        params.put("startDate",startDate);
        params.put("endDate",endDate);
        return params;
    }


    /**
     * Returns one whole month: offset 0 gives the current month, 1 the next, -1 the previous.
     * startDate is that month's first midnight and endDate is the first midnight of the following
     * month.
     */
    public static Map<String,Object> getFutureMonth(int monthOffset){
        Map<String,Object> params = new HashMap<>(16);
        //以当前月偏移指定月数后的整月时间段
        Calendar c = Calendar.getInstance();
        // *** 设置到月初***
        c.set(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The offset is applied after snapping to the first day, so month-length differences never
        // shift the day.
        c.add(Calendar.MONTH,monthOffset);
        Date startDate = c.getTime();
        c.add(Calendar.MONTH,1);
        Date endDate = c.getTime();

        params.put("startDate",startDate);
        params.put("endDate",endDate);
        return params;
    }


    /**
     * 修改历史数据计算状态
     * @param logIds           需要修改的数据ID
     * @param targetCalcStatus 目标状态
     */
    public static void updateHisUseCalcLogCalStatus(List<Object> logIds, String targetCalcStatus) {
        // Loads only the listed fields of mds_hisusecalclog; ids with no record are skipped.
        QFilter qFilter = new QFilter("id", "in", logIds);
        DynamicObject[] ds = BusinessDataServiceHelper.load("mds_hisusecalclog", "id,calstatus,modifier,modifytime",
            new QFilter[] {qFilter});
        // Saves only when at least one record was found, and every loaded record gets the same
        // status, modifier and time.
        if (ds != null && ds.length > 0) {
            for (DynamicObject d : ds) {
                d.set("calstatus", targetCalcStatus);
                d.set("modifier", RequestContext.get().getCurrUserId());
                d.set("modifytime", new Date());
            }
            SaveServiceHelper.update(ds);
        }
    }

    /**
     * 修改一般计划计算状态
     * @param logIds           需要修改的数据ID
     * @param targetCalcStatus 目标状态
     */
    public static void updateGeneralLogCalStatus(List<Object> logIds, String targetCalcStatus) {
        // Same as updateHisUseCalcLogCalStatus, but for mds_generallog records.
        QFilter qFilter = new QFilter("id", "in", logIds);
        DynamicObject[] ds = BusinessDataServiceHelper.load("mds_generallog", "id,calstatus,modifier,modifytime",
            new QFilter[] {qFilter});
        if (ds != null && ds.length > 0) {
            for (DynamicObject d : ds) {
                d.set("calstatus", targetCalcStatus);
                d.set("modifier", RequestContext.get().getCurrUserId());
                d.set("modifytime", new Date());
            }
            SaveServiceHelper.update(ds);
        }
    }

    /**
     * 获取计算日志的计算状态
     * @param logId   日志ID
     * @param entName 日志实体标识
     * @return
     */
    public static String getProbabilityLogCalStatus(long logId, String entName) {
        // Returns an empty string when no record has that id in the given entity.
        DynamicObject probabilitylog = BusinessDataServiceHelper.loadSingle(logId, entName);
        if (probabilitylog != null) {
            return probabilitylog.getString("calstatus");
        }
        return "";
    }

    /**
     * Returns null when logId is not positive, so callers must check for null before using the
     * set.
     */
    public static DataSet loadGeneralPlan(long logId) {
        DataSet dataSet = null;
        if (logId > 0) {
            // Selects the general plan rows belonging to one log, with the columns from
            // getGeneralPlanSelectFields.
            QFilter qFilter = new QFilter("logid.id", "=", logId);
            List<String> fields = getGeneralPlanSelectFields();
            dataSet = QueryServiceHelper.queryDataSet("TargetMaterialDetailHandler", "mds_generalplan",
                String.join(",", fields), new QFilter[] {qFilter}, null);
        }
        return dataSet;
    }

    /**
     * 一般计划字段
     *
     * @return
     */
    public static List<String> getGeneralPlanSelectFields() {
        // Ten columns in a fixed order, joined by loadGeneralPlan into the select string.
        List<String> list = new LinkedList<>();
        list.add("billno");
        list.add("customer");
        list.add("actype");
        list.add("checktype");
        list.add("acreg");
        list.add("project");
        list.add("projectcreatetime");
        list.add("actualintime");
        list.add("actualleavetime");
        list.add("repaircycle");
        return list;
    }

    /**
     * 加载默认参数
     *
     * @param selectFields
     * @return
     */
    public static DynamicObject loadDefaultMaterialParam(String selectFields) {
        // The default parameter row is the active one with materialgroup 0; queryOne returns a
        // single row for it.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("materialgroup", "=", 0);
        return QueryServiceHelper.queryOne("mds_materialparam", selectFields, new QFilter[]{filter});
    }

    /**
     * 加载物料参数数据集
     *
     * @param selectFields
     * @return
     */
    public static DataSet loadMaterialParam(String selectFields, List<Long> paramIds) {
        // Group-specific parameters are the active rows with a positive materialgroup.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("materialgroup", ">", 0);
        // A non-null list also limits the rows to those groups; null loads all groups.
        if (paramIds != null) {
            filter.and("materialgroup", "in", paramIds);
        }
        return QueryServiceHelper.queryDataSet("ProbabilityUtil", "mds_materialparam", selectFields,
            new QFilter[] {filter}, null);
    }

    /**
     * Restricts a data set to rows whose field is one of ids; null or empty ids leave it
     * unchanged.
     */
    public static DataSet doFilterData(DataSet dataSet, String field, List<Long> ids) {

        RowMeta meta = dataSet.getRowMeta();
        String filterFormat = " %s in (%s) ";
        if (ids != null && ids.size() > 0) {
            if (MdsAlgoUtils.existField(meta, field)) {
                // For field material and ids [7, 9] the filter becomes " material in (7,9) ".
                String idStr = ids.stream().map(String::valueOf).collect(Collectors.joining(","));
                String filter = String.format(filterFormat, field, idStr);
                dataSet = dataSet.filter(filter);
            } else {
                // When ids are given but the column is missing, the always-false condition removes
                // every row.
                dataSet = dataSet.filter(" 1 = 2 ");
            }
        }
        return dataSet;
    }
}
