/*
 * Loads material transformation rules and applies them to calculation rows.
 */
package kd.mmc.mds.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.mservice.algox.MaterialTransformMapFunction;

public class MDSTransformUtil {


    public static DataSet buildTransformDataSet(List<Long> targetMaterialIds){
        // Only rules with status C and enable 1 are loaded, and a non-empty list narrows them to
        // the given target materials. The coefficient is afternum divided by beforenum, so 2
        // before and 6 after gives 3.
        QFilter filter = new QFilter("status", "=","C");
        filter.and("enable","=","1");
        if(targetMaterialIds != null && targetMaterialIds.size()>0){
            filter.and("materielafter","in",targetMaterialIds);
        }
        DataSet transformDataSet = QueryServiceHelper.queryDataSet("MDSTransformUtil",
                "mds_transform", "materielafter as aftermateriel ,materielbefore as beforemateriel,unitbefore as beforeunit,unitafter as afterunit,afternum/beforenum as coefficient", new QFilter[] { filter },
                null);
        return transformDataSet;
    }

    public static DataSetX transProbabilityRecordTransform(JobSession session, DataSetX calcDataSetX){
        DataSetX dataSetX = calcDataSetX;
        DataSet transformDataSet = buildTransformDataSet(null);
        DataSetInput transformDataSetInput = new DataSetInput(transformDataSet);
        DataSetX transformDataSetX = session.fromInput(transformDataSetInput);
        // The left join keeps every calculation row. Rows matching a rule on both material and
        // unit gain aftermateriel, afterunit and coefficient, while other rows carry nulls there.
        // MaterialTransformMapFunction then maps each row.
        dataSetX = dataSetX.leftJoin(transformDataSetX).on("material", "beforemateriel")
                .on("unit", "beforeunit")
                .select(MdsAlgoUtils.getAllField(dataSetX.getRowMeta()),
                        "aftermateriel,afterunit,coefficient".split(","));
        return dataSetX.map(new MaterialTransformMapFunction(dataSetX.getRowMeta()));
    }
}
