// Stands in for the platform: the base of handlers for clicks on a task in the task bar.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public abstract class AbstractTaskClick {

    public abstract void click(ClickEventArgs e);

    public abstract void itemClick(ItemClickEventArgs e);

    /** Whether the task bar entry may be released. */
    public abstract boolean release();

    public TaskInfo queryTask() {
        return JobClient.queryTask(getTaskId());
    }

    public String getTaskId() {
        throw new UnsupportedOperationException("stand-in: forms");
    }

    public JobFormInfo getJobFormInfo() {
        throw new UnsupportedOperationException("stand-in: forms");
    }

    /** The view that started the task, or null when it has been closed. */
    public IFormView getParentView() {
        throw new UnsupportedOperationException("stand-in: forms");
    }

    public IFormView getMainView() {
        throw new UnsupportedOperationException("stand-in: forms");
    }

    public boolean isExistProgressForm() {
        throw new UnsupportedOperationException("stand-in: forms");
    }

    public void setProgressPageId(String pageId) {
        throw new UnsupportedOperationException("stand-in: forms");
    }
}
