/*
 * Counts, for each common-group and dimension combination, in how many distinct months usedate
 * falls within the window from ProbabilityUtil.getLate12Month, and returns that as usemonthcount.
 * All combinations from the full input form the left side. Monthly counts from the filtered rows
 * are left-joined onto them, and combinations with no use in the window get 0 instead of null.
 */
package kd.mmc.mds.common.algorithm.handle.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.mmc.mds.common.algorithm.handle.AbstractFieldHandler;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * 近12个月使用频次 处理器
 * 
 */
public class Prev12MonthCountHandler extends AbstractFieldHandler {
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
        String[] dimension = super.getDimension();
        Set<String> allDimension = new HashSet<>(16);
        allDimension.addAll(Arrays.asList(dimension));
        allDimension.addAll(Arrays.asList(getCommonGroup()));

        //保留所有不重复维度组合
        GroupbyDataSet groupbyDataSet = dataSet.copy().groupBy(allDimension.toArray(new String[0]));
        DataSet head = groupbyDataSet.finish();

        // 参数组装到map
        Map<String, Object> params = ProbabilityUtil.getLate12Month();
        //计算最近12个月的记录
        DataSet calcDataSet = dataSet.filter(" usedate >=   startDate  and usedate <  endDate ", params);

        //获取到月份字段
        calcDataSet = calcDataSet.addField("Month(usedate)", "usemonth");
        //按月+维度组合分组再统计
        Set<String> distinctDimension = new HashSet<>(allDimension);
        distinctDimension.add("usemonth");

        GroupbyDataSet distinctGroupByDataSet = calcDataSet.groupBy(distinctDimension.toArray(new String[0]));
        // One row per month is left for each combination. Uses in January twice and March once
        // leave two rows, so usemonthcount becomes 2.
        calcDataSet = distinctGroupByDataSet.finish();

        //再根据维度获取月份记录的条数，即使用多少个月
        groupbyDataSet = calcDataSet.groupBy(allDimension.toArray(new String[0]));
        DataSet right = groupbyDataSet.count("usemonthcount").finish();

        //最终的字段需要 维度和   使用月份数
        JoinDataSet join = head.leftJoin(right);
        for (String field : allDimension) {
            join = join.on(field, field);
        }

        DataSet result = join.select(allDimension.toArray(new String[0]), new String[] {"usemonthcount"}).finish();

        //使用月份数为空时置为0
        allDimension.add("case when usemonthcount is null then 0 else usemonthcount end as usemonthcount");
        result = result.select(allDimension.toArray(new String[0]));
        return result;
    }
}
