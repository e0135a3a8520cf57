/*
 * Joins the distinct atachapterno values of each common-group and dimension combination into one
 * concatenated atachapterno string. A first grouping that includes atachapterno removes duplicate
 * chapter numbers, so the second grouping, without it, concatenates each value once per group.
 */
package kd.mmc.mds.common.algorithm.handle.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.mmc.mds.common.algorithm.handle.AbstractFieldHandler;

/**
 * ata no 合并处理字符串array
 * 
 */
public class ATANoHandler extends AbstractFieldHandler {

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

        Set<String> distinct = new HashSet<>(calc);
        distinct.add("atachapterno");
        GroupbyDataSet distinctGroup = dataSet.groupBy(distinct.toArray(new String[0]));
        DataSet distinctData = distinctGroup.finish();

        //按维度合并章节号
        GroupbyDataSet countGroup = distinctData.groupBy(calc.toArray(new String[0]));
        // The concatenated value keeps the source column name, so the output holds the group
        // fields plus one atachapterno column.
        return countGroup.groupConcat("atachapterno", "atachapterno").finish();
    }
}
