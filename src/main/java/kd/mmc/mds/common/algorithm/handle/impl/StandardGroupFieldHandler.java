/*
 * Computes the configured expressions per group by building an algo SQL string and running it on
 * the incoming DataSet. The select list pairs each expression with its field id as an alias,
 * followed by the union of dimension and common-group fields, which also form the group by clause.
 */
package kd.mmc.mds.common.algorithm.handle.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.mmc.mds.common.algorithm.handle.AbstractFieldHandler;

/**
 * 标准分组字段处理器
 * 
 */
public class StandardGroupFieldHandler extends AbstractFieldHandler {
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
        String sql = buildAlgoSql();
        return dataSet.executeSql(sql);
    }

    /**
     * 组装sql
     */
    private String buildAlgoSql() {
        StringBuilder sb = new StringBuilder();
        // One string is reused for both the select list and the group by clause. Both therefore
        // list the same fields in the same order, even though HashSet iteration order is
        // unspecified.
        String dimensionStr = buildDimensionStr();
        //组装表达式
        String exprSql = buildExprStr();
        sb.append("select ");
        sb.append(exprSql);
        sb.append(",");
        sb.append(dimensionStr);
        sb.append(" group by ");
        sb.append(dimensionStr);
        return sb.toString();
    }

    //维度字段
    private String buildDimensionStr() {
        String[] dimension = super.getDimension();
        String[] commonGroup = super.getCommonGroup();
        Set<String> allDimension = new HashSet<>(16);
        allDimension.addAll(Arrays.asList(dimension));
        allDimension.addAll(Arrays.asList(commonGroup));
        return String.join(",", allDimension);
    }

    private String buildExprStr() {
        String[] fieldId = super.getFieldId();
        String[] expr = super.getExpr();
        // Pairs entries by index, and extra entries in the longer array are ignored. With field
        // ids qty and amt and the single expression sum(a), only " sum(a) as qty " is produced.
        int length = Math.min(fieldId.length, expr.length);
        String[] exprArr = new String[length];
        for (int i = 0; i < length; i++) {
            StringBuilder sb = new StringBuilder(" ");
            sb.append(expr[i]);
            sb.append(" as ");
            sb.append(fieldId[i]);
            sb.append(" ");
            exprArr[i] = sb.toString();
        }
        return String.join(",", exprArr);
    }
}
