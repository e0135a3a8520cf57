/*
 * Chooses and runs the loader for a plan's source data. load reads the plan record for the given
 * id and entity, and computes the outlook date as today plus outlookperiod days. It resolves the
 * source reference id and builds one of four handlers based on sourcetype. Each handler is
 * configured from the plan and returns the DataSetX it loads into the job session.
 */
package kd.mmc.mds.common.plancalc.source;

import java.util.Date;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;
import kd.mmc.mds.common.plancalc.source.loadhandler.impl.CorlLoadDataHandler;
import kd.mmc.mds.common.plancalc.source.loadhandler.impl.DeliveryQuerySetDataHandler;
import kd.mmc.mds.common.plancalc.source.loadhandler.impl.SetoffLoadDataHandler;
import kd.mmc.mds.common.plancalc.source.loadhandler.impl.VrdsLoadDataHandler;
import kd.mmc.mds.common.util.DateUtil;

/**
 * 来源查询入口，统计模式对应不同的分支
 */
public class SourceDataSetBuilder {

    /**
     * @param id         展望计划 id
     * @param entityName 展望来源 实体名称 mds_rplancal 计划展望 mds_invoutpl 库存展望
     */
    public static DataSetX load(JobSession session, Object id, String entityName, List<String> extFields, List<String> extAlias) {

        // The record must exist, since its fields are read below without a null check.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);

        // 对应的加载数据
        String sourcetype = dynamicObject.getString("sourcetype");

        // 数据容器
        LoadDataHandler load = null;
        // 计划展望期
        int outlookperiod = dynamicObject.getInt("outlookperiod");
        // 展望日期
        Date outlookDate = DateUtil.dateAddDays(new Date(), outlookperiod);
        // 计划展望基础资料ID
        Object sourcenameId=0L;
        // 拆分日维度
        boolean splitDay = dynamicObject.getBoolean("splitday");
        
        // mds_rplancal takes the id of its sourcename reference; any other entity name takes the
        // id of forecast instead.
        if("mds_rplancal".equals(entityName)){
        	// 展望来源
        	sourcenameId = dynamicObject.getDynamicObject("sourcename").getPkValue();
        }else{
        	// 库存展望
        	sourcenameId = dynamicObject.getDynamicObject("forecast").getPkValue();
        }
        
        // Only the vrds and corl handlers receive splitDay and the extra fields, and only corl
        // also gets extAlias.
        if ("mds_vrds".equals(sourcetype)) { // 版本展望
        	VrdsLoadDataHandler vrdsLoadDataHandler = new VrdsLoadDataHandler(sourcenameId, outlookDate,extFields);
        	vrdsLoadDataHandler.setSplitDay(splitDay);
            load = vrdsLoadDataHandler;
        } else if ("mds_corl".equals(sourcetype)) { // 需求转换逻辑
        	CorlLoadDataHandler corlLoadDataHandler = new CorlLoadDataHandler(sourcenameId, outlookDate,extFields,extAlias);
        	corlLoadDataHandler.setSplitDay(splitDay);
			load = corlLoadDataHandler;
        } else if("mds_setoffsetting".equals(sourcetype)){ // 平衡抵消
        	// The setoff handler gets the whole loaded plan object rather than a reference id.
        	load = new SetoffLoadDataHandler(dynamicObject,outlookDate);
        } else if("mds_deliveryqueryset".equals(sourcetype)){ // 到货个性化
        	// This handler receives the raw id and entity name, not the loaded record.
        	load = new DeliveryQuerySetDataHandler(id,entityName,outlookDate);
        } else { // 未设定计划来源场景
            // An unknown or empty sourcetype throws here, so load is always set when the call
            // below runs.
            throw new KDBizException(ResManager.loadKDString("查询来源数据异常。", "SourceDataSetBuilder_0", "mmc-mds-common", new Object[0]));
        }

        return load.loadData(session);
    }

}
