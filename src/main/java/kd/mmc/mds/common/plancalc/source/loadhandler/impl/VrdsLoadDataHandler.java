/*
 * Reads the mds_data detail rows of one source version up to the outlook date and selects them
 * directly under the f-prefixed plan column names, with unit precision attached. If
 * setSplitDay(true) was called beforehand and the version's cytype is 1 or 3, the rows first pass
 * through PlanDataSplitReduceGroupFunction with that cycle type. The rows are then handed to the
 * job session.
 */
package kd.mmc.mds.common.plancalc.source.loadhandler.impl;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.algo.PlanDataSplitReduceGroupFunction;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;

/**
 * @类描述 加载子规划数据
 */
public class VrdsLoadDataHandler implements LoadDataHandler {

    private final Object sourcenameId;

    private final Date outlookDate;


    /**
     * Appended verbatim to the select, so each entry must carry its own alias if a plan column
     * name is wanted.
     */
    private final List<String> extFields;
    /**
     * 是否需要日期拆分，默认false
     */
    private boolean splitDay;

    /**
     * 构造方法
     *
     * @param sourcenameId 规划数据id
     * @param outlookDate  外部展望期
     * @param extFields    规划数据 扩展字段
     */
    public VrdsLoadDataHandler(Object sourcenameId, Date outlookDate,  List<String> extFields) {
        this.sourcenameId = sourcenameId;
        this.outlookDate = outlookDate;
        this.extFields = extFields;
    }

    @Override
    public DataSetX loadData(JobSession jobSession) {
        QFilter qFilter = new QFilter("fcvrnnum", "=", sourcenameId);
        // Details dated after outlookDate are excluded in the query.
        qFilter.and(new QFilter("detailentity.datenode", "<=", outlookDate));

        String sql = "id," +
                "detailentity.materialid as fmaterialid,detailentity.baseunit as fbaseunitid,detailentity.datenode as fdatenode," +
                "detailentity.fcqty as ffcqty,detailentity.prodorg as fprodorg," +
                "detailentity.baseunit.precision as fprecision,detailentity.baseunit.precisionaccount as fprecisionaccount";

        if (extFields != null && !extFields.isEmpty()) {
            String extFieldSql = String.join(",", extFields);
            sql = sql.concat(",").concat(extFieldSql);
        }

        // 加载规划数据明细
        DataSet dataSet = QueryServiceHelper.queryDataSet("sourceVrdsData",
                "mds_data",
                sql,
                new QFilter[]{qFilter},
                null);

        if (this.isSplitDay()) {
            // The version record is read only when splitting is requested, to get its cycle type.
            DynamicObject vrds = BusinessDataServiceHelper.loadSingle(sourcenameId, "mds_vrds", "cytype");
            String cytype = vrds.getString("cytype");
            // 仅对指定周期类型做日期拆分
            if ("1".equals(cytype) || "3".equals(cytype)) {
                RowMeta rowMeta = dataSet.getRowMeta();
                dataSet = dataSet.reduceGroup(new PlanDataSplitReduceGroupFunction(rowMeta, cytype));
            }
        }

        DataSetInput dataSetInput = new DataSetInput(dataSet);
        return jobSession.fromInput(dataSetInput);
    }

    public boolean isSplitDay() {
        return splitDay;
    }

    public void setSplitDay(boolean splitDay) {
        this.splitDay = splitDay;
    }
}
