/*
 * Shared helpers for the product family document. They supply string keys for its forms, fields,
 * system fields and business locks, plus lookups that take a material object and read related
 * plan, inventory and product group records. Each lookup takes a plain Object and returns an empty
 * string or null unless that Object is a DynamicObject, so callers can pass raw field values. The
 * static block runs once when the class loads and sets isExt, which getPlanUserCode checks before
 * it queries. reloadProductfamily recomputes the stored family name for all loaded rows in one
 * batch. The PBOM helpers copy the edited PBOM name between PBOM and MBOM rows and check that it
 * is unique.
 */
package kd.mmc.mds.common.productfamily;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.util.MdsLoadOfferingUtil;

/**
 * 产品系列公共方法
 *
 */
public class ProductFamilyCommons {


    /* 单据界面表格标识 */
    public static final String TBL_NEW = "tblnew";
    public static final String TBL_MODIFY = "tblmodify";

    /* 实体标识 */
    public static final String MDS_PRODUCTFAMILY = "mds_productfamily";
    public static final String MDS_PRODUCTFAMILY_EDIT = "mds_productfamily_edit";


    /* 界面实体字段标识 */
    public static final String FIELD_MATERIELITEM = "materielitem";
    public static final String FIELD_MATERIELPBOM = "materielpbom";
    public static final String FIELD_BOMTYPE = "bomtype";
    public static final String FIELD_GENERALTAG = "generaltag";
    public static final String FIELD_REMARK = "remark";

    /*数据存储字段标识 */
    public static final String FIELD_MATERIALPLAN = "materialplan";


    /**
     * 是否产线扩展物料计划人
     */
    private static boolean isExt = false;

    static {
        // Creates an empty mpdm_materialplan object only to read its entity metadata. isExt
        // becomes true when that entity has a property named hihn_planpersonsrc, and it stays
        // false otherwise.
        DynamicObject materialplan = ORM.create().newDynamicObject("mpdm_materialplan");
        DataEntityPropertyCollection properties = materialplan.getDataEntityType().getProperties();
        for (IDataEntityProperty pro : properties) {
            if ("hihn_planpersonsrc".equals(pro.getName())) {
                isExt = true;
            }
        }
    }

    public static final String FIELD_PRODUCTFAMILY = "productfamily";
    public static final String FIELD_PLANUSER = "planuser";
    public static final String FIELD_SUPMODEL = "supmodel";
    public static final String FIELD_PLANUSERCODE = "planusercode";
    public static final String FIELD_PBOMNAMEEDIT = "pbomnameedit";

    /**
     * Reads the name of the material's offeringcode reference through a dotted path. Any argument
     * that is not a DynamicObject, including null, yields an empty string; getPbomname and
     * getItemname below follow the same rule for the plain name field.
     */
    public static String getOffering(Object materielitem) {
        String result = "";
        if (materielitem instanceof DynamicObject) {
            result = ((DynamicObject) materielitem).getString("offeringcode.name");
        }
        return result;
    }

    public static String getPbomname(Object materielpbom) {
        String result = "";
        if (materielpbom instanceof DynamicObject) {
            result = ((DynamicObject) materielpbom).getString("name");
        }
        return result;
    }

    public static String getItemname(Object materielitem) {
        String result = "";
        if (materielitem instanceof DynamicObject) {
            result = ((DynamicObject) materielitem).getString("name");
        }
        return result;
    }

    /**
     * 获取规划人
     *
     * @param materielitem
     * @return
     */
    public static DynamicObject getPlanUser(Object materielitem) {
        // Finds the material plan whose masterid equals the material's primary key, loading only
        // the operator field, and returns that operator reference. The result is null when the
        // argument is not a DynamicObject or no plan matches.
        DynamicObject result = null;
        if (materielitem instanceof DynamicObject) {
            Object pkValue = ((DynamicObject) materielitem).getPkValue();
            QFilter filter = new QFilter("masterid", QCP.equals, pkValue);
            DynamicObject materialplan = BusinessDataServiceHelper.loadSingle("mpdm_materialplan", "operator", new QFilter[]{filter});
            if (materialplan != null) {
                DynamicObject operatorNumber = materialplan.getDynamicObject("operator");
                result = operatorNumber;
            }
        }
        return result;
    }

