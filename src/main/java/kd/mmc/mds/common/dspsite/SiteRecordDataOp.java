/*
 * Rebuilds the demand allocation records of one allocation scheme from the scheme's configured
 * data source. The scheme id field is set by the constructor and drives every query and the
 * delete. start runs three steps in a fixed order. First it checks that the field mapping targets
 * mds_siterecord and maps recorddate, qty and materialid. Then it deletes the scheme's existing
 * rows with raw SQL. Last it reads the source rows through MDSGetBillFieldChangeData, maps each
 * row into a new record by the mapping's convert type, and inserts the records in batches through
 * the ORM.
 */
package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.setoff.FormulaExec;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.util.MDSGetBillFieldChangeData;

/**
 * 需求分配实体导入处理
 */
public class SiteRecordDataOp {
    /**
     * Columns read from mrp_billfieldtransfer by both checkDataSouceHasFiled and
     * convertDataToSiteRecord. Each result row is one mapping entry flattened with its header, so
     * destbill.id repeats on every row.
     */
    private final String BILLFIELDTRANSFER = "id,filter_tag,destbill.id,srcbill.id,entryentity.destfieldflag,entryentity.sourcefieldflag,entryentity.converttype,entryentity.calculateexc,entryentity.calculatetext";
    /**
     * The billfieldtransfer column links the data source configuration to its field mapping.
     */
    private final String SOURCEDATACONFIG = "id,billfieldtransfer,filter_tag";
    private final static Log logger = LogFactory.getLog(SiteRecordDataOp.class);
    /**
     * Stays 0 until the constructor sets it.
     */
    private Long Siteschemeid = 0L;

    public Long getSiteschemeid() {
        return Siteschemeid;
    }

    /**
     * Being final, this setter cannot be overridden, so the call from the constructor cannot run
     * subclass code.
     */
    public final void setSiteschemeid(Long siteschemeid) {
        Siteschemeid = siteschemeid;
    }

    /**
     * 构造函数
     * 
     * @param siteschemeid 需求分配方案id
     */
    public SiteRecordDataOp(Long siteschemeid) {
        setSiteschemeid(siteschemeid);
    }

    /**
     * 启动实体导入
     */
    public void start() {
        // Validation runs before the delete, so a bad configuration throws before any existing
        // rows are removed. The delete runs before the conversion, so the scheme's rows are
        // replaced rather than added to.
        checkDataSouceHasFiled();
        unSiteRecord();
        convertDataToSiteRecord();

    }

    /**
     * 获取需求分配方案配置的数据源
     */
    private Long getDateSourceid(Long siteschemeid) {
        // A missing scheme throws here, while getMrpDataid falls back to 0 instead.
        DynamicObject entity =
            QueryServiceHelper.queryOne("mds_siteschemedef", "salorderst", new QFilter[] { new QFilter("id", "=", siteschemeid) });
        if (entity != null) {
            return entity.getLong("salorderst");
        }
        throw new KDBizException(ResManager.loadKDString("需求分配方案定义未找到对应的数据源配置。", "SiteRecordDataOp_0", "mmc-mds-common", new Object[] {}));
    }

    /**
     * 获取需求分配方案配置的数据版本
     */
    private Long getMrpDataid(Long siteschemeid) {
        DynamicObject entity =
            QueryServiceHelper.queryOne("mds_siteschemedef", "dataversion", new QFilter[] { new QFilter("id", "=", siteschemeid) });
        if (entity != null) {
            return entity.getLong("dataversion");
        }
        // When no scheme is found, 0 is passed on as the data version to
        // getEntityFieldMappingData.
        return 0L;
    }

