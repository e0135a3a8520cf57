// Stands in for the platform: a scheduler job (the task class it runs, as whom, with which params).
package kd.bos.schedule.api;

import java.util.Map;
import kd.bos.lang.Lang;

public class JobInfo {

    private String id;
    private String number;
    private String name;
    private JobType jobType;
    private String appId;
    private String taskClassname;
    private String taskDefineId;
    private long runByOrgId;
    private long runByUserId;
    private Lang runByLang;
    private boolean runConcurrently;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getTaskDefineId() {
        return taskDefineId;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public long getRunByOrgId() {
        return runByOrgId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public Lang getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public boolean isRunConcurrently() {
        return runConcurrently;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
