/*
 * Turns a delivery query scheme into per-source field mappings and runs them as one merged query.
 * The factory methods load the scheme and turn each enabled data-source row into a
 * DeliveryBillMapper, which maps target field names to source field paths or formulas. They then
 * reject the scheme through DeliveryQueryValidationUtil before handing out an instance.
 * queryDeliverySet runs one ORM query per mapper, using the mapper's saved filter plus a material
 * filter and aliasing the selected columns to target names. It adds constant bill type and
 * delivery type columns, merges all inputs in one AlgoX job session, appends rundate and
 * deliveryqueryset columns, and reads back the single output. The mappers are built once at
 * creation and reused by every query call.
 */
package kd.mmc.mds.common.deliveryquery;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mds.common.deliveryquery.model.DeliveryBillConst;
import kd.mmc.mds.common.deliveryquery.model.DeliveryBillMapper;

public class DeliveryQueryManger {
    /**
     * The scheme id and record are set by createByDynamicObject before buildDeliveryBillMappers
     * runs, because the builder reads both.
     */
    Object setId;
    DynamicObject setObj;

    /**
     * Private, so instances only come from the factory methods, which always build and validate
     * billMappers.
     */
    private DeliveryQueryManger(){

    }

    /**
     * A null id is rejected here; if the cache lookup finds nothing, createByDynamicObject throws
     * for the null record.
     */
    public static DeliveryQueryManger create(Object setId) throws KDBizException{
        if(setId == null){
            throw new KDBizException(ResManager.loadKDString("发货查询方案版本为空。", "DeliveryQueryManger_0", "mmc-mds-common", new Object[0]));
        }
        DynamicObject setObj = BusinessDataServiceHelper.loadSingleFromCache(setId, "mds_deliveryqueryset");
        return createByDynamicObject(setObj);
    }

    public static DeliveryQueryManger createByDynamicObject(DynamicObject setObj) throws KDBizException {
        if(setObj == null){
            throw new KDBizException(ResManager.loadKDString("发货查询方案为空。", "DeliveryQueryManger_1", "mmc-mds-common", new Object[0]));
        }
        DeliveryQueryManger manger = new DeliveryQueryManger();
        manger.setObj = setObj;
        // setObj and setId must be assigned before the mappers are built, since
        // buildDeliveryBillMapper stamps setId on each mapper.
        manger.setId = setObj.getPkValue();
        manger.billMappers = manger.buildDeliveryBillMappers();
        // The validator appends a message for every failing mapper, so one exception reports all
        // configuration problems at once.
        StringBuilder errMsg = new StringBuilder();
        if(!DeliveryQueryValidationUtil.checkDeliveryQuerySet(manger.billMappers, errMsg)){
            throw new KDBizException(errMsg.toString());
        }
        return manger;
    }

    /**
     * Created once per instance and shared by every queryData call of this manager.
     */
    private ORM orm = ORM.create();

    List<DeliveryBillMapper> billMappers;

    /**
     * 读取发货查询方案解析出单据的映射
     */
    private List<DeliveryBillMapper> buildDeliveryBillMappers() {
        // A reload fallback; on the factory paths setObj is already set, so this runs only if it
        // was cleared.
        if(setObj == null){
            setObj = BusinessDataServiceHelper.loadSingleFromCache(setId, "mds_deliveryqueryset");
        }
        if(setObj == null){
            throw new KDBizException(ResManager.loadKDString("发货查询方案未找到，请检查配置。", "DeliveryQueryManger_2", "mmc-mds-common", new Object[0]));
        }
        DynamicObjectCollection resourceentry = setObj.getDynamicObjectCollection("resourceentry");
        if(resourceentry == null){
            throw new KDBizException(ResManager.loadKDString("“发货查询方案”无发货数据源，请检查配置。", "DeliveryQueryManger_3", "mmc-mds-common", new Object[0]));
        }
        // Only rows whose use flag is set are mapped; having none enabled is a configuration
        // error.
        List<DynamicObject> useResourceentry = resourceentry.stream()
                .filter(o -> o.getBoolean("use")).collect(Collectors.toList());
        if(useResourceentry.size() == 0){
            throw new KDBizException(ResManager.loadKDString("“发货查询方案”发货数据源未启用，请检查配置。", "DeliveryQueryManger_4", "mmc-mds-common", new Object[0]));
        }
        List<DeliveryBillMapper> mappers = new LinkedList<>();
        for (DynamicObject entry : useResourceentry) {
            DynamicObject source = entry.getDynamicObject("resource");
            // Enabled rows without a resource are skipped silently, so fewer mappers than enabled
            // rows can result.
            if(source != null) {
                DeliveryBillMapper mapper = buildDeliveryBillMapper(entry);
                mapper.setDeliveryquerysetId(setId);
                mappers.add(mapper);
            }
        }
        return mappers;
    }

