/*
 * Runs the forecast-to-plan data conversion for one version under a given request context and
 * records the outcome on a sync log record. process loads the log record by id, runs the
 * conversion, and saves the record in finally: result "A" on success, or "B" with the truncated
 * stack trace on failure.
 */
package kd.mmc.mds.common.impl;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

public class FcDataToPlanDataTask implements Callable<String> {

    private static Log log = LogFactory.getLog(FcDataToPlanDataTask.class);
    private String version = null;
    private Object logid = null;

    private RequestContext recon = null;

    public FcDataToPlanDataTask(String _version, Object _logid, RequestContext _recon) {
        this.version = _version;
        this.logid = _logid;
        this.recon = _recon;

    }

    public boolean process(){
        DynamicObject logobj = null;
        Boolean isSuccessed = false;
        try{
            //设置继承的租户信息
            RequestContext.set(this.recon);
            logobj= BusinessDataServiceHelper.loadSingle(logid,"mds_syncplanlog");
            PlanDataToFcDataTranUtil.tranFcDataToPlanDataByDim(this.version);
            isSuccessed = true;
        } catch (Exception exx) {
            log.warn(exx);
            String errorMessge = ExceptionUtils.getExceptionStackTraceMessage(exx);
            // Traces of 1000 characters or more are cut to their first 999.
            if(errorMessge!=null&&errorMessge.length()>=1000){
                errorMessge=errorMessge.substring(0,999);
            }
            // If loading the log record failed, a new record is created so the outcome is still
            // saved.
            if (logobj == null) {
                logobj = ORM.create().newDynamicObject("mds_syncplanlog");
            }
            logobj.set("errorinfo",errorMessge);//错误信息截断至1000位以内
            logobj.set("syncresult", "B");//同步失败
            isSuccessed = false;
        } finally {
            if (isSuccessed) {
                if (logobj == null) {
                    logobj = ORM.create().newDynamicObject("mds_syncplanlog");
                }
                logobj.set("syncresult", "A");
            }
            //保存日志数据
            SaveServiceHelper.save(new DynamicObject[]{logobj});
        }



        return isSuccessed;
    }
    @Override
    public String call() throws Exception {
        this.process();
        return "";
    }
}
