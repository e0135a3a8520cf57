// Stands in for the platform: runs a job from a form, with its progress shown in the task bar.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

public class JobForm {

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
