package kd.mmc.mds.mservice.algox;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 工程变更单字段转换：把关联到的变更单字段值写入记录行的对应字段（biztype、atachapterno、card）。
 */
public class MroOrderTransMapFunction extends MapFunction {
    private RowMeta rowMeta;
    private Map<Integer, Integer> indexMap = new LinkedHashMap<>(16);

    /**
     * transFieldMap maps a record field to the joined change-order column that fills it. Pairs
     * whose columns are not both present are skipped.
     */
    public MroOrderTransMapFunction(RowMeta rowMeta, Map<String, String> transFieldMap) {
        this.rowMeta = rowMeta;
        for (Map.Entry<String, String> entry : transFieldMap.entrySet()) {
            if (rowMeta.getField(entry.getKey(), false) != null && rowMeta.getField(entry.getValue(), false) != null) {
                indexMap.put(rowMeta.getFieldIndex(entry.getKey()), rowMeta.getFieldIndex(entry.getValue()));
            }
        }
    }

    /**
     * A record with no change order (a null joined value) keeps its own value.
     */
    @Override
    public RowX map(RowX row) {
        RowX newRow = row.copy();
        for (Map.Entry<Integer, Integer> entry : indexMap.entrySet()) {
            Object value = row.get(entry.getValue());
            if (value == null) {
                continue;
            }
            DataType type = rowMeta.getFields()[entry.getKey()].getDataType();
            if (type == DataType.LongType && value instanceof Number) {
                value = ((Number) value).longValue();
            }
            newRow.set(entry.getKey(), value);
        }
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
