/*
 * Builds plan-calculation input from one mds_corl record. It collects the source versions named on
 * the record's entries and reads the mds_data detail rows of those versions up to the outlook
 * date. It then inner-joins those rows to the entries, so each quantity is scaled by its entry's
 * propt percentage. The joined rows carry the standard f-prefixed columns, the entry's cytype as
 * curcytype and any extension columns. If setSplitDay(true) was called before loadData, the rows
 * pass through PlanDataSplitReduceGroupFunction before they reach the job session.
 */
package kd.mmc.mds.common.plancalc.source.loadhandler.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.algo.PlanDataSplitReduceGroupFunction;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;

/**
 * @类描述 加载形态转换数据
 */
public class CorlLoadDataHandler implements LoadDataHandler {

    private final Object sourcenameId;

    private final Date outlookDate;

    /**
     * Raw mds_data field expressions appended to the detail query; the join select reaches them
     * only through the names listed in extAlias.
     */
    private final List<String> extFields;

    /**
     * Column names added to the join select; addAll needs a non-null list, so pass an empty list
     * when there are no extensions.
     */
    private final List<String> extAlias;

    /**
     * 是否需要日期拆分，默认false
     */
    private boolean splitDay;

    /**
     * 构造方法
     *
     * @param sourcenameId 形态转换数据id
     * @param outlookDate  外部展望期
     * @param extFields    mds_data 扩展字段
     * @param extAlias     规划数据的扩展字段 别名
     */
    public CorlLoadDataHandler(Object sourcenameId, Date outlookDate, List<String> extFields, List<String> extAlias) {
        this.sourcenameId = sourcenameId;
        this.outlookDate = outlookDate;
        this.extFields = extFields;
        this.extAlias = extAlias;
    }

    @Override
    public DataSetX loadData(JobSession jobSession) {

        // 加载形态转换数据
        DynamicObject corl = BusinessDataServiceHelper.loadSingleFromCache(sourcenameId, "mds_corl", "id,entryentity,entryentity.srcvrnnum");
        DynamicObjectCollection entryentity = corl.getDynamicObjectCollection("entryentity");
        // Distinct source version ids across all entries; a version referenced by several entries
        // is queried once here but still joins once per entry below.
        Set<Long> vrdsSet = entryentity.stream().map(m -> m.getLong("srcvrnnum.id")).collect(Collectors.toSet());

        // 加载形态变换关联子规划数据
        QFilter qFilter = new QFilter("id", "=", sourcenameId);
        String corlSql = "id as corID,entryentity,entryentity.srcvrnnum,entryentity.propt,entryentity.srcvrnnum.cytype as curcytype";
        // One row per entry of this record, keyed by corID and the entry's source version, with
        // its propt percentage and cycle type.
        DataSet corlDataSet = QueryServiceHelper.queryDataSet("corlData", "mds_corl", corlSql, new QFilter[]{qFilter}, null);

        QFilter vrdsIdFilter = new QFilter("fcvrnnum", "in", vrdsSet);
        // Detail rows dated after outlookDate are excluded at query time.
        vrdsIdFilter.and(new QFilter("detailentity.datenode", "<=", outlookDate));

        String sql = "id," +
                "fcvrnnum,detailentity.materialid,detailentity.baseunit,detailentity.datenode,detailentity.fcqty," +
                "detailentity.prodorg,detailentity.baseunit.precision,detailentity.baseunit.precisionaccount";
        if (extFields != null && !extFields.isEmpty()) {
            String extFieldSql = String.join(",", extFields);
            sql = sql.concat(",").concat(extFieldSql);
        }
        // 加载数据
        DataSet dataSet = QueryServiceHelper.queryDataSet("sourceVrdsData", "mds_data", sql, new QFilter[]{vrdsIdFilter}, null);

        // The INNER join drops data rows whose version has no entry; a version listed on two
        // entries yields each data row twice, once per propt.
        JoinDataSet joinDataSet = dataSet.join(corlDataSet, JoinType.INNER);

        joinDataSet.on("fcvrnnum", "entryentity.srcvrnnum");

        List<String> listField = new ArrayList<>(16);
        listField.add("id");
        listField.add("detailentity.materialid as fmaterialid");
        listField.add("detailentity.baseunit as fbaseunitid");
        listField.add("detailentity.datenode as fdatenode");
        // propt is a percentage: fcqty 250 with propt 40 gives ffcqty 250*40/100 = 100.
        listField.add("detailentity.fcqty*entryentity.propt/100 as ffcqty");
        listField.add("detailentity.prodorg as fprodorg");
        listField.add("detailentity.baseunit.precision as fprecision");
        listField.add("detailentity.baseunit.precisionaccount as fprecisionaccount");
        listField.add("curcytype");
        listField.addAll(extAlias);

        dataSet = joinDataSet.select(listField.toArray(new String[0])).finish();

        // Splitting here passes a null cycle type, unlike the per-version cycle type the
        // single-version loader passes.
        if (this.isSplitDay()) {
            RowMeta rowMeta = dataSet.getRowMeta();
            dataSet = dataSet.reduceGroup(new PlanDataSplitReduceGroupFunction(rowMeta, null));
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