    /**
     * 获取物料计划
     *
     * @param materielitem
     * @return
     */
    public static DynamicObject getMaterialPlan(Object materielitem) {
        DynamicObject result = null;
        if (materielitem instanceof DynamicObject) {
            Object pkValue = ((DynamicObject) materielitem).getPkValue();
            // When the object carries no primary key value, its id field is used instead, so an
            // object whose id is set but whose pk is not can still be matched. The plan is read
            // through the cache-backed loader.
            if (pkValue == null) {
                pkValue = ((DynamicObject) materielitem).getLong("id");
            }
            QFilter filter = new QFilter("masterid", QCP.equals, pkValue);
            DynamicObject materialplan = BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", new QFilter[]{filter});
            result = materialplan;
        }
        return result;
    }

    /**
     * 获取产品系列
     *
     * @param materielitem
     * @return
     */
    public static String getProductfamily(Object materielitem) {
        // Reloads the material by number through MdsLoadOfferingUtil, then follows
        // offeringcode.group to bd_productgroup. A group of category Product Family gives its own
        // name and Product Series gives its parent's name. Any other category, a missing material
        // or group, or a group id that is empty or 0 gives an empty string.
        String result = "";
        if (materielitem instanceof DynamicObject) {
            String number = ((DynamicObject) materielitem).getString("number");
            Set<String> set = new HashSet<>();
            set.add(number);
            Map<String,DynamicObject> materialMap = MdsLoadOfferingUtil.loadMaterial(set);
            DynamicObject dynamicObject = materialMap.get(number);
            if (dynamicObject == null) {
                return result;
            }
            String groupId = dynamicObject.getString("offeringcode.group");
            // A group id of 0 is handled like an empty one, so no bd_productgroup lookup is made
            // for it and Long.valueOf only sees non-empty text.
            if (StringUtils.isNotEmpty(groupId)&&!"0".equals(groupId)) {
                QFilter filter = new QFilter("id", QCP.equals, Long.valueOf(groupId));
                DynamicObject productgroup = BusinessDataServiceHelper.loadSingleFromCache("bd_productgroup", new QFilter[]{filter});
                if(productgroup!=null){
                    String category = productgroup.getString("category");
                    if("Product Family".equals(category)){
                        return productgroup.getString("name");
                    }else if("Product Series".equals(category)){
                        return productgroup.getString("parent.name");
                    }
                }

            }
        }
        return result;
    }

    /**
     * 获取供需模式
     *
     * @param materielitem
     * @return
     */
    public static String getSupmodel(Object materielitem) {
        String result = "";
        if (materielitem instanceof DynamicObject) {
            Object pkValue = ((DynamicObject) materielitem).getPkValue();
            if (pkValue == null) {
                pkValue = ((DynamicObject) materielitem).getLong("id");
            }
            QFilter filter = new QFilter("masterid", QCP.equals, pkValue);
            // Reads the demand model of the manufacturing strategy from the inventory info row
            // whose masterid matches the material. The result stays empty when no such row exists.
            DynamicObject materialplan = QueryServiceHelper.queryOne("bd_materialinventoryinfo", "id,manustrategy.demandmodel", new QFilter[]{filter});
            if (materialplan != null) {
                result = materialplan.getString("manustrategy.demandmodel");
            }
        }
        return result;
    }

    /**
     * 获取规划人编码
     *
     * @param materielitem
     * @return
     */
    public static String getPlanUserCode(Object materielitem) {
        // The query below selects hihn_planpersonsrc, which the plan entity has only when isExt is
        // true, so without it the method returns an empty string straight away.
        if (!isExt) {
            return "";
        }
        String result = "";
        if (materielitem instanceof DynamicObject) {
            Object pkValue = ((DynamicObject) materielitem).getPkValue();
            if (pkValue == null) {
                pkValue = ((DynamicObject) materielitem).getLong("id");
            }
            QFilter filter = new QFilter("masterid", QCP.equals, pkValue);
            DynamicObject materialplan = QueryServiceHelper.queryOne("mpdm_materialplan", "id,hihn_planpersonsrc", new QFilter[]{filter});
            if (materialplan != null) {
                result = materialplan.getString("hihn_planpersonsrc");
            }
        }
        return result;
    }


