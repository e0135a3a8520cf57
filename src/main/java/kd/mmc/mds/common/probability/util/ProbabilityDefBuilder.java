/*
 * Builds a ProbabilityCalDef from a probability scheme record, which is either set directly or
 * obtained by id through ProbabilityUtil.ProbabilityLog. build() copies the scheme's references,
 * splits comma-separated dimension and group strings into lists, and maps multi-select collections
 * to base data id lists. It also converts three entry tables into SelectDataConfig lists for
 * sample selection, history selection and result filtering. The sample and history configs match
 * what ProbabilityDBHelper.getSelectDataId consumes: filter content, a select-all flag, a group
 * count, group fields and sort pairs. As in GeneralBackupDefBuilder, a setter must be called
 * before build(), and a loaded scheme is cached in the field.
 */
package kd.mmc.mds.common.probability.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mds.common.probability.model.ProbabilityCalDef;
import kd.mmc.mds.common.probability.model.SelectDataConfig;

public class ProbabilityDefBuilder {
    private Long schemeId;
    private DynamicObject scheme;

    public ProbabilityCalDef build() {
        if (this.scheme == null) {
            // The scheme fetched by id is kept in the field, and a null scheme makes build return
            // null.
            this.scheme = ProbabilityUtil.ProbabilityLog(this.schemeId);
        }
        if (this.scheme == null) {
            return null;
        }
        ProbabilityCalDef def = new ProbabilityCalDef();
        def.setId(scheme.getLong("id"));
        def.setBackupProjectId(scheme.getLong("backupproject.id"));
        def.setSampleFetchId(scheme.getLong("sampledata.id"));
        def.setRecordFetchId(scheme.getLong("historydata.id"));
        def.setSampleRelRecord(scheme.getString("samplehistoryfilterval"));
        def.setAlgorithmDefId(scheme.getLong("algorithmdef.id"));
        def.setMaterialChange(scheme.getBoolean("materialchange"));
        String analysisdimStr = scheme.getString("analysisdim");
        String countdimStr = scheme.getString("countdim");
        // split drops trailing empty pieces, so "a,b," gives [a, b]. List.remove("") then drops
        // only the first remaining empty entry: ",a" gives [a], but "a,,,b" gives [a, "", b].
        List<String> analysisDim = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(analysisdimStr)) {
            analysisDim.addAll(Arrays.asList(analysisdimStr.split(",")));
            analysisDim.remove("");
        }
        def.setAnalysisDim(analysisDim);
        List<String> countDim = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(countdimStr)) {
            countDim.addAll(Arrays.asList(countdimStr.split(",")));
            countDim.remove("");
        }
        def.setCountDim(countDim);


        List<SelectDataConfig> sampleSelect = this.buildSampleSelect();
        List<SelectDataConfig> recordSelect = this.buildRecordSelect();
        List<SelectDataConfig> resultFilter = this.buildResultFilter();
        def.setSampleSelect(sampleSelect);
        def.setRecordSelect(recordSelect);
        def.setResultSelect(resultFilter);

        DynamicObjectCollection customerColl = scheme.getDynamicObjectCollection("customer");
        DynamicObjectCollection actypeColl = scheme.getDynamicObjectCollection("actype");
        DynamicObjectCollection checktypeColl = scheme.getDynamicObjectCollection("checktype");
        DynamicObjectCollection projectstateColl = scheme.getDynamicObjectCollection("projectstate");
        DynamicObjectCollection cardtypeColl = scheme.getDynamicObjectCollection("cardtype");
        DynamicObjectCollection cardColl = scheme.getDynamicObjectCollection("card");
        DynamicObjectCollection biztypeColl = scheme.getDynamicObjectCollection("biztype");
        DynamicObjectCollection polarisstatusColl = scheme.getDynamicObjectCollection("polarisstatus");
        DynamicObjectCollection cabinconfigColl = scheme.getDynamicObjectCollection("cabinconfig");
        // Every multi-select collection is mapped to its referenced base data ids through
        // "fbasedataid.id", keeping collection order. An empty collection gives an empty list.
        def.setCustomerIds(customerColl.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList()));
        def.setActypeIds(actypeColl.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList()));
        def.setChecktypeIds(checktypeColl.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList()));
        def.setProjectstateIds(projectstateColl.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList()));
        def.setCardtypeIds(cardtypeColl.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList()));
        def.setCardIds(cardColl.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList()));
        def.setBiztypeIds(biztypeColl.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList()));
        def.setPolarisstatusIds(polarisstatusColl.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList()));
        def.setCabinconfigIds(cabinconfigColl.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList()));

        String commongroup = scheme.getString("commongroup");
        List<String> commongroupList = new LinkedList<>();
        // Unlike the dimension lists, every empty piece is filtered out here, so "x,,y," gives [x,
        // y]. A blank value leaves an empty list.
        if (StringUtils.isNotEmpty(commongroup)) {
            String[] split = commongroup.split(",");
            commongroupList = Arrays.stream(split).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }
        def.setCommongroupIds(commongroupList);
        return def;
    }


    /**
     * Creates one config per sample entry row. Count, group and order are set only when
     * spdataselectnum is above 0, while filter content and the select-all flag are always copied.
     */
    private List<SelectDataConfig> buildSampleSelect() {
        List<SelectDataConfig> list = new LinkedList<>();
        DynamicObjectCollection coll = scheme.getDynamicObjectCollection("sampleentryentity");
        for (DynamicObject row : coll) {
            SelectDataConfig cof = new SelectDataConfig();
            cof.setFilterContent(row.getString("spselectfilterval"));
            boolean selectAll = row.getBoolean("spselectall");
            cof.setSelectAll(selectAll);
            int num = row.getInt("spdataselectnum");
            if (num > 0) {
                cof.setSelectCount(num);
                String groupStr = row.getString("spselectdimensionval");
                if (StringUtils.isNotEmpty(groupStr)) {
                    // The group string is split on commas. For example, "customer,actype" gives
                    // two group fields, which getSelectDataId both selects and uses to build each
                    // row's group key.
                    cof.setGroup(groupStr.split(","));
                } else {
                    // An empty group array gives every row the same key in getSelectDataId, so the
                    // count then acts as all or nothing.
                    cof.setGroup(new String[0]);
                }
                // spsortval holds a JSON array of string arrays such as [["qty","desc"]].
                // getSelectDataId joins each pair with a space into an order clause.
                List<String[]> values = JSON.parseArray(row.getString("spsortval"), String[].class);
                cof.setOrder(values);
            }
            list.add(cof);
        }

        return list;
    }

    /**
     * Mirrors buildSampleSelect, reading the history entry fields with the "hp" prefix.
     */
    private List<SelectDataConfig> buildRecordSelect() {
        List<SelectDataConfig> list = new LinkedList<>();
        DynamicObjectCollection coll = scheme.getDynamicObjectCollection("historyentryentity");
        for (DynamicObject row : coll) {
            SelectDataConfig cof = new SelectDataConfig();
            cof.setFilterContent(row.getString("hpselectfilterval"));
            int num = row.getInt("hpdataselectnum");
            boolean selectAll = row.getBoolean("hpselectall");
            cof.setSelectAll(selectAll);
            if (num > 0) {
                cof.setSelectCount(num);
                String groupStr = row.getString("hpselectdimensionval");
                if (StringUtils.isNotEmpty(groupStr)) {
                    cof.setGroup(groupStr.split(","));
                } else {
                    cof.setGroup(new String[0]);
                }
                List<String[]> values = JSON.parseArray(row.getString("hpsortval"), String[].class);
                cof.setOrder(values);

            }
            list.add(cof);
        }
        return list;
    }

    /**
     * Result configs carry only filter content, with no select-all flag, count, group or order.
     */
    private List<SelectDataConfig> buildResultFilter() {
        List<SelectDataConfig> list = new LinkedList<>();
        DynamicObjectCollection coll = scheme.getDynamicObjectCollection("resultentryentity");
        for (DynamicObject row : coll) {
            SelectDataConfig cof = new SelectDataConfig();
            cof.setFilterContent(row.getString("rpselectfilterval"));
            list.add(cof);
        }
        return list;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }


    public DynamicObject getScheme() {
        return scheme;
    }

    public void setScheme(DynamicObject scheme) {
        this.scheme = scheme;
    }
}
