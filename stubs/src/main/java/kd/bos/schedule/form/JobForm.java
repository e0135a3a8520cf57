// Stands in for the platform: runs a job from a form, with its progress shown in the task bar.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.executor.JobClient;

public class JobForm {

    private JobForm() {
    }

    /** Runs the job as JobClient.dispatch does and puts it on the task bar of the view. */
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String taskId = JobClient.dispatch(jobFormInfo.getJobInfo());
        TaskBar.add(taskId, jobFormInfo, view);
    }
}