    public static final String SHOW_OFFERING = "offeringshow";
    public static final String SHOW_PBOMNAME = "pbomnameshow";
    public static final String SHOW_ITEMNAME = "itemnameshow";
    public static final String SHOW_APPROVEDATE = "approvedateshow";


    /**
     * 系统字段标识
     */
    // 创建人
    public static final String SYS_CREATOR = "creator";
    // 创建时间
    public static final String SYS_CREATETIME = "createtime";
    // 修改人
    public static final String SYS_MODIFIER = "modifier";
    // 修改时间
    public static final String SYS_MODIFYTIME = "modifytime";
    // 主数据ID
    public static final String SYS_MASTERID = "masterid";
    // 数据状态
    public static final String SYS_STATUS = "status";
    public static final String SYS_ENABLE = "enable";

    /**
     * 业务锁-key前缀
     */
    public static final String LOCK_PREFIX = "mds_productfamily-";

    /**
     * 业务锁-全局锁型-key
     */
    public static final String LOCK_GLOBAL = LOCK_PREFIX + "global";

    /**
     * 重新加载产品系列
     */
    public static void reloadProductfamily() {
        // Loads the product family rows with no filter, fetching only the material number and
        // productfamily fields. The distinct material numbers are then collected so loadMaterial
        // runs once for the whole set instead of once per row.
        DynamicObject[] productfamilys = BusinessDataServiceHelper.load(MDS_PRODUCTFAMILY, FIELD_MATERIELITEM + ".number," + FIELD_PRODUCTFAMILY, new QFilter[]{});
        Set<String> set = new HashSet<>();
        if(productfamilys != null) {
            for (DynamicObject productfamily : productfamilys) {
                String number = productfamily.getString(FIELD_MATERIELITEM + ".number");
                set.add(number);
            }
        }

        Map<String,DynamicObject> materialMap = MdsLoadOfferingUtil.loadMaterial(set);
        if(productfamilys != null) {
            for (DynamicObject productfamily : productfamilys) {
                // Each row starts from an empty result, so a row whose material, group or category
                // no longer resolves has its family name cleared rather than kept.
                String result = "";
                String number = productfamily.getString(FIELD_MATERIELITEM + ".number");
                DynamicObject dynamicObject = materialMap.get(number);
                if (dynamicObject != null) {
                    String groupId = dynamicObject.getString("offeringcode.group");
                    // Uses the same category rules as getProductfamily: for example, a group of
                    // category Product Series named S with parent F stores F on the row.
                    if (StringUtils.isNotEmpty(groupId) && !"0".equals(groupId)) {
                        QFilter filter = new QFilter("id", QCP.equals, Long.valueOf(groupId));
                        DynamicObject productgroup = BusinessDataServiceHelper.loadSingleFromCache("bd_productgroup", new QFilter[]{filter});
                        if (productgroup != null) {
                            String category = productgroup.getString("category");
                            if ("Product Family".equals(category)) {
                                result = productgroup.getString("name");
                            } else if ("Product Series".equals(category)) {
                                result = productgroup.getString("parent.name");
                            }
                        }
                    }
                }
                productfamily.set(FIELD_PRODUCTFAMILY,result);
            }
        }
        // All loaded rows are saved in one call, including rows whose value did not change.
        SaveServiceHelper.save(productfamilys);
    }

