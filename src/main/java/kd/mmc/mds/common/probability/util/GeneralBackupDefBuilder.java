/*
 * Builds a GeneralBackupDef from a scheme record of entity "mds_generalset", which is either
 * handed in with setScheme or loaded by id with setSchemeId. One of the setters must be called
 * before build(). build() copies the scheme's flags and ids into the result. Each count is copied
 * only when its matching flag is on. Material group ids are collected only when the "isall" flag
 * is off.
 */
package kd.mmc.mds.common.probability.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.probability.model.GeneralBackupDef;

public class GeneralBackupDefBuilder {
    private Long schemeId;
    private DynamicObject scheme;

    public GeneralBackupDef build() {
        // A scheme passed to setScheme is used as is; schemeId only drives a load when no object
        // is set. The id written to the result is the scheme's own id.
        if (this.scheme == null) {
            // The loaded record is kept in the scheme field. A later setSchemeId with another id
            // has no effect on the next build unless setScheme(null) clears it first.
            this.scheme = this.loadScheme(this.schemeId);
        }
        if (this.scheme == null) {
            // With no scheme object and no loadable id, the result is null rather than an empty
            // definition, so callers must check for null.
            return null;
        }

        GeneralBackupDef def = new GeneralBackupDef();
        def.setId(scheme.getLong("id"));
        def.setSpecial(scheme.getBoolean("specialcond"));
        def.setGeneralplanId(scheme.getLong("generalplan.id"));
        def.setRepeat(scheme.getBoolean("repeatcal"));
        def.setHisusesetId(scheme.getLong("hisuseset.id"));

        def.setUseCountMin(scheme.getInt("usecountmin"));
        def.setUseCountMax(scheme.getInt("usecountmax"));

        def.setSpecialReq(scheme.getBoolean("specialreq"));

        boolean cusandactype = scheme.getBoolean("cusandactype");
        // The three counts follow the same rule: a checked flag copies its count, and an unchecked
        // flag stores null rather than zero. This lets a zero count stay distinct from a
        // switched-off dimension.
        if (cusandactype) {
            def.setCheckTypeCount(scheme.getInt("checktypecount"));
        }
        else {
            def.setCheckTypeCount(null);
        }
        boolean actype = scheme.getBoolean("actype");
        if (actype) {
            def.setAcTypeCount(scheme.getInt("actypecount"));
        }
        else {
            def.setAcTypeCount(null);
        }
        boolean customer = scheme.getBoolean("customer");
        if (customer) {
            def.setCustomerCount(scheme.getInt("customercount"));
        }
        else {
            def.setCustomerCount(null);
        }
        boolean isMaterialGroupAll = scheme.getBoolean("isall");
        def.setMaterialGroupAll(isMaterialGroupAll);
        // When isall is true, setMaterialGroupIdList is not called at all.
        if (!isMaterialGroupAll) {
            DynamicObjectCollection materialGroup = scheme.getDynamicObjectCollection("materialgroup");
            // Each multi-select entry gives the id of its referenced base data through
            // "fbasedataid.id", in collection order.
            List<Long> materialGroupIdList = materialGroup.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            def.setMaterialGroupIdList(materialGroupIdList);
        }

        return def;
    }


    private DynamicObject loadScheme(Long schemeId) {
        // A null id returns null without issuing a query, which build turns into a null result.
        if (schemeId == null) {
            return null;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "mds_generalset");
        return scheme;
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
