/*
 * Turns a row's auxiliary-property (flex field) value into a JSON object that maps each
 * sub-property's display name to either a text value or a {name, number} map. getAuxProp calls
 * toJSONObject, which reads the flex entity type, loads referenced basedata through
 * loadFlexBasedataObj, and orders the result with reSort. Each instance keeps several caches that
 * live as long as it does: metadata subtypes, loaded basedata, per-type name-version flags and
 * finished JSON per primary key. The constructor's three field keys must name the row's flex
 * property, its material basedata property and the entity used to build the FlexEntityTypeReader.
 */
package kd.mmc.mds.common.plandata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.nameversion.NameVersionService;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.operate.webapi.FlexEntityTypeReader;
import kd.bos.form.util.ExportNameVersionHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PlanDataAuxpropertyHelper {
    private static Log log = LogFactory.getLog(PlanDataAuxpropertyHelper.class);
    private String auxpropertyField;
    private String materialField;
    private String entityId;
    //构造函数
    public PlanDataAuxpropertyHelper(String auxpropertyField, String materialField, String entityId){
        this.auxpropertyField = auxpropertyField;
        this.materialField = materialField;
        this.entityId = entityId;
    }
    // 缓存，减少重复加载
    private Map<String, BasedataEntityType> flexRefBDTypes = new HashMap<>();
    /**
     * Outer key is the subtype's extend name (or its name); inner key is id followed by a
     * version-date suffix.
     */
    private Map<String, Map<Object, DynamicObject>> flexBasedataObjs = new HashMap<>();
    /**
     * Per-type name-version flag; toJSONObject may also set the outer entity type to true when a
     * nested basedata type is versioned.
     */
    private Map<String, Boolean> flexBaseDataNameVersionOpenStatus = new HashMap<>(16);
    private static final int FLEX_JSON_OBJ_MAX_SIZE = 1000;
    /**
     * Access-ordered LinkedHashMap, so every get refreshes an entry; once a put makes the size
     * 1001, the least recently used entry is dropped.
     */
    private Map<Object, JSONObject> flexJsonObjs = new LinkedHashMap<Object, JSONObject>(FLEX_JSON_OBJ_MAX_SIZE, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, JSONObject> pEldest) {
            return size() > FLEX_JSON_OBJ_MAX_SIZE;
        }
    };
    
    /**
     * Created lazily on first use, because the row type is needed before a read.
     */
    private FlexEntityTypeReader flexEntityTypeReader;

    /**
     * 将自定义辅助属性转换为JSON对象
     * @param activeRow
     * @param value
     * @return
     */
    public JSONObject toJSONObject(DynamicObject activeRow, DynamicObject value) {
        Object pkValue = value.getPkValue();

        // 判断基础资料是否开启了名称版本控制
        boolean  enableNameVersionControl = this.isEnableNameVersionControl(value.getDataEntityType().getName());

        // The get also moves this key to most-recently-used, even when the result is then ignored
        // for a versioned type.
        JSONObject flexValMap = flexJsonObjs.get(pkValue);
        // 开启名称版本控制时，不同版本所取的名称不同，所以不能只根据pkValue取缓存
        if (flexValMap != null && !enableNameVersionControl) {
            return flexValMap;
        }

        // 获取辅助属性，flexObj
        String json = SerializationUtils.toJsonString(value);
        JSONObject flexJsonObj = JSONArray.parseObject(json);
        FlexProp flexProp = (FlexProp) activeRow.getDynamicObjectType().getProperty(this.auxpropertyField);
        BasedataProp parentBdProp = (BasedataProp) activeRow.getDynamicObjectType().getProperty(this.materialField);
        DynamicObject parentBdObj = activeRow.getDynamicObject(this.materialField);//获得物料对象
        // 当parentBdObj为空时，直接返回原始的辅助属性数据
        if (parentBdObj == null) {
            // This raw serialized form is returned without being cached.
            return flexJsonObj;
        }

        // 获取辅助属性类型flexEntityType
        Map<String, Object> valueMap = SerializationUtils.fromJsonString(flexJsonObj.getString("value"), Map.class);
        // 首次使用时创建 flexEntityTypeReader
        if (flexEntityTypeReader == null) {
            flexEntityTypeReader = new FlexEntityTypeReader(entityId);
        }
        FlexEntityType flexEntityType = flexEntityTypeReader.read(flexProp, parentBdProp, parentBdObj);
        // 将自定义辅助属性转换为JSON对象
        flexValMap = new JSONObject();
        for (IDataEntityProperty flexObjectProp : flexEntityType.getProperties()) {
            String name = flexObjectProp.getName();
            // For example, a property named "flex__color" looks up "color" in valueMap; names
            // without "__" are skipped.
            String[] nameSplit = name.split("__");
            if (nameSplit.length > 1) {
                try {
                    Object baseValue = valueMap.get(nameSplit[1]);
                    if (baseValue == null) {
                        continue;
                    }
                    if (flexObjectProp instanceof BasedataProp) {
                        // Ids parsed from JSON as Integer are widened to Long before loading and
                        // cache-key building.
                        if (baseValue instanceof Integer) {
                            baseValue = ((Integer) baseValue).longValue();
                        }

                        // 通过弹性域子属性的复合类型获得基础资料的实际类型
                        BasedataEntityType flexObjectBaseType = (BasedataEntityType) ((BasedataProp) flexObjectProp).getComplexType();

                        // 基础资料开启名称版本控制时，当前辅助属性也按版本取值，不再使用缓存
                        boolean  enableNameVersionControl1=isEnableNameVersionControl(flexObjectBaseType.getName());
                        if (enableNameVersionControl1) {
                            // Marks the outer type as versioned, so later calls for the same type
                            // skip the primary-key cache at the top of this method.
                            flexBaseDataNameVersionOpenStatus.put(value.getDataEntityType().getName(),true);
                        }
                        DynamicObject basedata = loadFlexBasedataObj(flexProp, flexObjectBaseType, baseValue, activeRow);
                        String flexValKey = ((BasedataProp) flexObjectProp).getDisplayName().toString();
                        Map<String, Object> flexPropValMap = new HashMap<>();
                        // 设置基础资料的名称字段和代码字段
                        String namePropKeys = flexObjectBaseType.getNameProperty();
                        if (StringUtils.isNotBlank(namePropKeys)) {
                            List<String> caption = new ArrayList<>();
                            for (String propKey : namePropKeys.split(",")) {
                                Object propV = basedata.get(propKey);
                                if (StringUtils.isNotBlank(propV)) {
                                    caption.add(propV.toString());
                                }
                            }
                            // Joins the non-blank name fields with commas; for example, values
                            // "Red" and "" give "Red".
                            flexPropValMap.put("name", String.join(",", caption));
                        }

                        String numPropKey = flexObjectBaseType.getNumberProperty();
                        if (StringUtils.isNotBlank(numPropKey)) {
                            flexPropValMap.put("number", basedata.get(numPropKey));
                        }
                        
                        flexValMap.put(flexValKey, flexPropValMap);
                    }
                    else if (flexObjectProp instanceof TextProp) {
                        String flexValKey = ((TextProp) flexObjectProp).getDisplayName().toString();
                        flexValMap.put(flexValKey, baseValue);
                    }
                }
                catch (Exception e){
                    log.error(e);
                }
            }
        }
        // Sizes differ whenever entries were skipped (null value, failure, or an unsupported
        // property type); this is only logged when the stack-trace system parameter is on.
        if (SystemParamServiceHelper.isShowStackTrace() && valueMap.size() != flexValMap.size()) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("录入的弹性域数据和组装的弹性域数据不一致：valueMap=", "ExportFlexProp_0", "bos-export", new Object[0])).append(valueMap).append(" <> flexValMap=").append(flexValMap);
            log.error(sb.toString());
        }
        flexValMap = reSort(flexValMap, flexEntityType.getFlexProperties());
        // 保存辅助属性
        flexJsonObjs.put(pkValue, flexValMap);
        return flexValMap;
    }


    /**
     * 加载弹性域引用的基础资料对象（带缓存）
     *
     * @param flexProp
     * @param flexObjectBaseType
     * @param id
     * @param activeRow
     * @return
     */
    private DynamicObject loadFlexBasedataObj(FlexProp flexProp, BasedataEntityType flexObjectBaseType, Object id,DynamicObject activeRow) {
        // The subtype depends on both the flex property and the basedata type, so both go into the
        // key.
        String typeKey = flexProp.getName() + "_" + flexObjectBaseType.getName();
        BasedataEntityType refBDType = flexRefBDTypes.get(typeKey);
        if (refBDType == null) {
            String namePropKeys = flexObjectBaseType.getNameProperty();
            Set<String> selectedFields = new HashSet<>();
            if (StringUtils.isNotBlank(flexObjectBaseType.getNumberProperty())) {
                selectedFields.add(flexObjectBaseType.getNumberProperty());
            }
            if (!StringUtils.isBlank(namePropKeys)) {
                String[] propKeys = namePropKeys.split(",");
                for (String propKey : propKeys) {
                    if (StringUtils.isNotBlank(propKey)) {
                        selectedFields.add(propKey);
                    }
                }
            }
            refBDType = (BasedataEntityType) EntityMetadataCache.getSubDataEntityType(flexObjectBaseType.getName(), selectedFields);
            flexRefBDTypes.put(typeKey, refBDType);
        }

        // Falls back to the type name when the extend name is blank.
        String subExtName = StringUtils.isBlank(refBDType.getExtendName()) ? refBDType.getName() : refBDType.getExtendName();
        if (!flexBasedataObjs.containsKey(subExtName)) {
            flexBasedataObjs.put(subExtName, new HashMap<>());
        }

        String dateStr="";
        Date versionControlDate=null;
        if (isEnableNameVersionControl(refBDType.getName())) {
           versionControlDate = getVersionDate(activeRow,refBDType.getName());
            // Makes the cache key date-specific; for id 100 this gives "100" when versioning is
            // off and "100now" when it is on with no date.
            dateStr+= versionControlDate==null?"now":versionControlDate.toString();
        }
        if (flexBasedataObjs.get(subExtName).containsKey(id+dateStr)) {
            return flexBasedataObjs.get(subExtName).get(id+dateStr);
        }
        else {
            // Loads through the reduced subtype, so only the number and name fields are read.
            DynamicObject flexBaseData= BusinessDataServiceHelper.loadSingleFromCache(id, refBDType);
            if (isEnableNameVersionControl(refBDType.getName())) {
                // Swaps in the name data that is valid at versionControlDate.
                flexBaseData= NameVersionService.getInstance().getNameVersionData(flexBaseData, versionControlDate);
            }
            // Caches the result under the same id+date key that the lookup above uses.
            flexBasedataObjs.get(subExtName).put(id+dateStr, flexBaseData);
            return flexBaseData;
        }
    }


    /**
     * Asks NameVersionService only once per type name; later calls read the map, including entries
     * forced to true by toJSONObject.
     */
    private boolean isEnableNameVersionControl(String dataEntityTypename) {
        Boolean isEnableNameVersionCtl = flexBaseDataNameVersionOpenStatus.get(dataEntityTypename);
        if (isEnableNameVersionCtl == null) {
            isEnableNameVersionCtl = NameVersionService.getInstance().enableNameVersionControl(dataEntityTypename);
            flexBaseDataNameVersionOpenStatus.put(dataEntityTypename, isEnableNameVersionCtl);
        }
        return isEnableNameVersionCtl;
    }

    /**************
     * 获得名称版本控制所用的版本日期，未开启名称版本控制时返回null
     * @param activeRow
     * @param dataEntityTypename
     * @return
     */
    private Date getVersionDate(DynamicObject activeRow, String dataEntityTypename) {//多版本控制
        boolean  enableNameVersionControl = NameVersionService.getInstance().enableNameVersionControl(dataEntityTypename);
        if (enableNameVersionControl) {
            // The version date comes from the row's main entity, not from the entry row itself.
            DynamicObject mainData = ExportNameVersionHandler.getMainData(activeRow);//分录体中主实体数据
            Date nameVersionDate = ExportNameVersionHandler.getNameVersionDate(mainData);
            return nameVersionDate;
        }
        return null;
    }

    /**
     * Rebuilds the map in the order of flexProperties, matching on their locale display names. If
     * no name matches, the original unordered map is returned instead of an empty one.
     */
    private JSONObject reSort(JSONObject flexValMap, List<FlexProperty> flexProperties) {
        // The true argument makes the fastjson object keep insertion order.
        JSONObject jsonObject = new JSONObject(true);
        for (FlexProperty flexProperty : flexProperties) {
            String glName = flexProperty.getName().getLocaleValue();
            if (StringUtils.isNotEmpty(glName) && flexValMap.get(glName) != null) {
                jsonObject.put(glName, flexValMap.get(glName));
            }
        }
        return jsonObject.isEmpty() ? flexValMap : jsonObject;
    }

    /**************************
     * 取辅助属性， 返回：List<String[]>
     * 其中，String[]: [名称,代码,值]
     * @param data
     * @return
     */
    public List<String[]> getAuxProp(DynamicObject data){
        // Returns one [name, number, value] array per entry, and an empty list when the row has no
        // auxiliary property value.
        List<String[]> auxProp = new ArrayList<>(16);
        DynamicObject auxproperty = data.getDynamicObject(this.auxpropertyField);
        if (auxproperty != null) {
            JSONObject auxJson = toJSONObject(data, auxproperty);//获取自定义属性结构数据
            if (auxJson != null) {
                for (Map.Entry<String, Object> flexItem : auxJson.entrySet()) {
                    String[] auxItem = new String[3];
                    auxItem[0] = flexItem.getKey();//辅助属性名称
                    //如果是父级基础资料弹性域字段，是个Map类型
                    Object flexValue = flexItem.getValue();
                    if (flexValue instanceof Map){
                        Map flexMap = (Map)flexValue;
                        // A missing number or name becomes the string "null" through the + ""
                        // concatenation.
                        auxItem[1] = flexMap.get("number") + "";//辅助属性代码
                        auxItem[2] = flexMap.get("name") + "";//辅助属性值
                    } else{
                        //非基础资料弹性字段，取文本或数量
                        auxItem[1] = "";
                        auxItem[2] = flexValue + "";
                    }
                    auxProp.add(auxItem);
                }
            }
        }
        return auxProp;
    }

}