    /**
     * 更新产品系列Bom
     *
     * @param data
     * @param bomtype
     */
    public static void updatePBOMname(DynamicObject data, String bomtype, DynamicObject materielpbom) {
        // A null PBOM reference leaves data untouched for both BOM types.
        if (materielpbom == null) {
            return;
        }
        Object materielId = materielpbom.getPkValue();
        // For an MBOM row, the edited PBOM name is taken from the product family row whose item is
        // the referenced PBOM material, and it overwrites the value in data, becoming empty if no
        // such row exists.
        if ("MBOM".equals(bomtype)) {
            // 如果是MBOM，查询PBOM名称修正
            String pbomnameedit = getPBOMNameEdit(materielId);
            // 将查询到的pbomnameedit填入数据
            data.set(ProductFamilyCommons.FIELD_PBOMNAMEEDIT, pbomnameedit);
        } else if ("PBOM".equals(bomtype)) {
            // 如果是PBOM
            String pbomnameedit = data.getString(ProductFamilyCommons.FIELD_PBOMNAMEEDIT);
            // 更新Mbom
            String sql = "update t_mds_productfamily set fpbomnameedit=? where fmaterielpbom=? and fmaterielitem <> ?";
            // Example: a PBOM row for material 100 with edit X sets fpbomnameedit to X on every
            // row with fmaterielpbom 100 except the row whose item is 100 itself. The statement
            // writes straight to t_mds_productfamily on the scm route, not through a save
            // operation.
            Object[] params = new Object[]{pbomnameedit, materielId, materielId};
            DB.execute(new DBRoute("scm"), sql, params);
        }
    }

    /**
     * 获取库存组织父单据对应的MBOM版本的pbomname
     * @param materielId 物料id
     * @return
     */
    public static String getPBOMNameEdit(Object materielId) {
        // Looks up the product family row whose item is the given material and reads only its
        // edited PBOM name. queryOne yields a single row, and the method returns an empty string
        // when none matches.
        QFilter q = new QFilter(ProductFamilyCommons.FIELD_MATERIELITEM, QCP.equals, materielId);
        DynamicObject productfamilys = QueryServiceHelper.queryOne(ProductFamilyCommons.MDS_PRODUCTFAMILY, ProductFamilyCommons.FIELD_PBOMNAMEEDIT, new QFilter[]{q});

        if (productfamilys != null) {
            return productfamilys.getString(ProductFamilyCommons.FIELD_PBOMNAMEEDIT);
        }
        return "";
    }

    /**
     * 判断pbomnameedit修改值是否已经被别的父单据使用
     *
     * @param data
     * @param pbomnameedit
     * @return
     */
    public static boolean checkPbomnameEditOnly(DynamicObject data, String pbomnameedit) {
        // An empty edit always passes, and for rows that are not PBOM rows uniqueness is not
        // checked.
        if (StringUtils.isEmpty(pbomnameedit)) {
            return true;
        }
        String bomtype = data.getString(ProductFamilyCommons.FIELD_BOMTYPE);
        if ("PBOM".equals(bomtype)) {
            Object id = data.getPkValue();
            QFilter[] qFilters = null;
            // A saved row excludes itself by id, so saving it again with its own name passes,
            // while a new row with no pk is compared with all PBOM rows. Example: with PBOM row id
            // 1 holding X, row 1 saving X returns true, but a new row or row 2 saving X returns
            // false.
            if (id != null) {
                qFilters = new QFilter[]{new QFilter("id", QCP.not_equals, id), new QFilter(ProductFamilyCommons.FIELD_PBOMNAMEEDIT, QCP.equals, pbomnameedit), new QFilter(ProductFamilyCommons.FIELD_BOMTYPE, QCP.equals, "PBOM")};
            } else {
                qFilters = new QFilter[]{new QFilter(ProductFamilyCommons.FIELD_PBOMNAMEEDIT, QCP.equals, pbomnameedit), new QFilter(ProductFamilyCommons.FIELD_BOMTYPE, QCP.equals, "PBOM")};
            }

            DynamicObjectCollection materialplan = QueryServiceHelper.query(ProductFamilyCommons.MDS_PRODUCTFAMILY, ProductFamilyCommons.FIELD_MATERIELITEM, qFilters);
            if (materialplan != null && materialplan.size() > 0) {
                return false;
            }
        }

        return true;
    }

    public static boolean checkContainsPbom(Object id) {
        // The id goes through its string form into a Long, so a Long, Integer or numeric String
        // all work. A null id becomes the text null, which Long.valueOf rejects with
        // NumberFormatException.
        QFilter filter = new QFilter("materielitem", QCP.equals, Long.valueOf(id + "")).and("bomtype", QCP.equals, "PBOM");
        DynamicObjectCollection materialplan = QueryServiceHelper.query("mds_productfamily", "id", new QFilter[]{filter});

        // True when at least one PBOM row has this material as its item.
        if (materialplan != null && !materialplan.isEmpty()) {

            return true;
        }
        return false;
    }


}
