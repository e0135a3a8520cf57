/*
 * Resolves record ids and helper values for the scheduling order pool. The two query methods read
 * an entity, keep one record id per material and creating organization, then return a map keyed
 * "orgId&&materialId" that holds, for each requested organization, its own record or else a record
 * from another organization. Each query method has a single-organization overload that delegates
 * to the list version. The rest of the class builds the order pool field list, truncates or parses
 * dates by a pattern, and picks an organization function number for an organization field.
 */
package kd.mmc.mds.common.orderpool.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 排产订单池帮助类
 *
 */
public class OrderPoolUtil {
    /**
     * Used only by the date helpers, which log a failure's message at info level and return null.
     */
    private static final Log logger = LogFactory.getLog(OrderPoolUtil.class);
    /**
     * Joins organization id and material id into a result key: organization 100 and material 200
     * give "100&&200", so callers must build lookup keys the same way.
     */
    private static final String _SPLIT_ = "&&";
    private static final String ID = "id";

    /**
     * 按物料和组织获取生产信息ID
     */
    public static Map<String, Long> getMftInfoData(List<Long> materialIds,
                                                   Long orgId,
                                                   String selectFields,
                                                   String entityNumber,
                                                   QFilter qFilter) {
        // Wraps the single organization in a one-element list; result keys still carry this
        // organization id.
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        return getMftInfoData(materialIds, orgIds, selectFields, entityNumber, qFilter);
    }

