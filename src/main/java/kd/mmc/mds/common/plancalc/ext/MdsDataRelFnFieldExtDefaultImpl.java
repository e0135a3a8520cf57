/*
 * Supplies no mapping: getMdsDataRelFnExtMap always returns null, so callers must handle null.
 */
package kd.mmc.mds.common.plancalc.ext;

import java.util.Map;

/**
 * @description mds默认实现类
 */
public class MdsDataRelFnFieldExtDefaultImpl implements MdsDataRelFnFieldExt {

    @Override
    public Map<String,String> getMdsDataRelFnExtMap(){
        return null;
    }

}
