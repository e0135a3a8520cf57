/*
 * Counts distinct planno values per common-group and dimension combination and returns the count
 * as the decimal column useaccount. It follows the same steps as ACCountHandler apart from the
 * output column name.
 */
package kd.mmc.mds.common.algorithm.handle.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.mmc.mds.common.algorithm.handle.AbstractFieldHandler;

/**
 * 使用规划关闭数(dim) 处理器
 * 
 */
public class UseACCountHandler extends AbstractFieldHandler {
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
        Set<String> calc = new HashSet<>();
        calc.addAll(Arrays.asList(commonGroup));
        calc.addAll(Arrays.asList(dimension));

        // 去重
        Set<String> distinct = new HashSet<>(calc);
        // Only the dedupe fields get planno, so each planno counts once per group. For example,
        // rows P1, P2 and P2 give a useaccount of 2.00.
        distinct.add("planno");

        GroupbyDataSet distinctGroup = dataSet.groupBy(distinct.toArray(new String[0]));
        DataSet distinctData = distinctGroup.finish();
        //按照维度统计记录 条数 即为 使用规划关闭数(dim)
        GroupbyDataSet countGroup = distinctData.groupBy(calc.toArray(new String[0]));
        DataSet result = countGroup.count("account_temp").finish();
        //转换为 BigDecimal 类型
        result = result.addField("account_temp*1.00", "useaccount");
        return result.removeFields(new String[] {"account_temp"});
    }
}
