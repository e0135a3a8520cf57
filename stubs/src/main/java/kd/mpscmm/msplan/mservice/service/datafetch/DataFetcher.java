// Stands in for the sister module: loads the data set of a configured data source.
package kd.mpscmm.msplan.mservice.service.datafetch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A data source (mrp_resource_dataconf_rgt) names a field transfer (mrp_billfieldtransfer): the
 * source entity, and per destination field a source field ("0"), a field named in calculateexc
 * ("4"), a constant ("3") or a formula over the source fields (others). Its filter_tag limits the rows.
 */
public class DataFetcher {

    public DataSet getDataSet(Long modelId) {
        DynamicObject conf = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", "id,filter_tag,billfieldtransfer",
                new QFilter[] {new QFilter("id", "=", modelId)});
        if (conf == null) {
            throw new IllegalArgumentException("no data source mrp_resource_dataconf_rgt " + modelId);
        }
        DynamicObjectCollection maps = QueryServiceHelper.query("mrp_billfieldtransfer",
                "srcbill.id,entryentity.destfieldflag,entryentity.sourcefieldflag,entryentity.converttype,"
                        + "entryentity.calculateexc",
                new QFilter[] {new QFilter("id", "=", conf.getLong("billfieldtransfer"))});
        if (maps.isEmpty()) {
            throw new IllegalArgumentException("no field transfer for data source " + modelId);
        }
        String entity = maps.get(0).getString("srcbill.id");
        List<String> select = new ArrayList<>();
        for (DynamicObject map : maps) {
            String dest = map.getString("entryentity.destfieldflag");
            if (dest == null || dest.trim().isEmpty()) {
                continue;
            }
            String type = map.getString("entryentity.converttype");
            String exc = map.getString("entryentity.calculateexc");
            String src = "0".equals(type) ? map.getString("entryentity.sourcefieldflag")
                    : "3".equals(type) ? literal(exc) : exc;
            select.add((src == null || src.trim().isEmpty() ? "null" : src.trim()) + " as " + dest.trim());
        }
        return QueryServiceHelper.queryDataSet(DataFetcher.class.getName(), entity, String.join(",", select),
                new QFilter[] {filter(entity, conf.getString("filter_tag"))}, null);
    }

    private static String literal(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "null";
        }
        String v = value.trim();
        return v.matches("-?\\d+(\\.\\d+)?") ? v : "'" + v.replace("'", "''") + "'";
    }

    private static QFilter filter(String entity, String filterTag) {
        if (filterTag == null || filterTag.trim().isEmpty()) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entity), condition);
        builder.buildFilter(false);
        return builder.getQFilter();
    }
}
