/*
 * Row mapper for the platform's algo data sets. It copies each row and, when the row's id value is
 * a key in the supplied map, replaces one field with the mapped value. The result meta is the
 * input meta, so field order and types are unchanged.
 */
package kd.mmc.mds.common.stockup.algo;

import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class UpdateMapFunctionByAlgo extends MapFunction {

    private RowMeta rowMeta;
    private int idFieldIndex;
    private int updateFieldIndex;
    private Map updateMap;


    /**
     * Both field indexes are resolved once here from their names, so each call to map works by
     * position only.
     */
    public UpdateMapFunctionByAlgo(RowMeta rowMeta, String idField, String updateField, Map updateMap) {
        this.rowMeta = rowMeta;
        this.idFieldIndex = rowMeta.getFieldIndex(idField);
        this.updateFieldIndex = rowMeta.getFieldIndex(updateField);
        this.updateMap = updateMap;
    }

    @Override
    public Object[] map(Row row) {
        // A new array is filled field by field. For example, with fields id and qty and the map
        // {5: 10}, row (5, 3) becomes (5, 10), while row (6, 3) is copied unchanged.
        Object[] newRow = new Object[rowMeta.getFieldCount()];
        for(int i=0; i< rowMeta.getFieldCount(); i++){
            newRow[i] = row.get(i);
        }
        Object id = row.get(idFieldIndex);
        // The lookup uses the raw id object, so a map key matches only when it equals that object,
        // for example a Long against a Long.
        if(updateMap.containsKey(id)){
            newRow[updateFieldIndex] = updateMap.get(id);
        }
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
