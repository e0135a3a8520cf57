// Stands in for the platform: the base of handlers for clicks on a task in the task bar.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.form.OpenPages;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public abstract class AbstractTaskClick {
    private TaskBar.Entry entry;
    private IFormView mainView;

    public abstract void click(ClickEventArgs e);

    public abstract void itemClick(ItemClickEventArgs e);

    /** Whether the task bar entry may be released. */
    public abstract boolean release();

    /** The task bar binds the handler to the clicked entry before it calls click. */
    void bind(TaskBar.Entry entry, IFormView mainView) {
        this.entry = entry;
        this.mainView = mainView;
    }

    public TaskInfo queryTask() {
        return JobClient.queryTask(getTaskId());
    }

    public String getTaskId() {
        return entry.taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return entry.jobFormInfo;
    }

    /** The view that started the task, or null when it has been closed. */
    public IFormView getParentView() {
        return OpenPages.get(entry.parentPageId);
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** Whether the progress form of the task is still open. */
    public boolean isExistProgressForm() {
        return OpenPages.get(entry.progressPageId) != null;
    }

    public void setProgressPageId(String pageId) {
        entry.progressPageId = pageId;
    }
}