    /**
     * 将源数据转换到需求待分配记录表中
     */
    private void convertDataToSiteRecord() {
        // 根据需求分配方案获取数据源配置
        QFilter qfiltersor = new QFilter("id", "=", getDateSourceid(getSiteschemeid()));
        DynamicObject sourfield = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", SOURCEDATACONFIG, new QFilter[] { qfiltersor });
        if (sourfield == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的数据源配置。", "SiteRecordDataOp_1", "mmc-mds-common", new Object[] {}));
        }
        QFilter qfilter = new QFilter("id", "=", sourfield.getLong("billfieldtransfer"));
        DynamicObjectCollection billfieldentry =
            QueryServiceHelper.query("mrp_billfieldtransfer", BILLFIELDTRANSFER, new QFilter[] { qfilter });
        if (billfieldentry != null && !billfieldentry.isEmpty()) {
            // 需求待分配记录表编码
            String destbill = billfieldentry.get(0).getString("destbill.id");
            // 获取数据集
            boolean degbugerr = true;
            List<DynamicObject> dynSet = new ArrayList<DynamicObject>();
            // For example, a materialid entry with source field "material" gives
            // "material.baseunit". That field is added to the query so it can fill billunit later.
            String materialUnitfiled = getMaterialUnitfiled(billfieldentry);

            MDSGetBillFieldChangeData bfcd = new MDSGetBillFieldChangeData();
            List<String> addfield = new ArrayList<String>(10);
            if (!materialUnitfiled.isEmpty()) {

                addfield.add(materialUnitfiled);
                bfcd.setAddFiled(addfield);

            }
            Long mrpDataid = getMrpDataid(getSiteschemeid());
            // The try-with-resources closes the DataSet. Any exception inside it is rethrown as a
            // KDBizException carrying only the message, including one thrown by insertData.
            try (DataSet ds = bfcd.getEntityFieldMappingData(sourfield, mrpDataid);) {
                if (ds != null) {
                    // 遍历数据并向表插数
                    while (ds.hasNext()) {
                        Row dataitem = ds.next();
                        // 新增一行数据
                        final DynamicObject recordData = getNewDynamicObject(destbill);
                        // These fixed values are set before the mapping loop, so a mapping entry
                        // that targets the same field overwrites them.
                        recordData.set("siteschemeid", getSiteschemeid());
                        recordData.set("org", RequestContext.get().getOrgId());
                        recordData.set("billstatus", "C");
                        recordData.set("creator", Long.valueOf(RequestContext.get().getUserId()));
                        recordData.set("createtime", new Date());
                        // Each mapping entry fills one destination field from the current source
                        // row.
                        for (DynamicObject item : billfieldentry) {
                            String contype = item.getString("entryentity.converttype");
                            try {
                                // 直接赋值
                                if ("0".equals(contype)) {
                                    recordData.set(item.getString("entryentity.destfieldflag"),
                                        dataitem.get(item.getString("entryentity.sourcefieldflag").trim()));
                                } else if ("4".equals(contype)) {
                                    recordData.set(item.getString("entryentity.destfieldflag"), dataitem.get(item.getString("entryentity.calculateexc").trim()));
                                } else {
                                    String exestr = item.getString("entryentity.calculateexc");
                                    if (FormulaExec.IsexecMode(exestr)) {
                                        Object execval = FormulaExec.exec(exestr, dataitem);
                                        // A null formula result leaves the destination field at
                                        // its default.
                                        if (execval != null) {
                                            recordData.set(item.getString("entryentity.destfieldflag"), execval);
                                        }
                                    } else {
                                        String dstag = item.getString("entryentity.destfieldflag");
                                        String execfiledName = SetOffCommonUtil.getExecfiledName(exestr, dstag);
                                        recordData.set(dstag, dataitem.get(execfiledName));
                                    }
                                }
                            }catch(Exception e) {
                                // A failing entry is only logged, and the loop moves on to the
                                // next entry. The record is still kept, with that field left
                                // unset.
                                if(degbugerr)
                                {
                                    logger.warn("MDS Dps Site getdata:"+e);
                                }
                            }
                        }
                        // A row is dropped when materialid is 0 or below, or when qty is negative.
                        // For example, qty -1 is skipped while qty 0 is kept.
                        if (recordData.getLong("materialid") > 0 && recordData.getBigDecimal("qty").compareTo(new BigDecimal(0)) >= 0) {
                            // The material's base unit is used only when the mapping left billunit
                            // at 0 or below and a materialid source field exists.
                            if (recordData.getLong("billunit") <= 0 && !materialUnitfiled.isEmpty()) {
                                recordData.set("billunit", dataitem.get(materialUnitfiled));
                            }

                            dynSet.add(recordData);

                            // The batch is flushed once it holds more than 10000 records, so each
                            // full batch has 10001. The new list is presized to 10005 to hold the
                            // next batch without growing.
                            if (dynSet.size() > 10000) {
                                insertData(dynSet);
                                dynSet = new ArrayList<DynamicObject>(10005);
                            }
                        }
                    }

                }
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
            // The last partial batch is written after the DataSet is closed. For example, 25003
            // kept records are inserted as 10001, 10001 and 5001.
            if (!dynSet.isEmpty()) {

                insertData(dynSet);
            }

        } else {
            throw new KDBizException(ResManager.loadKDString("未找到数据源配置对应的实体字段映射。", "SiteRecordDataOp_2", "mmc-mds-common", new Object[] {}));
        }
    }

    /**
     * 校验数据源配置是否包含了需求待分配表的所有实体字段<br>
     * 只要数据源配置中目标实体存在对应实体字段即可。
     */
    private void checkDataSouceHasFiled() {
        // fieldset and fieldsetCN are parallel lists. The counter i ties each required field name
        // to its localised label for the error message.
        List<String> fieldset = new ArrayList<String>();
        List<String> fieldsetCN = new ArrayList<String>();
        // 记录日期
        fieldset.add("recorddate");
        fieldsetCN.add(ResManager.loadKDString("记录日期", "SiteRecordDataOp_3", "mmc-mds-common", new Object[] {}));

        // 数量
        fieldset.add("qty");
        fieldsetCN.add(ResManager.loadKDString("数量", "SiteRecordDataOp_4", "mmc-mds-common", new Object[] {}));

        // 物料
        fieldset.add("materialid");
        fieldsetCN.add(ResManager.loadKDString("物料", "SiteRecordDataOp_5", "mmc-mds-common", new Object[] {}));

        // 根据需求分配方案获取数据源配置
        QFilter qfiltersor = new QFilter("id", "=", getDateSourceid(getSiteschemeid()));
        DynamicObject sourfield = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", SOURCEDATACONFIG, new QFilter[] { qfiltersor });
        if (sourfield == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的数据源配置。", "SiteRecordDataOp_1", "mmc-mds-common", new Object[] {}));
        }
        QFilter qfilter = new QFilter("id", "=", sourfield.getLong("billfieldtransfer"));
        DynamicObjectCollection billfieldentry =
            QueryServiceHelper.query("mrp_billfieldtransfer", BILLFIELDTRANSFER, new QFilter[] { qfilter });
        if (billfieldentry != null && !billfieldentry.isEmpty()) {
            // 需求待分配记录表编码
            String destbill = billfieldentry.get(0).getString("destbill.id");
            // Only the first row's destination entity is compared, ignoring case.
            if (!"mds_siterecord".equalsIgnoreCase(destbill)) {
               throw new KDBizException(ResManager.loadKDString("实体字段映射目标实体只能为需求待分配记录查询。", "SiteRecordDataOp_6", "mmc-mds-common", new Object[] {}));
               
            }
            // 检查配置与实体字段是否符合
            StringBuilder sBuilder = new StringBuilder();
            int i = 0;
            // Each required field must match the destfieldflag of at least one entry, ignoring
            // case. The labels of missing fields are joined with commas, so missing qty and
            // materialid yield their two labels in one message.
            for (String itemfield : fieldset) {
                boolean isfind = false;
                for (DynamicObject item : billfieldentry) {
                    if (itemfield.equalsIgnoreCase(item.getString("entryentity.destfieldflag"))) {
                        isfind = true;
                    }
                }
                if (!isfind) {
                    sBuilder.append(fieldsetCN.get(i));
                    sBuilder.append(',');
                }
                i++;
            }
            if (sBuilder.length() > 0) {
                // Removes the trailing comma before the message is formatted.
                sBuilder.deleteCharAt(sBuilder.length() - 1);
                throw new KDBizException(String.format(ResManager.loadKDString("实体字段映射需要配置目标实体“%s”字段的映射信息。", "SiteRecordDataOp_7", "mmc-mds-common", new Object[] {}), sBuilder.toString()));
            }

        } else {
            throw new KDBizException(ResManager.loadKDString("未找到数据源配置对应的实体字段映射。", "SiteRecordDataOp_2", "mmc-mds-common", new Object[] {}));
        }

    }

    /**
     * 清除需求待分配记录表中当前需求分配方案的所有数据
     */
    private Boolean unSiteRecord() {
        StringBuilder sb = new StringBuilder();

        try {
            // The delete goes straight to t_mds_siterecord on the scm route with the scheme id as
            // a bound parameter. It returns true whenever no exception occurs, and start ignores
            // the result.
            sb.append("delete from t_mds_siterecord  where fsiteschemeid=? ");
            DB.execute(DBRoute.of("scm"), sb.toString(), new Object[] {getSiteschemeid()});
            return true;
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("清除需求待分配记录失败，失败原因：%s。", "SiteRecordDataOp_9", "mmc-mds-common", new Object[] {}), e.toString()));
        }
    }
    
    
    /**
     * 获取实体字段映射中对于物料的字段名称，为了取它的基本计量单位<br>
     * 未配置时返回空字符串。
     * @param dyobj 实体字段映射实体行
     * @return 物料基本计量单位的字段名称
     */
    private String getMaterialUnitfiled(DynamicObjectCollection dyobj) {
        StringBuilder sBuilder = new StringBuilder();
        for(DynamicObject item:dyobj) {
            // The first entry that targets materialid (ignoring case) with a non-empty source
            // field wins, and its path is returned at once.
            if("materialid".equalsIgnoreCase(item.getString("entryentity.destfieldflag"))&&
                !item.getString("entryentity.sourcefieldflag").isEmpty()){
                sBuilder.append(item.getString("entryentity.sourcefieldflag"));
                sBuilder.append('.');
                sBuilder.append("baseunit");
                return sBuilder.toString();
            }
        }
        // The caller treats the empty string as "no base unit lookup".
        return "";
    }

    /**
     * 生成动态实体
     * 
     * @param entityNumber 实体ID
     * @return a new dynamicObject
     */
    private DynamicObject getNewDynamicObject(String entityNumber) {
        // A new object of the given entity whose fields hold defaults until set.
        return ORM.create().newDynamicObject(entityNumber);

    }

    /**
     * 插入数据
     * 
     * @param recordData 待插入的记录
     */
    private void insertData(final List<DynamicObject> recordData) {
        // The whole list goes to the ORM in a single insert call.
        ORM.create().insert(recordData);

    }

}
