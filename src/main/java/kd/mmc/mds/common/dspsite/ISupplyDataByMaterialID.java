/*
 * Contract for fetching a material's supply source records as JSON objects, by base data and
 * priority.
 */
package kd.mmc.mds.common.dspsite;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface ISupplyDataByMaterialID {
	
	/**
	 * 根据物料获取供应源单据
	 */
	List<JSONObject> getData(DPSSiteMaterialBO bo, Long materialID,
			Long basedataid, Integer priority);
	
}
