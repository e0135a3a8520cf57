/*
 * Counts, for each combination of common-group and dimension fields, how many distinct planno
 * values occur, and returns that count as a decimal account column. Rows are first deduplicated on
 * the group fields plus planno, then grouped again without planno and counted, so repeated rows
 * for one planno count only once.
 */
package kd.mmc.mds.common.algorithm.handle.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.mmc.mds.common.algorithm.handle.AbstractFieldHandler;

/**
 * 按规划关闭数(dim) 处理器
 * 
 */
public class ACCountHandler extends AbstractFieldHandler {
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
        String[] commonGroup = super.getCommonGroup();
        String[] dimension = super.getDimension();
        Set<String> group = new HashSet<>(16);
        group.addAll(Arrays.asList(commonGroup));
        group.addAll(Arrays.asList(dimension));
        // Only this copy gets planno, which keeps planno out of the later count grouping. For
        // example, rows P1, P1 and P2 in one group leave two distinct rows, so account is 2.00.
        Set<String> distinct = new HashSet<>(group); //distinct
        distinct.add("planno");
        GroupbyDataSet distinctGroup = dataSet.groupBy(distinct.toArray(new String[0]));
        DataSet distinctData = distinctGroup.finish();
        //按维度统计记录条数
        GroupbyDataSet countGroup = distinctData.groupBy(group.toArray(new String[0]));
        DataSet result = countGroup.count("account_temp").finish();
        // 按规划关闭数 浮点 保留两位小数
        result = result.addField("account_temp*1.00", "account");
        return result.removeFields(new String[] {"account_temp"});
    }
}
