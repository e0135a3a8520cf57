/*
 * Derives shelf-life data for each material with an AlgoX job. Input rows are cut to distinct
 * materials, passed through ProbabilityUtil.transProbabilityRecordMaterialInventoryInfo in a
 * session, committed, and read back by output id. The output id is taken and the output attached
 * before commit, because the result is fetched by that id once the job ends. The returned rows
 * also gain a lifecontrol column.
 */
package kd.mmc.mds.common.algorithm.handle.impl;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.mmc.mds.common.algorithm.handle.AbstractFieldHandler;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * 保质期
 *
 */
public class ShelfLifeHandler extends AbstractFieldHandler {
    @Override
    public String[] getCalcField() {
        return super.getFieldId();
    }

    @Override
    public String[] getJoinField() {
        return super.getDimension();
    }

    @Override
    public DataSet process(DataSet dataSet) {
        // 按物料去重
        dataSet = dataSet.groupBy(new String[] {"material"}).finish();
        // 创建SDK会话
        JobSession session = AlgoX.createSession("BackupInfoHandler", "process");
        // 将DataSet输入
        DataSetInput dataSetInput = new DataSetInput(dataSet);
        DataSetX dataSetX = session.fromInput(dataSetInput);
        // 处理器执行数据转换逻辑
        dataSetX = ProbabilityUtil.transProbabilityRecordMaterialInventoryInfo(session, dataSetX);
        // 保存结果
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        String outputId = output.getId();
        dataSetX.output(output);
        // 提交执行
        try {
            // Waits with a thirty-minute limit, and any exception from commit reaches the caller
            // unchanged.
            session.commit(30, TimeUnit.MINUTES);
        } catch (Exception e) {
            throw e;
        }
        dataSet = session.readDataSet(outputId);
        // Copies shelflife into a new lifecontrol column, and both stay in the result.
        dataSet = dataSet.addField("shelflife", "lifecontrol");
        return dataSet;
    }

    @Override
    public boolean isJoinCommon() {
        return false;
    }
}
