/*
 * Checks whether each material, configured-code and production-organization triple has the
 * production resources it needs, and returns localized error messages per triple and per material.
 * The public resourceCheck parses strings of the form "materialId&&configuredcodeId&&orgId". It
 * can expand each top material's BOM through the pdm BOMSearchService: getProConfigListMaterial
 * walks the tree with checkBomEntryData and checks component routes. It then queries material
 * attributes, material plans and routes per organization with getMaterialMftInfo and getRoutes.
 * Errors collect in one shared results map, merged through updateResult, and are finally formatted
 * with each material's number and name.
 */
package kd.mmc.mds.common.orderpool.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mds.common.orderpool.entity.OrgMaterialConfiguredcode;

public class ResourceCheckUtil {
	private static final Log logger = LogFactory.getLog(ResourceCheckUtil.class);
	/**
	 * Used both to split the input keys "materialId&&configuredcodeId&&orgId" and to build lookup
	 * keys "orgId&&materialId". String.split treats it as a regex, but "&&" has no special
	 * characters, so it splits literally.
	 */
	private static final String _SPLIT_ = "&&";
    private static final String PROP_ID = "id";
	
	/**
	 * Each input string must hold at least three "&&"-separated numeric parts in the order
	 * material, configured code, organization; otherwise Long.valueOf or the array index throws.
	 * The result has one key per triple. Its inner map holds only materials that kept at least one
	 * fully formatted message, so a triple with no problems maps to an empty map.
	 */
	@SuppressWarnings("unchecked")
	public static Map<OrgMaterialConfiguredcode, Map<Long,Set<String>>> resourceCheck(Set<String> materialConfiguredcodeorgs,List<String> entityFlags){
        Map<OrgMaterialConfiguredcode, Map<Long,Set<String>>> results = new HashMap<>();
	    //生产组织id +"&&" +物料id ->物料计划id
	    Map<String, Long> materialPlanInfoMap = new HashMap<>(materialConfiguredcodeorgs.size());
	    // 生产组织id +"&&" +物料id ->工艺路线id
	    Map<String, Long> materialRoutesMap  = new HashMap<>(materialConfiguredcodeorgs.size());
	    // 生产组织_物料id_配置号 ->bomid
	    Map<OrgMaterialConfiguredcode, Long>  bomMap = new HashMap<>(materialConfiguredcodeorgs.size());
	    //生产组织+ 物料id->物料属性
	    Map<Long, Map<Long, String>> materialattrMap = new HashMap<>(materialConfiguredcodeorgs.size());
	    Set<Long> materialids = new HashSet<>(16);
	    Set<Long> orgids = new HashSet<>(16);
	    //生产组织id -> 配置号id
	    Map<Long, List<Long>> orgConfs = new HashMap<Long, List<Long>>(16);
	    //是否完全满足配置 物料id -> Y/N 
	    Map<Long, String> entrymaterialFullconfigMap = new HashMap<>(100);
	    //Y/N -> map 生产组织 -> 物料
	    Map<String,Map<Long, List<Long>>> orgMaterialMap=  new HashMap<>(16);
	    // A flag is true when its entity number appears in entityFlags, and a true flag skips that
	    // check. Unknown entries are ignored, so an empty list runs all three checks.
	    boolean isNoCheckBom = false;
	    boolean isNoCheckRoute = false;
	    boolean isNoCheckMaterialplan = false;
	    for(String entityFlag : entityFlags) {
	    	switch(entityFlag) {
	    	case "mpdm_materialplan":
	    		isNoCheckMaterialplan = true;
	    		break;
	    	case "pdm_route":
	    		isNoCheckRoute = true;
	    		break;
	    	case "pdm_mftbom":
	    		isNoCheckBom = true;
	    		break;
    		default:
    			break;
	    			
	    	}
	    }
		// Groups materials by organization under "Y" or "N" so later queries run once per
		// organization and group. Only materials whose value in entrymaterialFullconfigMap is "Y"
		// also record their configured code id per organization; every other triple lands under
		// "N".
		for(String materialorgConfiguredcode : materialConfiguredcodeorgs) {
			String[] split = materialorgConfiguredcode.split(_SPLIT_);
			Long materialId = Long.valueOf(split[0]);
			Long configuredcodeId = Long.valueOf(split[1]);
			Long proorgId = Long.valueOf(split[2]);
			materialids.add(materialId);
			orgids.add(proorgId);
	    	String fullconfig = entrymaterialFullconfigMap.get(materialId);
	    	if(fullconfig != null && "Y".equals(fullconfig)) {
	    		List<Long> confs = orgConfs.computeIfAbsent(proorgId, k->new ArrayList<Long>(16));
	    		confs.add(configuredcodeId);
	    		Map<Long, List<Long>> orgMaterial = orgMaterialMap.computeIfAbsent(fullconfig, k->new HashMap<>(16));
	    		List<Long> matIds = orgMaterial.computeIfAbsent(proorgId, k->new ArrayList<Long>(16));
	    		matIds.add(materialId);
	    		continue;
	    	}
	    	Map<Long, List<Long>> orgMaterial = orgMaterialMap.computeIfAbsent("N", k->new HashMap<Long, List<Long>>(16));
    		List<Long> matIds = orgMaterial.computeIfAbsent(proorgId, k->new ArrayList<Long>(16));
    		matIds.add(materialId);
		}
		
		
			// The BOM step runs first because getProConfigListMaterial writes component errors
			// straight into results. It also returns the top BOM id per triple, which the final
			// loop checks for every triple.
			if(!isNoCheckBom) {//是否检查bom
				Map<Long, Long> matBOMVers = getMarerialBOMVersion(materialids,orgids);
			try(TraceSpan span = Tracer.create("kd.mmc.mds.opplugin.orderpool.OrderPoolRresourceCheckOp.checkDataBom."
					+ "getProConfigListMaterial","getProConfigListMaterial")) {
				Map<OrgMaterialConfiguredcode, Long> configListMaterial = getProConfigListMaterial(materialConfiguredcodeorgs, results, matBOMVers,isNoCheckRoute);
				bomMap.putAll(configListMaterial);
			}
		}

		// For each group and organization the material attributes are always loaded, because the
		// final loop needs them for the 10040 skip. Plan and route lookups run only when their
		// check is on, and both maps are read below with the key "orgId&&materialId".
		for(Entry<String, Map<Long, List<Long>>> orgMaterial : orgMaterialMap.entrySet()) {
			String key = orgMaterial.getKey();
			for(Entry<Long, List<Long>> entry : orgMaterial.getValue().entrySet()) {
				QFilter qFilter = null;
				Long orgId = entry.getKey();
				// In the "Y" group routes are restricted to the organization's collected
				// configured code ids. In the "N" group qFilter stays null and getRoutes adds no
				// extra condition.
				if("Y".equals(key)) {
					List<Long> confs = orgConfs.get(orgId);
					qFilter = new QFilter("configcode", "in", confs);
				}
				List<Long> materialIds = entry.getValue();
				materialattrMap.computeIfAbsent(orgId, k -> new HashMap<>(16)).putAll(getMaterialMftInfo(materialIds, orgId, "bd_materialmftinfo"));
				if(!isNoCheckMaterialplan) {
				//物料计划map中不存在的则不存在料号计划
					Map<String, Long> materialPlanInfo = OrderPoolUtil.getMftInfoData(materialIds, orgId,
						"id,masterid", "mpdm_materialplan", null);
					materialPlanInfoMap.putAll(materialPlanInfo);
				}
				if(!isNoCheckRoute) {
					// 物料路线
					Map<String, Long> materialRoutesInfo = getRoutes(materialIds, orgId,
							"id,material,materialgroup","pdm_route", qFilter);
					materialRoutesMap.putAll(materialRoutesInfo);
				}
			}
		}
	
			for(String materialorgConfiguredcode : materialConfiguredcodeorgs) {
				String[] split = materialorgConfiguredcode.split(_SPLIT_);
				Long materialId = Long.valueOf(split[0]);
				Long configuredcodeId = Long.valueOf(split[1]);
				Long proorgId = Long.valueOf(split[2]);
				OrgMaterialConfiguredcode omc_ = new OrgMaterialConfiguredcode(proorgId, materialId, configuredcodeId);
				Map<Long, Set<String>> materialErrors = results.computeIfAbsent(omc_, k -> new HashMap<>());
				Map<Long, String> materialattr = materialattrMap.get(proorgId);
				Set<String> errors = materialErrors.computeIfAbsent(materialId, k -> new HashSet<>());
				String materialKey = proorgId+_SPLIT_+materialId;
				Long materialPlanId = materialPlanInfoMap.get(materialKey);
				 //检查整机物料是否存在料号计划
				if(!isNoCheckMaterialplan && materialPlanId == null) {
					String errorInfo = ResManager.loadKDString("整机物料%s 不存在物料计划信息。", "ResourceCheckUtil_0", "mmc-mds-common");
					errors.add(errorInfo);
				}
				//客供不校验
				if (materialattr != null && "10040".equals(materialattr.get(materialId))){
					continue;
				}
				Long bomId = bomMap.get(omc_);
				// A triple counts as lacking a BOM when the stored id is 0 or when
				// getProConfigListMaterial stored no id for it. That happens, for example, when
				// the expansion failed, came back empty, or the top material had no first-level
				// rows.
				if(!isNoCheckBom && (bomId == null || bomId.equals(0L))) {
					String errorInfo = ResManager.loadKDString("整机物料%s 不存在BOM信息。", "ResourceCheckUtil_1", "mmc-mds-common");
					errors.add(errorInfo);
				}
				Long routeId = materialRoutesMap.get(materialKey);
				if(!isNoCheckRoute && routeId == null) {
					String errorInfo = ResManager.loadKDString("整机物料%s 不存在工艺路线。", "ResourceCheckUtil_2", "mmc-mds-common");
					errors.add(errorInfo);
				}
			}
		// Formatting stage: one cached query loads number and name for every material that has an
		// entry in results, including component materials added during BOM expansion.
		Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> omcErrorMap = new HashMap<>();
		Set<Long> materialIds = new HashSet<>(100);
		for(Map<Long, Set<String>> materialIdErrors : results.values()) {
			materialIds.addAll(materialIdErrors.keySet());
		}
		Map<Object, DynamicObject> materials = BusinessDataServiceHelper
				.loadFromCache("bd_material", "id,number,name",
						new QFilter[] {new QFilter(PROP_ID, "in", materialIds)});
		for(Entry<OrgMaterialConfiguredcode, Map<Long, Set<String>>> resourceCheck : results.entrySet()) {
			//错误提示超过450字符时截取前半部分,再拼装物料编码和名称
			OrgMaterialConfiguredcode omc = resourceCheck.getKey();
			Map<Long, Set<String>> value = resourceCheck.getValue();
			Map<Long, Set<String>> errorMaps = new HashMap<>(100);
			for(Entry<Long, Set<String>> entry : value.entrySet()) {
				Set<String> errors = new HashSet<>(100);
				Long materialId = entry.getKey();
				Set<String> errorvalues = entry.getValue();
				DynamicObject material = materials.get(materialId);
				for(String error : errorvalues) {
					// A message is formatted only when splitting on "%s" gives exactly two parts
					// and the material has a name. The template is cut to 450 characters before
					// the material text is inserted. For example, "整机物料%s 不存在BOM信息。" with number
					// M001 and name Pump becomes "整机物料M001 Pump 不存在BOM信息。".
					if(error.split("%s").length==2&&material!=null&& material.getLocaleString("name").getLocaleValue()!=null) {
						if (error.length()>450) {
							error = error.substring(0, 450);
						}
						String materiInfoStr = String.format("%s %s", material.getString("number"), material.getLocaleString("name").getLocaleValue());
						error = String.format(error, materiInfoStr);
					}
					// Any message that still contains "%s" is dropped, such as one for a material
					// missing from bd_material or without a name. A material enters errorMaps only
					// once it has a kept message.
					if(error.indexOf("%s") != -1) {
						continue;
					}
					errors.add(error);
					errorMaps.put(materialId, errors);
				}
			}
			// computeIfAbsent runs for every triple, so each key of results appears in the
			// returned map even when errorMaps stays empty.
			Map<Long, Set<String>> omcErrors = omcErrorMap.computeIfAbsent(omc, k-> new HashMap<>());
			if(errorMaps != null && !errorMaps.isEmpty()) {
				omcErrors.putAll(errorMaps);
			}
		}
		
		
		return omcErrorMap;
	}
	/**
	 * Runs all three checks, since an empty flag list disables none.
	 */
	public static Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> resourceCheck(Set<String> materialConfiguredcodeorgs) {
		return resourceCheck(materialConfiguredcodeorgs, new ArrayList<>());
	}
	/**
	 * 获取物料对应的最新版本的物料清单
	 * @param materialids 物料id
	 * @param orgids 组织id集合
	 * @return 物料id ->bom版本
	 */
	private static Map<Long, Long> getMarerialBOMVersion(Set<Long> materialids, Set<Long> orgids){
		// Returns, per material, the id of the pdm_mftbom row whose joined bd_bomversion_new
		// record has the latest effect date. For an empty or null material set it returns an empty
		// map without querying.
		if(materialids == null || materialids.isEmpty()) {
			return new HashMap<>(0);
		}
		//物料id ->bom版本
		Map<Long, Long> matBOMVers = new HashMap<>(materialids.size());
		//物料id ->生效日期
		Map<Long, Date> matDates = new HashMap<>(materialids.size());
		// 查询条件
	    List<QFilter> qFilters = new ArrayList<QFilter>(1);
	    qFilters.add(new QFilter("material", "in", materialids));
	    DataSet bomdataSet = QueryServiceHelper.queryDataSet(ResourceCheckUtil.class.getName(),"pdm_mftbom", "id,material.masterid,version", qFilters.toArray(new QFilter[1]), null);
	    DataSet bomversionDataSet = QueryServiceHelper.queryDataSet(ResourceCheckUtil.class.getName(),"bd_bomversion_new", "id versionid,material,effectdate", qFilters.toArray(new QFilter[3]), null);
	    // The left join matches a BOM's material master to the version's material, and the BOM's
	    // version to the version id. BOM rows without a matching version carry a null material and
	    // are skipped in the loop.
	    DataSet dataSet = bomdataSet.join(bomversionDataSet, JoinType.LEFT).on("material.masterid", "material").on("version", "versionid")
	   		    .select(bomdataSet.getRowMeta().getFieldNames(), bomversionDataSet.getRowMeta().getFieldNames()).finish();
		try(dataSet){
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long materialId = row.getLong("material");
				if(materialId == null) {
					continue;
				}
				Date effectdate = row.getDate("effectdate");
				if(effectdate == null) {
					continue;
				}
				// The stored id is the pdm_mftbom row id, not the version id. Only a strictly
				// later effect date replaces the kept entry: with dates D1 < D2 and rows (D1, id
				// 10), (D2, id 11), (D2, id 12), the material ends with 11.
				long bomVerId = row.getLong(PROP_ID);
				Date lastDate = matDates.getOrDefault(materialId, effectdate);
				long lastomVerId = matBOMVers.getOrDefault(materialId, bomVerId);
				if(effectdate.compareTo(lastDate) > 0) {
					matDates.put(materialId, effectdate);
					matBOMVers.put(materialId, bomVerId);
					continue;
				}
				matDates.put(materialId, lastDate);
				matBOMVers.put(materialId, lastomVerId);
			}
		}
		return matBOMVers;
	}
	/**
	 * 物料存在BOM展开
	 * @param materialConfiguredcodeorgs
	 * @param results
	 * @param matBOMVers
	 * @param isNoCheckRoute
	 * @return 生产组织_物料id_组代码->bomid
	 */
	private static Map<OrgMaterialConfiguredcode, Long> getProConfigListMaterial(Set<String> materialConfiguredcodeorgs,Map<OrgMaterialConfiguredcode, Map<Long,Set<String>>> results,Map<Long, Long> matBOMVers
			,boolean isNoCheckRoute) {
		// Expands every triple's top material in one batched service call and pairs the replies
		// with the triples by position. Expansion and component errors go into results through
		// updateResult, and the method returns the first-level BOM id per triple. When
		// isNoCheckRoute is false it also checks routes of the component materials collected
		// during the walk.
		Map<OrgMaterialConfiguredcode, Long> bomMap = new HashMap<>(16);
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("mmc-fmm-bomsearch");
		JSONArray jsonArr = new JSONArray();
		// Each request uses the current time as search date, one unit and showtype A. It sends the
		// id chosen by getMarerialBOMVersion as version only when one was found for the material.
		for (String arr : materialConfiguredcodeorgs) {
        	String[] split = arr.split(_SPLIT_);
        	JSONObject param = new JSONObject();
        	param.put("searchDate", new Date());
        	Long materialid = Long.valueOf(split[0]);
        	param.put("materialid", materialid);
        	param.put("expandConfig", 1637711947497568256L);
        	Long versionId = matBOMVers.get(materialid);
        	if(versionId != null) {
        		param.put("version", versionId);
        	}
        	param.put("org", Long.valueOf(split[2]));
        	param.put("showtype", "A");
        	param.put("purchaseexpand", false);
        	param.put("num", 1);
        	jsonArr.add(param);
		}
        String key = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService", "bomExpandForMulType", new Object[] {
        		jsonArr.toString()});
        JSONArray rs = JSONObject.parseArray(key);
        // The set is iterated a second time and the x-th reply is matched to the x-th element.
        // This pairing requires the service to return replies in request order and the set to
        // yield the same order in both loops.
        Iterator<String> it = materialConfiguredcodeorgs.iterator();
        int x = 0;
        Map<OrgMaterialConfiguredcode, List<Long>> omcMaterials = new HashMap<>(materialConfiguredcodeorgs.size());
        while (it.hasNext()) {
            Map<Long,Set<String>> map = new HashMap<>(16);
        	String next = it.next();
        	String[] split = next.split(_SPLIT_);
        	OrgMaterialConfiguredcode omc = new OrgMaterialConfiguredcode(Long.valueOf(split[2]), Long.valueOf(split[0]), Long.valueOf(split[1]));
			JSONObject obj = rs.getJSONObject(x++);
			// A failed expansion and an empty cached result both record the same expansion-empty
			// message under the top material and add no bomMap entry.
			if (!obj.getBoolean("success")){
				logger.warn(obj.getString("msg"));
				String errorInfo = ResManager.loadKDString("物料%s BOM展开为空。", "ResourceCheckUtil_3", "mmc-mds-common");
	            Set<String> errors = map.computeIfAbsent(Long.valueOf(split[0]), k -> new HashSet<>());
	            errors.add(errorInfo);
	            updateResult(omc,map,results);
	            continue;
			}
	        // The expanded rows are fetched from the distributed cache under the reply's dataKey.
	        // getJsonResult removes that entry, so each result can be read only once.
	        JSONArray json = getJsonResult(cache, obj);
	        if (json.isEmpty()) {
	            logger.warn("物料:" + Long.valueOf(split[0]) + ",配置号:" + Long.valueOf(split[1]) + "," + "BOM展开为空");
	            String errorInfo = ResManager.loadKDString("物料%s BOM展开为空。", "ResourceCheckUtil_3", "mmc-mds-common");
	            Set<String> errors = map.computeIfAbsent(Long.valueOf(split[0]), k -> new HashSet<>());
	            errors.add(errorInfo);
	            updateResult(omc,map,results);
	            continue;
	        }
	        Long topMaterialId = 0l;
	        // pidDatas maps a parent material to its child rows, and idDatas maps
	        // "childMaterial&&parentMaterial" to the row. The row with level "1" gives the top
	        // material; if no row has that level, topMaterialId stays 0 and the lookup below uses
	        // that key.
	        Map<Long, List<JSONObject>> pidDatas = new HashMap<>(json.size());
	        Map<String, JSONObject> idDatas = new HashMap<>(json.size());
	        Set<Long> entrymaterialIds = new HashSet<>(json.size());
	        for (int i = 0; i < json.size(); i++) {
	        	JSONObject treeentryentity = (JSONObject) json.get(i);
	        	Long materialId = treeentryentity.getLong("materialId");
	        	Long entrymaterialId = treeentryentity.getLong("entrymaterialId");
	        	String level  = treeentryentity.getString("level");
	        	List<JSONObject> datas = pidDatas.computeIfAbsent(materialId, k->new ArrayList<>());
	        	idDatas.put(entrymaterialId+_SPLIT_+materialId, treeentryentity);
	        	datas.add(treeentryentity);
	        	if("1".equals(level)) {
	        		topMaterialId = treeentryentity.getLong("materialId");
	        	}
	        	entrymaterialIds.add(entrymaterialId);
			}
	        Map<Long, String> entrymaterialCaseMap = new HashMap<>(json.size());
        	List<JSONObject> datas = pidDatas.get(topMaterialId);
	        //整机下一级子件的节点id
	        List<String> nodeids = new ArrayList<>(idDatas.size());
	        //整机下无下一级子件意味着没有子件bom
	        if (datas==null||datas.size() == 0) {
	            // A top material without first-level rows leaves no bomMap entry and no component
	            // errors, so resourceCheck later reports a missing BOM for it when that check is
	            // on.
	            continue;
	        }
	        Set<Long> materialIdSets = new HashSet<>(100);
	        // Every first-level row overwrites the bomMap entry with its own id, so the triple
	        // keeps the id of the last row. Each row's node key seeds the tree walk.
	        for (JSONObject data: datas) {
	        	String materialId = data.getString("materialId");
				String entrymaterialId = data.getString("entrymaterialId");
				nodeids.add(entrymaterialId+_SPLIT_+materialId);
	        	String superbomid = data.getString(PROP_ID);
	        	bomMap.put(omc, Long.valueOf(superbomid));
			}
	        // Walks the tree level by level from the first-level nodes. It fills map with
	        // component errors and materialIdSets with components that need a route check;
	        // entrymaterialCaseMap is a fresh empty map here.
	        checkBomEntryData(pidDatas, idDatas, nodeids, map,materialIdSets,entrymaterialCaseMap);
	        List<Long> materialIds = new ArrayList<>(materialIdSets);
	        omcMaterials.put(omc, materialIds);
			updateResult(omc, map,results);
		}
        //检查路线
        //组织-》物料id
        Map<Long, Set<Long>> orgmaterialIdMaps = new HashMap<Long, Set<Long>>(100);
        // Collects component materials per organization for route lookups. The route check is
        // skipped when no component was collected or isNoCheckRoute is set, and bomMap is returned
        // in either case.
        Set<Long> materialSets = new HashSet<>(100);
        for(Entry<OrgMaterialConfiguredcode, List<Long>> omcMaterial : omcMaterials.entrySet()) {
        	List<Long> materials = omcMaterial.getValue();
        	OrgMaterialConfiguredcode omc = omcMaterial.getKey();
        	Long orgId = omc.getOrgId();
        	Set<Long> materialIds = orgmaterialIdMaps.computeIfAbsent(orgId, k->new HashSet<Long>());
        	materialIds.addAll(materials);
        	materialSets.addAll(materials);
        }
        List<Long> materialIds = new ArrayList<>(materialSets);
        if(materialSets.isEmpty()) {
        	return bomMap;
        }
        if(isNoCheckRoute) {
        	return bomMap;
        }
        Map<String, Long> routes = new HashMap<String, Long>(100);
        // Each organization's lookup passes the combined material list of all organizations.
        // Results are keyed "orgId&&materialId", so only the organization's own keys are read
        // below.
        for(Entry<Long, Set<Long>> orgmaterialId : orgmaterialIdMaps.entrySet()) {
        	Long orgId =  orgmaterialId.getKey();
        	Map<String, Long> orgRoutes = getRoutes(materialIds, orgId, "id,material,materialgroup","pdm_route"
        			, null);
        	routes.putAll(orgRoutes);
        }
        for(Entry<OrgMaterialConfiguredcode, List<Long>> omcMaterial : omcMaterials.entrySet()) {
        	List<Long> materialIdLists = omcMaterial.getValue();
        	OrgMaterialConfiguredcode omc = omcMaterial.getKey();
        	Long orgId = omc.getOrgId();
        	Map<Long,Set<String>> errormap = new HashMap<>(16);
        	for(Long materialkey :materialIdLists) {
				// A component gets the missing-route message when no route id was found for its
				// organization key. updateResult then merges the messages, even an empty map, into
				// the triple's entry.
				Long routeId = routes.get(orgId + _SPLIT_ +materialkey);
				if(routeId == null) {
					String errorInfo = ResManager.loadKDString("组件物料%s 不存在工艺路线。", "ResourceCheckUtil_4", "mmc-mds-common");
		            Set<String> errors = errormap.computeIfAbsent(materialkey, k -> new HashSet<>());
		            errors.add(errorInfo);
				}
        	}
        	updateResult(omc, errormap, results);
        }
        return bomMap;
    }
	/**
     * 获取物料对应的工艺路线
     */
	public static Map<String, Long> getRoutes(List<Long> materialIds, Long orgId, String selectFields,String entityNumber,QFilter qFilter) {
		// Finds one route per material for orgId and returns it under "orgId&&materialId". Two
		// sources are unioned: process type B routes whose material group equals a control value
		// on the material's bd_materialmftinfo record, and process type A routes bound directly to
		// the material. Both need status C, enable 1 and the base data filter for orgId, plus
		// qFilter when given.
		Map<String, Long> basedatas = new HashMap<>(materialIds.size());
        QFilter qFilterMater = new QFilter("material", "in", materialIds).and("processtype", "=","A");
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
        // createorg is needed to pick a route per creating organization. The test is a substring
        // match on the field list.
        if(!selectFields.contains("createorg")) {
        	selectFields += ",createorg";
        }
        List<QFilter> qFilters = new ArrayList<>(4);
        List<QFilter> qFilterMats = new ArrayList<>(5);
        List<QFilter> qFilterRoutes = new ArrayList<>(5);
        List<QFilter> qFilterRoute2s = new ArrayList<>(6);
        List<QFilter> qFilterRoute1s = new ArrayList<>(6);
        qFilters.add(qFilterStatus);
	    qFilters.add(qFilterEnable);
	    qFilterMats.addAll(qFilters);
	    qFilterMats.add(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId));
	    qFilterMats.add(new QFilter("masterid", "in", materialIds));
		DataSet mftInfoDataSet =
				QueryServiceHelper.queryDataSet(OrderPoolUtil.class.getName(), "bd_materialmftinfo",
						"id mftid,masterid, mftcontrolentry.materialcontrol",
						qFilterMats.toArray(new QFilter[] {}), null);
		qFilterRoutes.addAll(qFilters);
		qFilterRoutes.add(qFilterOrg);
		if(qFilter != null) {
			qFilterRoutes.add(qFilter);
		}
		qFilterRoute1s.addAll(qFilterRoutes);
		qFilterRoute1s.add(new QFilter("processtype", "=","B"));
		qFilterRoute2s.addAll(qFilterRoutes);
		qFilterRoute2s.add(qFilterMater);
		DataSet routesData1Set =
				QueryServiceHelper.queryDataSet(OrderPoolUtil.class.getName(), entityNumber,
								selectFields,
								qFilterRoute1s.toArray(new QFilter[] {}),
								null);
		DataSet routesData2Set =
				QueryServiceHelper.queryDataSet(OrderPoolUtil.class.getName(), entityNumber,
						selectFields,
						qFilterRoute2s.toArray(new QFilter[] {}),
						null);
		//创建组织-》物料工艺路线
				//物料 ->(创建组织 -> id)
				Map<Long, Map<Long, Long>> materialCreateOrgBaseDatas = new HashMap<>();
				//关联工艺路线
		routesData1Set = routesData1Set.join(mftInfoDataSet, JoinType.INNER).on("materialgroup","mftcontrolentry.materialcontrol").select(routesData1Set.getRowMeta().getFieldNames(), new String[] {"masterid materialId"}).finish();
		routesData1Set = routesData1Set.filter("materialgroup"+">0");
		// Copying material into a materialId field gives both data sets the same trailing column,
		// so union can stack their rows.
		routesData2Set = routesData2Set.addField("material", "materialId");
		DataSet dataSet = routesData1Set.union(routesData2Set);
		try(dataSet){
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// getLong(0) reads the first selected field, which is the route id because every
				// call here starts selectFields with id. Per material and creating organization
				// the smallest id is kept; for example, ids 30 and 25 from organization 1 leave
				// 25.
				Long id = row.getLong(0);
				Long createorgid = row.getLong("createorg");
				Long materialId = row.getLong("materialId");
				Map<Long, Long> baseData = materialCreateOrgBaseDatas.computeIfAbsent(materialId,k->new HashMap<Long, Long>(16));
				Long baseDataId = baseData.get(createorgid);
				if(baseDataId==null) {
					baseData.put(createorgid, id);
				}else {
					if(id <= baseDataId) {
						baseData.put(createorgid, id);
					}else {
						baseData.put(createorgid, baseDataId);
					}
				}
			}
			dataSet.close();
			routesData1Set.close();
			routesData2Set.close();
			mftInfoDataSet.close();
		}
		for(Entry<Long, Map<Long, Long>> materialCreateOrgBaseData : materialCreateOrgBaseDatas.entrySet()) {
			Long materialId = materialCreateOrgBaseData.getKey();
			Map<Long, Long> createOrgBaseData = materialCreateOrgBaseData.getValue();
			// Prefers the route created by orgId. Otherwise it takes any other nonzero id in map
			// iteration order, and if none exists the key is stored with a null or zero value.
			// Example: {1:25, 2:40} gives 40 for orgId 2, and either 25 or 40 for orgId 3.
			Long baseDataId = createOrgBaseData.get(orgId);
			if(baseDataId == null || baseDataId == 0){
				for(Long id : createOrgBaseData.values()) {
					if(id!=null&&id!=0) {
						baseDataId=id;
						break;
					}
				}
			}
			basedatas.put(orgId+_SPLIT_+materialId, baseDataId);
		}
        return basedatas;

    }
	/**
     * 从缓存中取出bom展开结果并清除缓存
     */
    private static JSONArray getJsonResult(DistributeSessionlessCache cache, JSONObject obj){
        // The cache key comes from the service reply's dataKey, and the entry is removed only
        // after its text has been parsed.
        String string = (String) cache.get(obj.getString("dataKey"));

        JSONArray json = JSONObject.parseArray(string);

        // 清除缓存数据
        cache.remove(obj.getString("dataKey"));
        return json;
    }
    /**
     * 检查bom
     * @param pidDatas
     * @param idDatas
     * @param nodeids
     * @param map
     * @param materialIds
     * @param entrymaterialCaseMap
     */
    private static void checkBomEntryData(Map<Long, List<JSONObject>> pidDatas,Map<String, JSONObject> idDatas,List<String> nodeids,Map<Long, Set<String>> map,
    		Set<Long> materialIds,Map<Long, String> entrymaterialCaseMap) {
    	//nodeid为父nodeid
    	if(nodeids == null || nodeids.size() == 0) {
    		// An empty level ends the walk. Each call handles one BOM level and recurses once with
    		// the collected child node keys.
    		return;
    	}
        List<String> childnodeids = new ArrayList<>(nodeids.size());
        for(String nodeid : nodeids) {
            JSONObject idData = idDatas.get(nodeid);
            // Rows with attribute 10040 are skipped together with their whole subtree, since their
            // children are never queued.
            String materialattr = idData.getString("entrymaterialattr");
            //客供不校验
    		if ("10040".equals(materialattr)){
    			continue;
    		}
            String entrymaterialIdStr = idData.getString("entrymaterialId");
            Long entrymaterialId = Long.valueOf(entrymaterialIdStr);
			String entrytype = idData.getString("entrytype");
			String materialCase = entrymaterialCaseMap.get(entrymaterialId);
    		// Components with attribute 10030 are collected for the route check before the type B
    		// test. A skipped type B entry therefore still gets its route checked.
    		if ("10030".equals(materialattr)){
				//收集需要校验工艺路线的组件物料
				materialIds.add(entrymaterialId);
    		}
            // Type B entries are skipped when their material has no case value, or the value N, in
            // entrymaterialCaseMap. Skipped entries add no error and queue no children.
            if("B".equals(entrytype) && (StringUtils.isBlank(materialCase) || "N".equals(materialCase))) {
				//组件物料为外协件时 或者没有收藏组件物料的时候 不用校验
				continue;
			}
            // An error set is created for each checked component and may stay empty; empty sets
            // later yield no message.
            Set<String> errors = map.computeIfAbsent(entrymaterialId, k -> new HashSet<>());
            //父子件 pidDatas
            List<JSONObject> pidData = pidDatas.get(entrymaterialId);
            // A checked component with no child rows in the expansion gets the
            // missing-component-BOM message, and its branch ends there.
            if (pidData == null || pidData.isEmpty()) {
                String errorInfo = ResManager.loadKDString("组件物料%s 不存在BOM信息。", "ResourceCheckUtil_5", "mmc-mds-common");
                errors.add(errorInfo);
                continue;
            }
            for(JSONObject data : pidData) {
                String entryentrymaterialId = data.getString("entrymaterialId");
                String attr = data.getString("entrymaterialattr");
                if("10040".equals(attr)) {//子件中客供的不要
                    continue;
                }
                // Children are queued with the key "child&&component", matching how idDatas was
                // keyed. Children with attribute 10040 are not queued.
                childnodeids.add(entryentrymaterialId+_SPLIT_+entrymaterialId);
            }
        }
        checkBomEntryData(pidDatas, idDatas, childnodeids, map,materialIds,entrymaterialCaseMap);
    }
    /**
     * 将errormap中的错误结果更新到总errormap中用于返回结果
     * @param omc 生产组织_物料id_配置号
     * @param map 单次记录
     * @param results  总记录
     */
	private static void updateResult(OrgMaterialConfiguredcode omc,Map<Long, Set<String>> map,Map<OrgMaterialConfiguredcode,Map<Long, Set<String>>> results) {
		// Merges per-material message sets into results under omc, creating entries as needed. The
		// sets drop duplicate messages, so repeated merges of the same text add nothing.
		Map<Long, Set<String>> errorMap = results.computeIfAbsent(omc, k -> new HashMap<Long, Set<String>>(16));
		for (Entry<Long, Set<String>> errorentry : map.entrySet()) {
			Long key = errorentry.getKey();
			Set<String> errors = errorentry.getValue();
			Set<String> errorSet = errorMap.computeIfAbsent(key, k -> new HashSet<>());
			errorSet.addAll(errors);
		}
    }
	/**
     * 根据物料与生产组织获取物料属性
     * @param materialIds 物料id
     * @param orgId 生产组织
     * @param entityNumber 实体编码
     * @return 物料->物料属性
     */
	private static Map<Long, String> getMaterialMftInfo(List<Long> materialIds, Long orgId, String entityNumber) {
		// Returns each material's attribute from entityNumber records that pass status C, enable 1
		// and the base data filter for orgId. Records are grouped by creating organization and
		// orgId's own value wins. When that value is blank, the value of the last creating
		// organization in map iteration order is used.
		Map<Long, String> materialMftInfo = new HashMap<>(materialIds.size());
		Map<Long, Map<Long, String>> materialInfoMap = new HashMap<>(materialIds.size());
		QFilter qFilterMater = new QFilter("masterid", "in", materialIds);

		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
		QFilter qFilterAttr = null;
		DataSet dataset = QueryServiceHelper.queryDataSet(OrderPoolUtil.class.getName(), entityNumber, "id,masterid,createorg,materialattr",
				new QFilter[] {qFilterMater,qFilterStatus,qFilterOrg,qFilterEnable,qFilterAttr},
				null);
		try (dataset) {
			while (dataset.hasNext()) {
				Row row = dataset.next();
				Long createorgid = row.getLong("createorg");
				Long materialId = row.getLong("masterid");
				String materialattr = row.getString("materialattr");
				Map<Long, String> materialattrMap = materialInfoMap.computeIfAbsent(materialId, k->new HashMap<Long, String>(16));
				materialattrMap.put(createorgid, materialattr);
			}
			dataset.close();
		}
		for(Entry<Long, Map<Long, String>> materialattrMap : materialInfoMap.entrySet()) {
			Long materialId = materialattrMap.getKey();
			Map<Long, String> materialattrs = materialattrMap.getValue();
			String materialattr = materialattrs.get(orgId);
			if(StringUtils.isBlank(materialattr) && materialattrs.size()>0) {
				for(Entry<Long, String> entry : materialattrs.entrySet()) {
					materialattr=entry.getValue();
				}
			}
			materialMftInfo.put(materialId, materialattr);
		}
		return materialMftInfo;
	}
	
}