    /**
     * 将单行配置构建发货单据对象
     */
    private DeliveryBillMapper buildDeliveryBillMapper(DynamicObject entry) {
        DeliveryBillMapper mapper = new DeliveryBillMapper();
        DynamicObject source = entry.getDynamicObject("resource");
        String deliverytype = entry.getString("deliverytype");


        // The row's resource and then its billfieldtransfer are reloaded in full by primary key,
        // so the nested entryentity rows and srcbill reference are available.
        source = BusinessDataServiceHelper.loadSingleFromCache(source.getPkValue(), "mrp_resource_dataconf_rgt");
        DynamicObject billfieldtransfer = source.getDynamicObject("billfieldtransfer");
        billfieldtransfer = BusinessDataServiceHelper.loadSingleFromCache(billfieldtransfer.getPkValue(), "mrp_billfieldtransfer");
        DynamicObjectCollection entryentity = billfieldtransfer.getDynamicObjectCollection("entryentity");

        String filter = source.getString("filter_tag");
        String sourceNumber = source.getString("number");
        String sourceName = source.getString("name");
        String entityNumber = billfieldtransfer.getDynamicObject("srcbill").getString("number");
        Object srcbillId = billfieldtransfer.getDynamicObject("srcbill").getPkValue();
        Map<String, String> destRelSrcMap = new HashMap<>(16);
        Map<String, String> destRelConvertTypeMap = new HashMap<>(16);
        for (DynamicObject fieldConf : entryentity) {
            String sourcefieldflag = fieldConf.getString("sourcefieldflag");
            //目标字段
            String destfieldflag = fieldConf.getString("destfieldflag");
            //转换类型
            String converttype = fieldConf.getString("converttype");
            //计算公式
            String calculateexc = fieldConf.getString("calculateexc");
            // With converttype "0" the target maps to the source field path; any other type stores
            // the calculation formula text. If two rows share a destfieldflag, the later row wins.
            if ("0".equals(converttype)) {
                destRelSrcMap.put(destfieldflag, sourcefieldflag);
            } else {
                destRelSrcMap.put(destfieldflag, calculateexc);
            }
            destRelConvertTypeMap.put(destfieldflag, converttype);
        }
        String materialSrc = destRelSrcMap.get("materiel");
        // 如果基本单位，基础单位计算出来为空，默认给一个基本单位=物料.基本单位
        //baseunit 、 unit
        String baseunitSrc = destRelSrcMap.get("unit");
        // Example: materiel mapped to "material" and no unit row gives unit = "material.baseunit";
        // nothing is added when unit is already mapped or material is not.
        if(baseunitSrc == null && materialSrc != null){
            destRelSrcMap.put("unit", materialSrc+".baseunit");
        }

        mapper.setSourceNumber(sourceNumber);
        mapper.setSourceName(sourceName);
        mapper.setDestRelSrcMap(destRelSrcMap);
        mapper.setDestRelConvertTypeMap(destRelConvertTypeMap);
        mapper.setFilters_tag(filter);
        mapper.setEntityNumber(entityNumber);
        mapper.setDeliverytype(deliverytype);
        // The bill type is the source bill's primary key, later written as a constant column on
        // every row of this source.
        mapper.setBilltype(srcbillId);
        return mapper;
    }

