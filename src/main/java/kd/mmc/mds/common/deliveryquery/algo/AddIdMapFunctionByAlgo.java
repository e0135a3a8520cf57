/*
 * Copies each row of an algo data set column by column into a new array of the same width. Only
 * the value at one chosen column is replaced with a freshly generated id, either string or long.
 * The result row meta is the input meta, so the id column must already exist in it.
 */
package kd.mmc.mds.common.deliveryquery.algo;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.id.ID;

/**
 * 算法转义器，加id字段
 *
 */
public class AddIdMapFunctionByAlgo extends MapFunction {
	private RowMeta rowMeta;
    private int idFieldIndex;
    /**
     * False by default, so the two-argument constructor yields long ids; setStr can switch this
     * after construction.
     */
    private boolean isStr = false;
    
    public AddIdMapFunctionByAlgo(RowMeta rowMeta, String idField) {
    	this.rowMeta = rowMeta;
        this.idFieldIndex = rowMeta.getFieldIndex(idField);
    }
    
    public AddIdMapFunctionByAlgo(RowMeta rowMeta, String idField, boolean isStr) {
    	this.rowMeta = rowMeta;
        this.idFieldIndex = rowMeta.getFieldIndex(idField);
        this.isStr = isStr;
    }

	public void setStr(boolean isStr) {
		this.isStr = isStr;
	}

	@Override
	public Object[] map(Row row) {
		Object[] newRow = new Object[rowMeta.getFieldCount()];
	    for(int i =0; i < rowMeta.getFieldCount(); i++) {
	    	if(idFieldIndex == i) {
	    		
	            if (isStr)
	            	newRow[i] = ID.genStringId();
	            else {
	            	newRow[i] = ID.genLongId();
	            }
	    		
	    	} else {
	    		newRow[i] = row.get(i);
	    	}
	    }
	    
		return newRow;
	}

	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
}
