// Stands in for another application: the BOM search service (pdm BOMSearchService) over the BOMs in pdm_mftbom.
package kd.bos.standin;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * bomExpandForMulType: for each request {materialid, version (a pdm_mftbom id), org, ...} expands the BOM
 * level by level and puts the rows {id, materialId, entrymaterialId, level, entrymaterialattr, entrytype}
 * as a JSON array in the cache region "mmc-fmm-bomsearch" under the dataKey it answers, in request order.
 */
public class BomSearchService {

    public String bomExpandForMulType(String requests) {
        JSONArray answers = new JSONArray();
        for (Object o : JSON.parseArray(requests)) {
            JSONObject request = (JSONObject) o;
            JSONObject answer = new JSONObject();
            DynamicObject bom = request.getLong("version") != null
                    ? BusinessDataServiceHelper.loadSingle(request.getLong("version"), "pdm_mftbom")
                    : findBom(request.getLong("materialid"), request.getLong("org"));
            if (bom == null) {
                answer.put("success", false);
                answer.put("msg", "no BOM of material " + request.getLong("materialid"));
            } else {
                JSONArray rows = new JSONArray();
                expand(bom, 1, request.getLong("org"), rows, new HashSet<>());
                String dataKey = ID.genStringId();
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch")
                        .put(dataKey, rows.toJSONString());
                answer.put("success", true);
                answer.put("msg", "");
                answer.put("dataKey", dataKey);
            }
            answers.add(answer);
        }
        return answers.toJSONString();
    }

    private static void expand(DynamicObject bom, int level, Long org, JSONArray rows, Set<Long> path) {
        long parent = bom.getLong("material.masterid");
        if (!path.add(parent)) {
            return;
        }
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            long child = entry.getLong("entrymaterial.masterid");
            JSONObject row = new JSONObject();
            row.put("id", entry.getPkValue());
            row.put("materialId", parent);
            row.put("entrymaterialId", child);
            row.put("level", String.valueOf(level));
            row.put("entrymaterialattr", materialAttr(child, org));
            row.put("entrytype", entry.getString("entrytype"));
            rows.add(row);
            DynamicObject childBom = findBom(child, org);
            if (childBom != null) {
                expand(childBom, level + 1, org, rows, path);
            }
        }
        path.remove(parent);
    }

    /** The material's BOM made by the org, else one of another org; the smallest id first. */
    private static DynamicObject findBom(Long material, Long org) {
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id,material,createorg,entry.entrymaterial,entry.entrytype",
                new QFilter[] {new QFilter("material.masterid", "=", material)}, "id");
        for (DynamicObject bom : boms) {
            if (org != null && org == bom.getLong("createorg.id")) {
                return bom;
            }
        }
        return boms.length == 0 ? null : boms[0];
    }

    /** The material attribute of its manufacturing info, the org's own record first. */
    private static String materialAttr(long material, Long org) {
        String attr = null;
        for (DynamicObject info : QueryServiceHelper.query("bd_materialmftinfo", "materialattr,createorg",
                new QFilter[] {new QFilter("masterid", "=", material)})) {
            if (attr == null || (org != null && org == info.getLong("createorg"))) {
                attr = info.getString("materialattr");
            }
        }
        return attr;
    }
}