    /**
     * 按映射读取所需提货信息
     */
    public DataSet queryDeliverySet(Set<Long> materialIds) {
        // A new job session per call, so each query result comes from its own execution plan.
        JobSession session = AlgoX.createSession("DeliveryQueryManger", "DeliveryQueryManger");

        List<DataSetInput> dataSetInputs = new LinkedList<>();
        for (DeliveryBillMapper mapper : billMappers) {
            String entityNumber = mapper.getEntityNumber();
            // 查询过滤条件
            String filters_tag = mapper.getFilters_tag();
            Object billtype = mapper.getBilltype();
            String deliverytype = mapper.getDeliverytype();
            Map<String, String> destRelSrcMap = mapper.getDestRelSrcMap();
            QFilter filters = buildFilter(filters_tag, entityNumber);
            String selectFields = buildSelect(destRelSrcMap);
            QFilter materialFilters;
            // A null set means no material range and selects only rows whose material is not null;
            // any non-null set, even an empty one, becomes an "in" filter.
            if(materialIds != null) {
                // 物料范围过滤
                String materialSrc = destRelSrcMap.get("materiel");
                materialFilters = new QFilter(materialSrc, "in", materialIds);
            }else{
                String materialSrc = destRelSrcMap.get("materiel");
                materialFilters = new QFilter(materialSrc, "is not null", null);
            }
            // When the scheme's saved filter produces no QFilter, the material filter alone is
            // used.
            if(filters != null){
                filters.and(materialFilters);
            }else {
                filters = materialFilters;
            }
            DataSet dataSet = queryData(entityNumber, filters, selectFields);
            // 新增字段：单据类别，发货类别
            dataSet = dataSet.addFields(new String[]{"'"+billtype+"'", "'"+deliverytype+"'"}, new String[]{"billtype", "deliverytype"});
            dataSetInputs.add(new DataSetInput(dataSet));
        }
        // 合并至同一个执行计划上
        DataSetX dataSetX = session.fromInput(dataSetInputs.toArray(new DataSetInput[0]));
        Field rundateField = new Field("rundate", DataType.DateType);
        Field deliveryquerysetField = new Field("deliveryqueryset", DataType.LongType);
        // rundate starts as null on every row, and deliveryqueryset carries this scheme's id on
        // every row.
        dataSetX = dataSetX.addFields(new Field[]{rundateField, deliveryquerysetField}, new Object[]{null, setId});

        //注册结果输出
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        String outputId = output.getId();
        dataSetX.output(output);

        try {
            // Waits up to ten minutes for the job; any exception propagates to the caller.
            session.commit(10, TimeUnit.MINUTES);
        } catch (Exception e) {
            throw e;
        }

        DataSet dataset = session.readDataSet(outputId);
        return dataset;
    }

    /**
     * 查询数据
     */
    private DataSet queryData(String entityNumber, QFilter filters, String selectFields) {
        return orm.queryDataSet("DeliveryQueryHelper", entityNumber,
                selectFields, new QFilter[]{filters});
    }

    /**
     * 读取所需提货信息
     */
    public DataSet queryDeliverySet() {
        // Without a material range, every row with a non-null material is returned.
        return queryDeliverySet(null);
    }



    /**
     * 组装select
     */
    private String buildSelect(Map<String, String> destRelSrcMap) {
        // One aliased column per required target field. For example, {qty: "baseqty"} yields
        // "baseqty as qty"; a formula value is emitted as the column expression in the same way.
        Set<String> requiredSet = DeliveryBillConst.selectFieldSet;
        StringBuilder buildSelectprop = new StringBuilder();
        for (String field : requiredSet) {
            // The separator goes before every entry except the first.
            if (buildSelectprop.length() > 0) {
                buildSelectprop.append(" , ");
            }
            String sourcefieldflag = destRelSrcMap.get(field);
            buildSelectprop.append(sourcefieldflag).append(" as ").append(field).append(" ");
        }
        return buildSelectprop.toString();
    }

    /**
     * 组装过滤条件
     */
    private QFilter buildFilter(String filter, String entityNumber) {
        FilterCondition filterCondition = new FilterCondition();
        if (!StringUtils.isBlank(filter)) {
            // A blank filter leaves an empty condition; otherwise the stored JSON is parsed into a
            // FilterCondition.
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }
        filterCondition.setFilter(filter);

        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        // May be null, which queryDeliverySet handles by using only the material filter.
        QFilter filters = fb.getQFilter();
        return filters;
    }
}
