/*
 * Maps the vrds fields fconfigid, fplanscope, fauxpropertyid and fprojectid to their pro-prefixed
 * mdsDataRelFn fields, building a new HashMap on every call.
 */
package kd.mmc.mds.common.plancalc.ext;

import java.util.HashMap;
import java.util.Map;

/**
 * @description mds标准实现类
 */
public class MdsDataRelFnFieldExtStandardImpl implements MdsDataRelFnFieldExt {

    @Override
    public Map<String,String> getMdsDataRelFnExtMap(){
        Map<String, String> mdsDataRelFn = new HashMap<>(16);
        mdsDataRelFn.put("fconfigid", "proconfigid");
        mdsDataRelFn.put("fplanscope", "proplanscope");
        mdsDataRelFn.put("fauxpropertyid", "proauxproperty");
        mdsDataRelFn.put("fprojectid", "proproject");
        return mdsDataRelFn;
    }
}
