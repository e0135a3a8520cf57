/*
 * Builds query text from an algorithm definition. The select list is the source definition's field
 * set joined by commas.
 */
package kd.mmc.mds.common.algorithm.db;

import java.util.Set;

import kd.mmc.mds.common.algorithm.model.AlgorithmDef;
import kd.mmc.mds.common.algorithm.model.BillSrcDef;

public class AlgorithmDBHelper {

    /**
     * 构建插入Sql，当前返回空串
     *
     * @param algorithmDef 算法定义
     */
    public static String buildInsertSql(AlgorithmDef algorithmDef) {
        algorithmDef.getDestDef();
        return "";
    }

    /**
     * 构建查询SelectField
     */
    public static String buildSelectField(AlgorithmDef algorithmDef) {
        BillSrcDef billSrcDef = algorithmDef.getSrcDef();
        // Field order follows the set's iteration order.
        Set<String> fields = billSrcDef.getAllField();
        return String.join(",", fields);
    }
}
