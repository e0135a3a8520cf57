/*
 * Declares a mapping from vrds field names to mdsDataRelFn field names.
 */
package kd.mmc.mds.common.plancalc.ext;

import java.util.Map;

public interface MdsDataRelFnFieldExt {

    /**
     * 返回vrds 这几个字段对应的mdsDataRelFn字段
     * Map<vrds字段，mdsDataRelFn字段>
     */
    public Map<String,String> getMdsDataRelFnExtMap();

}
