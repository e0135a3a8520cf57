// Stands in for the platform: the scheduler's stored jobs, plans and task runs (sch_job, sch_schedule, sch_task).
package kd.bos.schedule.server;

import java.util.Calendar;
import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.standin.StandInDb;

/** The rows are written on their own transaction, so they stay whatever the caller's does. A plan is not fired by the clock. */
public final class ScheduleStore implements ScheduleManager, ScheduleDao, TaskDao {

    public static final ScheduleStore INSTANCE = new ScheduleStore();

    private ScheduleStore() {
    }

    /** Stores the job under its id, or a new one that is set on the job; returns the id. */
    String createJob(JobInfo job) {
        String id = job.getId() == null || job.getId().isEmpty() ? ID.genStringId() : job.getId();
        job.setId(id);
        write("MERGE INTO t_sch_job (fid, fnumber, fname, fjobtype, fappid, ftaskclassname, ftaskdefineid,"
                + " frunbyuserid, frunbyorgid, frunbylang, frunconcurrently, fparams, fenable)"
                + " KEY (fid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, job.getNumber(), job.getName(), job.getJobType() == null ? null : job.getJobType().name(),
                job.getAppId(), job.getTaskClassname(), job.getTaskDefineId(), job.getRunByUserId(),
                job.getRunByOrgId(), job.getRunByLang() == null ? null : job.getRunByLang().name(),
                job.isRunConcurrently(), job.getParams() == null ? null : JSON.toJSONString(job.getParams()), false);
        return id;
    }

    /** Stores a plan of a stored job; returns its new id. */
    String createPlan(PlanInfo plan) {
        if (plan.getJobId() == null || StandInDb.query("select fid from t_sch_job where fid = ?", plan.getJobId()).isEmpty()) {
            throw new IllegalArgumentException("scheduler: no job " + plan.getJobId() + " for plan " + plan.getNumber());
        }
        String id = ID.genStringId();
        write("INSERT INTO t_sch_schedule (fid, fnumber, fname, fjobid, fstarttime, fendtime, frepeatmode,"
                + " fweekdaysexp, fdaysexp, fperiod, fhost, fenable) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, plan.getNumber(), plan.getName(), plan.getJobId(), time(plan.getStartTime()),
                time(plan.getEndTime()), plan.getRepeatMode() == null ? null : plan.getRepeatMode().name(),
                plan.getWeekdaysExp(), plan.getDaysExp(), plan.getPeriod(), plan.getHost(), false);
        return id;
    }

    void deleteJob(String jobId) {
        write("DELETE FROM t_sch_job WHERE fid = ?", jobId);
    }

    void deletePlan(String planId) {
        write("DELETE FROM t_sch_schedule WHERE fid = ?", planId);
    }

    @Override
    public void enableJob(String jobId) {
        write("UPDATE t_sch_job SET fenable = ? WHERE fid = ?", true, jobId);
    }

    @Override
    public void enableSchedule(String scheduleId) {
        write("UPDATE t_sch_schedule SET fenable = ? WHERE fid = ?", true, scheduleId);
    }

    @Override
    public void disableSchedule(String scheduleId) {
        write("UPDATE t_sch_schedule SET fenable = ? WHERE fid = ?", false, scheduleId);
    }

    @Override
    public boolean existed(String scheduleId) {
        return !StandInDb.query("select fid from t_sch_schedule where fid = ?", scheduleId).isEmpty();
    }

    @Override
    public void deleteTaskByScheduleId(String scheduleId) {
        write("DELETE FROM t_sch_task WHERE fscheduleid = ?", scheduleId);
    }

    /** Records a task run when it starts. */
    public void taskStarted(String taskId, JobInfo job) {
        write("INSERT INTO t_sch_task (fid, fjobid, ftaskclassname, fstatus, fprogress, fstarttime)"
                + " VALUES (?, ?, ?, ?, ?, ?)", taskId, job.getId(), job.getTaskClassname(), "RUNNING", 0, new Date());
    }

    /** Records how a task run ended. */
    public void taskEnded(String taskId, String status, int progress) {
        write("UPDATE t_sch_task SET fstatus = ?, fprogress = ?, fendtime = ? WHERE fid = ?",
                status, progress, new Date(), taskId);
    }

    private static Date time(Calendar c) {
        return c == null ? null : c.getTime();
    }

    private static void write(String sql, Object... params) {
        try (TXHandle tx = TX.requiresNew()) {
            StandInDb.update(sql, params);
        }
    }
}
