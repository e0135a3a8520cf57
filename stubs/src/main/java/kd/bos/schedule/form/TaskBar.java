// Stands in for the platform: the task bar of the main page, which lists the jobs run from forms and handles clicks on them.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.OpenPages;
import kd.bos.schedule.form.event.ClickEventArgs;

public final class TaskBar {
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private TaskBar() {
    }

    /** One job on the task bar: its task, how it was run, the page that ran it and its progress page. */
    static final class Entry {
        final String taskId;
        final JobFormInfo jobFormInfo;
        final String parentPageId;
        volatile String progressPageId;

        Entry(String taskId, JobFormInfo jobFormInfo, String parentPageId) {
            this.taskId = taskId;
            this.jobFormInfo = jobFormInfo;
            this.parentPageId = parentPageId;
        }
    }

    /** Puts a job dispatched from the view on the task bar (JobForm.dispatch calls this). */
    public static synchronized void add(String taskId, JobFormInfo jobFormInfo, IFormView parentView) {
        ENTRIES.put(taskId, new Entry(taskId, jobFormInfo, parentView == null ? null : parentView.getPageId()));
    }

    /** The task ids on the task bar, in the order they were added. */
    public static synchronized List<String> taskIds() {
        return new ArrayList<>(ENTRIES.keySet());
    }

    /**
     * A click on the job's entry: a new instance of its click class handles it, and the entry is
     * removed when the handler asks to clear the task. Returns the event, or null when the task is
     * not on the bar or has no click class.
     */
    public static ClickEventArgs click(String taskId) throws ReflectiveOperationException {
        Entry entry;
        synchronized (TaskBar.class) {
            entry = ENTRIES.get(taskId);
        }
        if (entry == null || entry.jobFormInfo.getClickClassName() == null) {
            return null;
        }
        AbstractTaskClick handler = (AbstractTaskClick) Class.forName(entry.jobFormInfo.getClickClassName())
                .getDeclaredConstructor().newInstance();
        handler.bind(entry, OpenPages.main());
        ClickEventArgs e = new ClickEventArgs();
        handler.click(e);
        if (e.isClearTask()) {
            synchronized (TaskBar.class) {
                ENTRIES.remove(taskId);
            }
        }
        return e;
    }
}
