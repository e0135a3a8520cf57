/*
 * Reads mds_fnreport rows that belong to the source named on the given bill, have no setoff
 * quantity, have a non-zero forecast quantity and are dated up to the outlook date. The bill's
 * setoffverid, when set, further limits them to that version. The column list comes from a base
 * map of output names to field paths, which extension plugins registered under
 * MDS_PLANCALC_MDSDATARELFN_EXT can add to or override. The result goes to the job session, dates
 * pass through DayTransformMapFunction, and fprodorg is added as 0.
 */
package kd.mmc.mds.common.plancalc.source.loadhandler.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.ext.MdsDataRelFnFieldExt;
import kd.mmc.mds.common.plancalc.ext.MdsDataRelFnFieldExtDefaultImpl;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;
import kd.mmc.mds.mservice.algox.DayTransformMapFunction;

/**
 * @类描述 抵消需求数据取数器
 */
public class SetoffLoadDataHandler implements LoadDataHandler {

    /**
     * Calc-set bill: its entity type name picks the source field, and its setoffverid narrows the
     * query.
     */
    private DynamicObject dynamicObject;

    private Date outlookDate;

    public SetoffLoadDataHandler(DynamicObject dynamicObject, Date outlookDate) {
        this.dynamicObject = dynamicObject;
        this.outlookDate = outlookDate;
    }

    @Override
    public DataSetX loadData(JobSession jobSession) {
        // The source is "sourcename" on mds_rplancal and "forecast" elsewhere, as SourceDataSetBuilder reads it.
        String sourceField = "mds_rplancal".equals(dynamicObject.getDataEntityType().getName()) ? "sourcename" : "forecast";
        Object sourcenameId = dynamicObject.getDynamicObject(sourceField).getPkValue();
        DynamicObject setoffverid = dynamicObject.getDynamicObject("setoffverid");


        QFilter qFilter = new QFilter("setid", "=", sourcenameId);
        qFilter.and(new QFilter("setoffqty", "=", 0));
        qFilter.and(new QFilter("forecastqty", "!=", 0));
        qFilter.and(new QFilter("fordate", "<=", outlookDate));

        // A null setoffverid means rows of every setoff version are read.
        if (setoffverid != null) {
            qFilter.and(new QFilter("setoffverid", "=", setoffverid.getPkValue()));
        }

        // Keys are output column names and values are mds_fnreport field paths; each entry becomes
        // value as key in the select.
        Map<String, String> mdsDataRelFn = new HashMap<>(16);
        mdsDataRelFn.put("id", "id");
        mdsDataRelFn.put("fmaterialid", "materialid");
        mdsDataRelFn.put("fbaseunitid", "materialid.baseunit");
        mdsDataRelFn.put("fdatenode", "fordate");
        // The quantity column comes from execqty, while the filter tests forecastqty and
        // setoffqty.
        mdsDataRelFn.put("ffcqty", "execqty");
        mdsDataRelFn.put("fprecision", "materialid.baseunit.precision");
        mdsDataRelFn.put("fprecisionaccount", "materialid.baseunit.precisionaccount");

        // 获取扩展插件
        PluginProxy<MdsDataRelFnFieldExt> pluginProxy = PluginProxy.create(
                new MdsDataRelFnFieldExtDefaultImpl(),
                MdsDataRelFnFieldExt.class,
                "MDS_PLANCALC_MDSDATARELFN_EXT",
                null);
        // The result may be null or hold null maps; both are skipped below.
        List<Map<String, String>> results = pluginProxy.callReplaceIfPresent(MdsDataRelFnFieldExt::getMdsDataRelFnExtMap);

        // 如果有返回
        if (results != null && !results.isEmpty()) {

            // Maps are merged in order with putAll, so a later map overrides an earlier one, and
            // any map may replace a base key such as ffcqty.
            for (Map<String, String> map : results) {
                if (map != null) {
                    // 添加扩展映射
                    mdsDataRelFn.putAll(map);
                }
            }

        }

        String selectFields = mdsDataRelFn.entrySet().stream().map(entry -> entry.getValue() + " as " + entry.getKey()).collect(Collectors.joining(","));

        DataSet dataSet = QueryServiceHelper.queryDataSet("fnReport", "mds_fnreport", selectFields,
                new QFilter[]{qFilter}, null);

        DataSetInput dataSetInput = new DataSetInput(dataSet);
        DataSetX dataSetX = jobSession.fromInput(dataSetInput);

        // 处理日期标准化
        dataSetX = dataSetX.map(new DayTransformMapFunction(dataSetX.getRowMeta(), "fdatenode"));

        // fprodorg is not selected from the report, so it is added as a constant 0.
        dataSetX = dataSetX.addFields(new Field[]{
                new Field("fprodorg", DataType.LongType)}, new Object[]{
                0L
        });

        return dataSetX;
    }
}
