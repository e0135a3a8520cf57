/*
 * Builds a realtime JobInfo for the given AbstractTask subclass and dispatches it through JobForm,
 * with a progress bar tied to the caller's view. The constructor fixes the task class, the view
 * and a job name. The setters change the app id, caption, stop flag, click handler and close
 * callback, and they only take effect if called before run, which reads them all. The job runs as
 * the current request user in the current language, and params go to the job as given.
 */
package kd.mmc.mds.common.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 任务调度触发与执行
 * 注意：调度后台任务，启动过程需要保持view的存活，请勿关闭
 * 任务调用器（立即运行任务栏版）
 */
public class TaskTrigger {


    /**
     * 任务执行类
     */
    private Class<? extends AbstractTask> task;
    /**
     * 进度条类，默认 StandardTaskClick
     */
    private String click = StandardTaskClick.class.getName();
    /**
     * 应用
     */
    private String appId = "mds";
    /**
     * 是否可停止
     */
    private boolean setCanStop = false;
    /**
     * 视图
     */
    private IFormView view;
    /**
     * 标识
     */
    private String jobName;
    /**
     * 标题
     */
    private String jobCaption;

    /**
     * 回调
     */
    private CloseCallBack closeCallBack;

    /**
     * run
     *
     * @param params
     */
    public void run(Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setAppId(appId);//应用
        job.setJobType(JobType.REALTIME);//类型
        job.setName(jobName);//标识
        job.setRunByUserId(RequestContext.get().getCurrUserId());//用户id
        job.setRunByLang(Lang.get());//语言
        // task must be set before run, since a null class here makes task.getName() throw
        // NullPointerException.
        job.setTaskClassname(task.getName());//执行器
        job.setParams(params);//参数

        JobFormInfo jobFormInfo = new JobFormInfo(job);//实例化
        jobFormInfo.setCaption(jobCaption);//标题
        // The callback is set on the job form only when one was provided.
        if(closeCallBack != null){
            // 回调
            jobFormInfo.setCloseCallBack(closeCallBack);
        }

        //进度条可以放在最小化，或者提供给后台
        jobFormInfo.setCanBackground(true);
        //进度条可以调用停止方法
        jobFormInfo.setCanStop(setCanStop);
        //进度调用的监听器类
        jobFormInfo.setClickClassName(click);
        //生成进度条
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * 初始化
     */
    public TaskTrigger(Class<? extends AbstractTask> task, IFormView view,String jobName) {
        this.task = task;
        this.view = view;
        // An empty or null job name is replaced by a generated string id, so every trigger has a
        // job name.
        if(StringUtils.isEmpty(jobName)){
            jobName = ID.genStringId();
        }
        this.jobName = jobName;

    }

    public Class<? extends AbstractTask> getTask() {
        return task;
    }

    public void setTask(Class<? extends AbstractTask> task) {
        this.task = task;
    }

    public String getClick() {
        return click;
    }

    public void setClick(String click) {
        // click holds a class name, not an instance; run hands it to setClickClassName, and it
        // defaults to StandardTaskClick.
        this.click = click;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isSetCanStop() {
        return setCanStop;
    }

    public void setSetCanStop(boolean setCanStop) {
        this.setCanStop = setCanStop;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobCaption() {
        return jobCaption;
    }

    public void setJobCaption(String jobCaption) {
        this.jobCaption = jobCaption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
