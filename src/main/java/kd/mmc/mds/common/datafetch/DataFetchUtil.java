/*
 * Loads a data-fetch scheme record by id from cache and collects the resource ids of its
 * data-source rows whose use flag is set. It fetches one DataSet per source through DataFetcher
 * and unions them into a single DataSet, padding each side with null columns so both carry the
 * same field names. Optionally it tags each source's rows with a constant column holding that
 * source's bill id. getTargetEntityName reads the business entity number from the same cached
 * scheme record.
 */
package kd.mmc.mds.common.datafetch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;

public class DataFetchUtil {
    /**
     * Entity key for scheme records, read by both fetchDataBySetId and getTargetEntityName; the
     * local variable of the same name inside the loop shadows it.
     */
    private static String entityName = "mds_datafetchset";

    /**
     * 获取取数方案明细为所有数据
     */
    public static DataSet fetchDataBySetId(long id) {
        // Passing null skips the source column, because StringUtils.isNotEmpty is false for a null
        // field name.
        return fetchDataBySetId(id, null);
    }

    /**
     * 获取取数方案明细为所有数据
     */
    public static DataSet fetchDataBySetId(long id, String addSrcEntityNameField) {
        // Stays null until the first source is fetched, so a scheme with no enabled sources makes
        // this method return null.
        DataSet dataSet = null;
        // 读取取数方案
        DynamicObject datafetchset = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
        // 读取数据源
        DynamicObjectCollection resourceentity = datafetchset.getDynamicObjectCollection("resourceentity");
        // Only rows with use set to true contribute, in collection order; a resource listed twice
        // is fetched twice.
        List<Long> modelIds = resourceentity.stream().filter(o -> {
            boolean use = o.getBoolean("use");
            return use;
        }).map(o -> o.getLong("resource.id")).collect(Collectors.toList());
        // 读取数据集
        DataFetcher dataFetcher = new DataFetcher();
        for (Long modelId : modelIds) {
            DataSet dsItem = dataFetcher.getDataSet(modelId);
            if(StringUtils.isNotEmpty(addSrcEntityNameField)){
                // The id is wrapped in single quotes below so it becomes a constant string
                // expression; when no configuration is found getSrcEntityName still returns a
                // string, so the column is always added.
                String entityName = getSrcEntityName(modelId);
                // 新增一字段来源实体
                dsItem = dsItem.addField(String.format("'%s'", entityName), addSrcEntityNameField);
            }
            // 第一次循环，赋值给dataSet
            if (dataSet == null) {
                // The first fetched set is taken as-is; continue skips the alignment, which needs
                // two sets to compare.
                dataSet = dsItem;
                continue;
            }
            // 后续循环，需要对齐字段
            RowMeta leftRowMeta = dataSet.getRowMeta();
            RowMeta rightRowMeta = dsItem.getRowMeta();
            Field[] leftFields = leftRowMeta.getFields();
            Field[] rightFields = rightRowMeta.getFields();
            // 取出所有字段名，并且区分左右表字段
            Set<String> allFieldName = new HashSet<>(16);
            Set<String> leftName = new HashSet<>(16);
            Set<String> rightName = new HashSet<>(16);
            for (Field leftField : leftFields) {
                allFieldName.add(leftField.getName());
                leftName.add(leftField.getName());
            }
            for (Field rightField : rightFields) {
                allFieldName.add(rightField.getName());
                rightName.add(rightField.getName());
            }
            for (String fieldName : allFieldName) {
                if (!leftName.contains(fieldName)) {
                    dataSet = dataSet.addNullField(fieldName);
                }
                if (!rightName.contains(fieldName)) {
                    dsItem = dsItem.addNullField(fieldName);
                }
            }
            // select并集
            dataSet = dataSet.select(allFieldName.toArray(new String[0]));
            dsItem = dsItem.select(allFieldName.toArray(new String[0]));
            // The union becomes the new left side, so the next source is aligned against the
            // accumulated, widened field set.
            dataSet = dataSet.union(dsItem);
        }
        return dataSet;
    }

    /**
     * 获取该取数方案对应业务实体的标识
     */
    public static String getTargetEntityName(long id) {
        // 读取取数方案
        DynamicObject datafetchset = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
        // 获取业务实体
        return datafetchset.getString("businessentity.number");
    }

    /**
     * 获取数据源对应的源单实体
     */
    private static String getSrcEntityName(Long modelId) {
        String entityName = "";
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingleFromCache(modelId, "mrp_resource_dataconf_rgt");
        if (dynamicObject != null) {
            // Returns the source bill's id as a string, not its number; when the record is
            // missing, the empty default set above is returned.
            entityName = dynamicObject.getString("billfieldtransfer.srcbill.id");
        }
        return entityName;
    }
}
