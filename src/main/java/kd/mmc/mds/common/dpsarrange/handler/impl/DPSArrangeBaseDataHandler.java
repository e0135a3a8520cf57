/*
 * Fills base data on the DpsArrangeBO from the arrange definition and the forecast material:
 * planner, base unit, whether product family applies, and, through the product-family record, the
 * PBOM and the MBOM set. These PBOM and MBOM values are what the bare-margin and DPS plan handlers
 * in this document read. Lookups go through the cached business-data service.
 */
package kd.mmc.mds.common.dpsarrange.handler.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.dpsarrange.handler.AbstractDPSArrangeCalcHandler;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;
import kd.mmc.mds.common.dpsarrange.util.DpsArrangeUtil;

/**
 * 基础数据
 *
 */
public class DPSArrangeBaseDataHandler extends AbstractDPSArrangeCalcHandler {

    private static final String MPDM_MATERIALPLAN = "mpdm_materialplan";
    private static final String MDS_PRODUCTFAMILY = "mds_productfamily";

    /**
     * 基础数据
     *
     */
    @Override
    protected void handlerRequest(DpsArrangeBO ctx) {
        Long dpsarrangesetID = ctx.getDpsarrangeset();
        DynamicObject dpsarrangeset = BusinessDataServiceHelper.loadSingleFromCache(dpsarrangesetID, "mds_dpsarrangeset");

        Long mitemId = ctx.getMitem();
        Long user = getUser(mitemId);//物料计划员
        ctx.setUser(user);
        Long baseUnit = getBaseUnit(mitemId);//物料信息单位
        ctx.setBaseunit(baseUnit);

        Boolean isProductfamily = dpsarrangeset.getBoolean("productfamily");//是否生产族谱定义
        ctx.setOpenProductFamily(isProductfamily);
        // The product-family record is consulted only when the definition enables product family;
        // otherwise the PBOM and MBOM set are left untouched.
        if (isProductfamily) {
            QFilter qFilter = new QFilter("materielitem", "=", mitemId);
            DynamicObject productFamily = BusinessDataServiceHelper.loadSingleFromCache(MDS_PRODUCTFAMILY, new QFilter[]{qFilter});
            if (productFamily != null) {
                String bomtype = productFamily.getString("bomtype");//bom类型
                // A PBOM material is its own PBOM and gets its MBOMs from DpsArrangeUtil; an MBOM
                // material takes the family's PBOM and forms a one-element MBOM set. Any other
                // type, or no family record, leaves both unset.
                if ("PBOM".equals(bomtype)) {
                    ctx.setPbom(mitemId);//PBOM
                    Set<Long> MbomSet = DpsArrangeUtil.getMbomByPbom(mitemId);
                    ctx.setMbomSet(MbomSet);//MBOMSet
                } else if ("MBOM".equals(bomtype)) {
                    Long materielpbom = productFamily.getLong("materielpbom.id");//编码主
                    ctx.setPbom(materielpbom);//PBOM
                    Set<Long> mbomSet = new HashSet<>(16);
                    mbomSet.add(mitemId);
                    ctx.setMbomSet(mbomSet);//MBOMSet
                }
            }
        }
    }


    /**
     * 获取物料计划员
     *
     * @param mitemId 物料档案主键ID
     */
    private Long getUser(Long mitemId) {
        // Defaults to 0 when no material plan row matches the material's masterid.
        Long operator = 0L;
        QFilter qFilter = new QFilter("masterid", "=", mitemId);
        DynamicObject materialplan = BusinessDataServiceHelper.
                loadSingleFromCache(MPDM_MATERIALPLAN, new QFilter[]{qFilter});
        if (materialplan != null) {
            operator = materialplan.getLong("operator.id");
        }
        return operator;
    }


    /**
     * 获取物料单位
     *
     * @param mitemId 物料档案主键ID
     */
    private Long getBaseUnit(Long mitemId) {
        Long baseunit = 0L;
        QFilter qFilter = new QFilter("masterid", "=", mitemId);
        // Loads the material by its primary key; the result stays 0 when nothing is found.
        DynamicObject material = BusinessDataServiceHelper.
                loadSingleFromCache(mitemId, "bd_material");
        if (material != null) {
            baseunit = material.getLong("baseunit.id");
        }
        return baseunit;
    }
}
