/*
 * Reads the enabled, audited plan-data field setting record (entity mds_plandatafieldset) and
 * turns the flags on its entryentity rows into lists of field codes or aliases, or into code/alias
 * maps. Every public method repeats the same steps: resolve a form number, filter on number,
 * enable and status, load one record from cache, then scan the rows in order. getAllFields and
 * getFreezeFields take a form id and send the multi form to the mds_mdsplandata setting, while the
 * rest take a version type that getFormIdFromVerType turns into a form number. Nine methods fall
 * back to a material field when the record or every matching row is missing, so their callers
 * never get an empty result. getAllFields, getFreezeFields, getNewFieldsAlias and
 * getExtAliasRelFields have no such fallback, and the methods share no state.
 */
package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PlanDataFieldsSetter {

    /**
     * Returns the fieldcode of each configured row in row order, whatever its flags, and does not
     * test for blank codes, so a row with no code is added exactly as getString returns it.
     */
    public static List<String> getAllFields(String formId) {
        QFilter filter = new QFilter("number", QCP.equals, formId);
        // The multi-row form reads the same setting record as mds_mdsplandata, so both forms get
        // the same field list. The replacement happens before the two and-conditions so that those
        // conditions are attached to the filter that is actually used.
        if ("mds_mdsplandatamulti".equals(formId)) {
            filter = new QFilter("number", QCP.equals, "mds_mdsplandata");
        }
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        List<String> allFields = new ArrayList<String>(32);
        // A null result means no enabled, audited record matches; the empty list returned next
        // then stands for "nothing configured", not for an error.
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            return allFields;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            allFields.add(dynamicObject.getString("fieldcode"));
        }
        return allFields;
    }

    /**
     * Same lookup as getAllFields but keeps only rows whose isfreeze flag is set; blank codes of
     * frozen rows are still added.
     */
    public static List<String> getFreezeFields(String formId) {
        QFilter filter = new QFilter("number", QCP.equals, formId);
        if ("mds_mdsplandatamulti".equals(formId)) {
            filter = new QFilter("number", QCP.equals, "mds_mdsplandata");
        }
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        List<String> allFreezeFields = new ArrayList<String>(32);
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            return allFreezeFields;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            if (dynamicObject.getBoolean("isfreeze")) {
                allFreezeFields.add(dynamicObject.getString("fieldcode"));
            }

        }
        return allFreezeFields;
    }

    /**
     * "1" gives mds_mdsplandata and "2" gives mds_dpsplandata; "0", null and any other value end
     * on mds_forecastplandata through the initial default, so the explicit "0" branch leaves the
     * result unchanged.
     */
    private static String getFormIdFromVerType(String verType) {
        String formId = "mds_forecastplandata";// 预测
        if ("1".equals(verType)) {// MDS
            formId = "mds_mdsplandata";
        } else if ("2".equals(verType)) {// 部署
            formId = "mds_dpsplandata";
        } else if ("0".equals(verType)) {// 预测
            formId = "mds_forecastplandata";
        }
        return formId;
    }

    /**
     * 数据唯一性控制
     *
     * @param verType
     */
    public static List<String> getUniqueKey(String verType) {
        // Collects the fieldcode of every row flagged isunique, skipping blank codes; the list
        // keeps row order and any duplicates. If the record is missing, or no flagged row has a
        // code, the result is just ["material"]. For example, a setting whose rows are all
        // non-unique still yields ["material"].
        List<String> uniqueKey = new ArrayList<String>(16);
        String formId = getFormIdFromVerType(verType);
        QFilter filter = new QFilter("number", QCP.equals, formId);
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            uniqueKey.add("material");
            return uniqueKey;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            if (dynamicObject.getBoolean("isunique")) {
                String fieldAlias = dynamicObject.getString("fieldcode");
                if (StringUtils.isNotEmpty(fieldAlias)) {
                    uniqueKey.add(fieldAlias);
                }
            }
        }
        if (uniqueKey.size() == 0) {
            uniqueKey.add("material");
        }
        return uniqueKey;
    }

    /**
     * 数据唯一性控制 别名
     *
     * @param verType
     */
    public static List<String> getUniqueKeyAlias(String verType) {
        // Alias twin of getUniqueKey: it reads fieldalias and falls back to "fmaterialid". Each
        // method filters rows on its own, so the two lists line up by position only if every
        // unique row has both a code and an alias; a unique row with a code but a blank alias
        // shifts every later alias one place.
        List<String> uniqueKeyAlias = new ArrayList<String>(16);
        String formId = getFormIdFromVerType(verType);
        QFilter filter = new QFilter("number", QCP.equals, formId);
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            uniqueKeyAlias.add("fmaterialid");
            return uniqueKeyAlias;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            if (dynamicObject.getBoolean("isunique")) {
                String fieldAlias = dynamicObject.getString("fieldalias");
                if (StringUtils.isNotEmpty(fieldAlias)) {
                    uniqueKeyAlias.add(fieldAlias);
                }
            }
        }
        if (uniqueKeyAlias.size() == 0) {
            uniqueKeyAlias.add("fmaterialid");
        }
        return uniqueKeyAlias;
    }

    /**
     * 字段编码与别名的对应关系
     *
     * @param verType
     */
    public static Map<String, String> getDeskFieldRelAlias(String verType) {
        // Maps fieldcode to fieldalias for every row, whatever its flags, keeping only rows where
        // both are non-empty. A repeated code keeps the alias of the last row: rows (qty, fqty)
        // then (qty, fqty2) give {qty=fqty2}. With no usable row the map is
        // {material=fmaterialid}.
        Map<String, String> backFieldRelAlias = new HashMap<String, String>(16);
        String formId = getFormIdFromVerType(verType);
        QFilter filter = new QFilter("number", QCP.equals, formId);
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            backFieldRelAlias.put("material", "fmaterialid");
            return backFieldRelAlias;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            String fieldAlias = dynamicObject.getString("fieldalias");
            String fieldCode = dynamicObject.getString("fieldcode");
            if (StringUtils.isNotEmpty(fieldAlias) && StringUtils.isNotEmpty(fieldCode)) {
                backFieldRelAlias.put(fieldCode, fieldAlias);
            }
        }
        if (backFieldRelAlias.size() == 0) {
            backFieldRelAlias.put("material", "fmaterialid");
        }
        return backFieldRelAlias;
    }

    /**
     * 字段编码与别名的对应关系（fieldcodeb / fieldaliasb）
     *
     * @param verType
     */
    public static Map<String, String> getBackFieldRelAlias(String verType) {
        // Same scan as getDeskFieldRelAlias but over the fieldcodeb and fieldaliasb columns. Its
        // fallback key is materialid rather than material, still mapped to fmaterialid.
        Map<String, String> backFieldRelAlias = new HashMap<String, String>(16);
        String formId = getFormIdFromVerType(verType);
        QFilter filter = new QFilter("number", QCP.equals, formId);
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            backFieldRelAlias.put("materialid", "fmaterialid");
            return backFieldRelAlias;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            String fieldAlias = dynamicObject.getString("fieldaliasb");
            String fieldCode = dynamicObject.getString("fieldcodeb");
            if (StringUtils.isNotEmpty(fieldAlias) && StringUtils.isNotEmpty(fieldCode)) {
                backFieldRelAlias.put(fieldCode, fieldAlias);
            }
        }
        if (backFieldRelAlias.size() == 0) {
            backFieldRelAlias.put("materialid", "fmaterialid");
        }
        return backFieldRelAlias;
    }

    /**
     * 历史数据字段
     *
     * @param verType
     */
    public static List<String> getHisDataKey(String verType) {
        // Same as getUniqueKey but selects rows flagged ishistorydata, again with ["material"] as
        // the fallback.
        List<String> uniqueKey = new ArrayList<String>(16);
        String formId = getFormIdFromVerType(verType);
        QFilter filter = new QFilter("number", QCP.equals, formId);
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            uniqueKey.add("material");
            return uniqueKey;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            if (dynamicObject.getBoolean("ishistorydata")) {
                String fieldAlias = dynamicObject.getString("fieldcode");
                if (StringUtils.isNotEmpty(fieldAlias)) {
                    uniqueKey.add(fieldAlias);
                }
            }
        }
        if (uniqueKey.size() == 0) {
            uniqueKey.add("material");
        }
        return uniqueKey;
    }

    /**
     * 历史数据字段 别名
     *
     * @param verType
     */
    public static List<String> getHisDataKeyAlias(String verType) {
        // Alias counterpart of getHisDataKey: fieldalias of ishistorydata rows, with
        // ["fmaterialid"] as the fallback.
        List<String> uniqueKeyAlias = new ArrayList<String>(16);
        String formId = getFormIdFromVerType(verType);
        QFilter filter = new QFilter("number", QCP.equals, formId);
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            uniqueKeyAlias.add("fmaterialid");
            return uniqueKeyAlias;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            if (dynamicObject.getBoolean("ishistorydata")) {
                String fieldAlias = dynamicObject.getString("fieldalias");
                if (StringUtils.isNotEmpty(fieldAlias)) {
                    uniqueKeyAlias.add(fieldAlias);
                }
            }
        }
        if (uniqueKeyAlias.size() == 0) {
            uniqueKeyAlias.add("fmaterialid");
        }
        return uniqueKeyAlias;
    }

    /**
     * 同步字段 别名
     *
     * @param verType
     */
    public static List<String> getSyncFieldsAlias(String verType) {
        // Collects fieldalias of rows flagged issync in row order, skipping blanks, with
        // ["fmaterialid"] as the fallback.
        List<String> uniqueKeyAlias = new ArrayList<String>(16);
        String formId = getFormIdFromVerType(verType);
        QFilter filter = new QFilter("number", QCP.equals, formId);
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            uniqueKeyAlias.add("fmaterialid");
            return uniqueKeyAlias;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            if (dynamicObject.getBoolean("issync")) {
                String fieldAlias = dynamicObject.getString("fieldalias");
                if (StringUtils.isNotEmpty(fieldAlias)) {
                    uniqueKeyAlias.add(fieldAlias);
                }
            }
        }
        if (uniqueKeyAlias.size() == 0) {
            uniqueKeyAlias.add("fmaterialid");
        }
        return uniqueKeyAlias;
    }

    /**
     * 计算字段 别名
     *
     * @param verType
     */
    public static List<String> getCalcFieldsAlias(String verType) {
        // Reads fieldaliasb, not fieldalias, from rows flagged iscalc. That is the column
        // getBackFieldRelAlias uses for its map values. The fallback is ["fmaterialid"].
        List<String> uniqueKeyAlias = new ArrayList<String>(16);
        String formId = getFormIdFromVerType(verType);
        QFilter filter = new QFilter("number", QCP.equals, formId);
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            uniqueKeyAlias.add("fmaterialid");
            return uniqueKeyAlias;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            if (dynamicObject.getBoolean("iscalc")) {
                String fieldAlias = dynamicObject.getString("fieldaliasb");
                if (StringUtils.isNotEmpty(fieldAlias)) {
                    uniqueKeyAlias.add(fieldAlias);
                }
            }
        }
        if (uniqueKeyAlias.size() == 0) {
            uniqueKeyAlias.add("fmaterialid");
        }
        return uniqueKeyAlias;
    }

    /**
     * 计算字段
     *
     * @param verType
     */
    public static List<String> getCalcFields(String verType) {
        // Reads fieldcodeb of iscalc rows. Its fallback is the alias string "fmaterialid", not a
        // code, so with nothing configured this method and getCalcFieldsAlias return identical
        // lists.
        List<String> uniqueKeyAlias = new ArrayList<String>(16);
        String formId = getFormIdFromVerType(verType);
        QFilter filter = new QFilter("number", QCP.equals, formId);
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            uniqueKeyAlias.add("fmaterialid");
            return uniqueKeyAlias;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            if (dynamicObject.getBoolean("iscalc")) {
                String fieldAlias = dynamicObject.getString("fieldcodeb");
                if (StringUtils.isNotEmpty(fieldAlias)) {
                    uniqueKeyAlias.add(fieldAlias);
                }
            }
        }
        if (uniqueKeyAlias.size() == 0) {
            uniqueKeyAlias.add("fmaterialid");
        }
        return uniqueKeyAlias;
    }

    /**
     * Aliases of rows flagged isnew, with no material fallback. An empty list therefore means the
     * record is missing or no isnew row has an alias.
     */
    public static List<String> getNewFieldsAlias(String verType) {
        List<String> uniqueKeyAlias = new ArrayList<String>(16);
        String formId = getFormIdFromVerType(verType);
        QFilter filter = new QFilter("number", QCP.equals, formId);
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            return uniqueKeyAlias;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            if (dynamicObject.getBoolean("isnew")) {
                String fieldAlias = dynamicObject.getString("fieldalias");
                if (StringUtils.isNotEmpty(fieldAlias)) {
                    uniqueKeyAlias.add(fieldAlias);
                }
            }
        }
        return uniqueKeyAlias;
    }

    /**
     * Maps in the reverse direction, fieldalias to fieldcode, for isnew rows. Only the alias is
     * tested, so a row with a blank code is stored with that blank value. A repeated alias keeps
     * the last row's code, and the map is empty when nothing matches.
     */
    public static Map<String, String> getExtAliasRelFields(String verType) {
        Map<String, String> uniqueKeyAlias = new HashMap<>(16);
        String formId = getFormIdFromVerType(verType);
        QFilter filter = new QFilter("number", QCP.equals, formId);
        filter.and("enable", QCP.equals, "1");// 启用标志 1
        filter.and("status", QCP.equals, "C");// 已审核
        DynamicObject fieldSetting = BusinessDataServiceHelper.loadSingleFromCache("mds_plandatafieldset",
                new QFilter[] { filter });
        if (fieldSetting == null) {
            return uniqueKeyAlias;
        }
        DynamicObjectCollection entryentity = fieldSetting.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            if (dynamicObject.getBoolean("isnew")) {
                String fieldAlias = dynamicObject.getString("fieldalias");
                String fieldCode = dynamicObject.getString("fieldcode");
                if (StringUtils.isNotEmpty(fieldAlias)) {
                    uniqueKeyAlias.put(fieldAlias,fieldCode);
                }
            }
        }
        return uniqueKeyAlias;
    }
}