    /**
     * 按物料和组织获取生产信息ID
     */
    public static Map<String, Long> getMftInfoData(List<Long> materialIds,
                                                   List<Long> orgIds,
                                                   String selectFields,
                                                   String entityNumber,
                                                   QFilter qFilter) {
        Map<String, Long> basedatas = new HashMap<>(materialIds.size());
        // Production info rows are matched on the masterid column, whereas getBaseData matches on
        // material; rows must also have status "C" and enable "1".
        QFilter qFilterMater = new QFilter("masterid", "in", materialIds);
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        // Adds the platform's base data filter for the requested organizations, so only rows that
        // filter allows for them are read.
        QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgIds, true);
        // createorg is appended so it can be read by name below. The caller's selectFields must
        // list the record id first and the material id second, because rows are read by position 0
        // and 1.
        selectFields = selectFields + ",createorg";
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilterMater);
        qFilters.add(qFilterStatus);
        qFilters.add(qFilterEnable);
        qFilters.add(qFilterOrg);
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
        // Maps material id to a map of creating organization id to the smallest record id seen for
        // that pair.
        Map<Long, Map<Long, Long>> materialCreateOrgBaseDatas = new HashMap<>();
        // Try-with-resources closes the dataset even if reading a row throws.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(OrderPoolUtil.class.getName(), entityNumber, selectFields, qFilters.toArray(new QFilter[0]), null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long id = row.getLong(0);
                Long createorgid = row.getLong("createorg");
                Long materialId = row.getLong(1);
                Map<Long, Long> baseData = materialCreateOrgBaseDatas.computeIfAbsent(materialId, k -> new HashMap<>(16));
                Long baseDataId = baseData.get(createorgid);
                if (baseDataId == null) {
                    baseData.put(createorgid, id);
                } else {
                    // Keeps the smaller id, so rows 305 then 301 for the same material and
                    // creating organization leave 301, whatever order the query returns them in.
                    if (id <= baseDataId) {
                        baseData.put(createorgid, id);
                    } else {
                        baseData.put(createorgid, baseDataId);
                    }
                }
            }
        }
        // Only materials that returned at least one row get entries; a requested material with no
        // rows is absent from the result.
        for (Map.Entry<Long, Map<Long, Long>> materialCreateOrgBaseData : materialCreateOrgBaseDatas.entrySet()) {
            Long materialId = materialCreateOrgBaseData.getKey();
            Map<Long, Long> createOrgBaseData = materialCreateOrgBaseData.getValue();
            for (Long orgId : orgIds) {
                Long baseDataId = createOrgBaseData.get(orgId);
                // When the organization created no record for this material, the first nonzero id
                // among the other creating organizations is used. That choice follows HashMap
                // iteration order, so with several candidates which one wins is not fixed.
                if (baseDataId == null || baseDataId == 0) {
                    for (Long id : createOrgBaseData.values()) {
                        if (id == null || id == 0) {
                            continue;
                        } else {
                            baseDataId = id;
                            break;
                        }
                    }
                }
                // An entry is written for every requested organization. Its value stays null only
                // if all ids for the material are null or zero.
                basedatas.put(orgId + _SPLIT_ + materialId, baseDataId);
            }
        }
        return basedatas;
    }

    /**
     * 获取物料清单信息
     */
    public static Map<String, Long> getBaseData(List<Long> materialIds, List<Long> orgIds, String selectFields, String entityNumber, QFilter qFilter) {
        // Same two-pass approach as getMftInfoData, differing only in filtering materials on the
        // material column.
        Map<String, Long> basedatas = new HashMap<>(materialIds.size());
        QFilter qFilterMater = new QFilter("material", "in", materialIds);
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgIds, true);
        selectFields = selectFields + ",createorg";
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilterMater);
        qFilters.add(qFilterStatus);
        qFilters.add(qFilterEnable);
        qFilters.add(qFilterOrg);
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
        Map<Long, Map<Long, Long>> materialCreateOrgBaseDatas = new HashMap<>();
        // As in getMftInfoData, column 0 must be the record id and column 1 the material id.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(OrderPoolUtil.class.getName(), entityNumber, selectFields, qFilters.toArray(new QFilter[0]), null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long id = row.getLong(0);
                Long createorgid = row.getLong("createorg");
                Long materialId = row.getLong(1);
                Map<Long, Long> baseData = materialCreateOrgBaseDatas.computeIfAbsent(materialId, k -> new HashMap<>(16));
                Long baseDataId = baseData.get(createorgid);
                if (baseDataId == null) {
                    baseData.put(createorgid, id);
                } else {
                    // Ties and smaller ids replace the stored id, so the lowest id per material
                    // and creating organization survives.
                    if (id <= baseDataId) {
                        baseData.put(createorgid, id);
                    } else {
                        baseData.put(createorgid, baseDataId);
                    }
                }
            }
        }
        for (Map.Entry<Long, Map<Long, Long>> materialCreateOrgBaseData : materialCreateOrgBaseDatas.entrySet()) {
            //物料
            Long materialId = materialCreateOrgBaseData.getKey();
            Map<Long, Long> createOrgBaseData = materialCreateOrgBaseData.getValue();
            for (Long orgId : orgIds) {
                //找到组织最佳匹配的BOM,如果没有就找到其他的BOM
                Long baseDataId = createOrgBaseData.get(orgId);
                if (baseDataId == null || baseDataId == 0) {
                    // Falls back to another organization's record when this one has none, taking
                    // the first nonzero id in hash order.
                    for (Long id : createOrgBaseData.values()) {
                        if (id == null || id == 0) {
                            continue;
                        } else {
                            baseDataId = id;
                            break;
                        }
                    }
                }
                // The key format must match the one getMftInfoData produces, so callers can use
                // the same lookup code for both.
                basedatas.put(orgId + _SPLIT_ + materialId, baseDataId);
            }
        }
        return basedatas;
    }

    /**
     * 获取物料清单信息
     */
    public static Map<String, Long> getBaseData(List<Long> materialIds,
                                                Long orgId,
                                                String selectFields,
                                                String entityNumber,
                                                QFilter qFilter) {
        // Delegates to the list version with a one-element list; the result holds at most one
        // entry per material.
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        return getBaseData(materialIds, orgIds, selectFields, entityNumber, qFilter);
    }

    /**
     * 获取基础字段
     */
    public static String getSelectFields() {
        // Builds a comma-separated list with id first; the last field is appended without a
        // separator, so no trailing comma remains.
        StringBuilder fields = new StringBuilder();
        fields.append(ID).append(',');//ID
        fields.append("salorg").append(',');//销售组织
        fields.append("operator").append(',');//业务员
        fields.append("customer").append(',');//客户
        fields.append("salbillid").append(',');//销售订单ID
        fields.append("salbillno").append(',');//销售订单编号
        fields.append("salbillseq").append(',');//销售订单行号
        fields.append("salbillentryid").append(',');//销售订单分录ID
        fields.append("billtype").append(',');//单据类型
        fields.append("billstatus").append(',');//单据状态
        fields.append("material").append(',');//物料ID
        fields.append("configuredcode").append(',');//配置代码
        fields.append("baseunit").append(',');//基本单位
        fields.append("reqqty").append(',');//需求数量
        fields.append("deliverydate").append(',');//交期
        fields.append("tracknumber").append(',');//跟踪号
        fields.append("closestatus").append(',');//关闭状态
        fields.append("rowclosestatus").append(',');//行关闭状态
        fields.append("proorg").append(',');//生产组织
        fields.append("prearrangedstatus").append(',');//是否已预排产
        fields.append("preorder").append(',');//已预排工单
        fields.append("scheduledprostatus").append(',');//是否已排产跟踪
        fields.append("scheduledproqty").append(',');//已排产跟踪数量
        fields.append("plannedonlinedate").append(',');//计划上线日期
        fields.append("plannedenddate").append(',');//计划完工日期
        fields.append("invalidstatus");//无效状态
        return fields.toString();
    }

    /**
     * 格式化日期
     */
    public static Date getFormDate(Date date, String formStr) {
        // A new formatter is made per call, so no formatter state is shared between threads.
        SimpleDateFormat sim = new SimpleDateFormat(formStr);
        Date formDate = null;
        try {
            // Formatting then parsing drops every field the pattern lacks: with "yyyy-MM-dd", a
            // time of 15:30 comes back as midnight of the same day.
            String forms = sim.format(date);
            formDate = sim.parse(forms);
        } catch (Exception e) {
            // The exception is only logged, so callers get null and must check for it before using
            // the date.
            logger.info(e.getMessage());
        }
        return formDate;
    }

    /**
     * 格式化日期
     */
    public static Date getFormDate(String dateStr, String formStr) {
        SimpleDateFormat sim = new SimpleDateFormat(formStr);
        Date formDate = null;
        try {
            // Parsing uses the formatter's default leniency; any failure leaves formDate null.
            formDate = sim.parse(dateStr);
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
        return formDate;
    }

    /**
     * 通过组织选择器获取权限方案
     */
    public static String getPermOrgViewSchemeByOrgField(MainEntityType dataEntityType, String orgFieldKey) {
        //业务单元
        final String ORGFUNCID_BIZUNIT = "15";
        OrgProp orgProp = null;
        DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
        if (property instanceof OrgProp) {
            orgProp = (OrgProp) property;
        }
        // A null property also fails the instanceof check above, so both conditions send
        // non-organization fields to the default.
        if (property == null || orgProp == null) {
            return ORGFUNCID_BIZUNIT;
        } else {
            OrgViewSchemeProp orgViewScheme = ((OrgProp) dataEntityType.getProperty(orgFieldKey)).getOrgViewScheme();
            // A view scheme number that is present and nonempty takes priority over the property's
            // own organization function.
            if (orgViewScheme != null) {
                String orgFunc = orgViewScheme.getNumber();
                if (StringUtils.isNotEmpty(orgFunc)) {
                    return orgFunc;
                }
            }
            // Used only when the view scheme is missing or has an empty number; an empty value
            // falls back to the default.
            String orgFunc = orgProp.getOrgFunc();
            return StringUtils.isEmpty(orgFunc) ? ORGFUNCID_BIZUNIT : orgFunc;
        }
    }
}
