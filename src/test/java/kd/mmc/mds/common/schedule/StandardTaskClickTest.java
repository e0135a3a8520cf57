/*
 * Checks what a click on a task-bar entry does, for an entry made when TaskTrigger runs a job
 * started from a view. Each test parks a GatedTask on its own CountDownLatch in GATES, so the job
 * stays running while the clicks happen. It then opens the latch and waits for the job to end.
 * While the job runs, clicks open the progress form once and reopen it after it is closed, but
 * only show a message once the starting view is gone; a click on an ended job clears the entry.
 */
package kd.mmc.mds.common.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenPages;
import kd.bos.form.ShowType;
import kd.bos.host.HostFormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.TaskBar;
import kd.mmc.mds.Jobs;

class StandardTaskClickTest {

    /**
     * Latches keyed by gate name, shared by the test thread and the job thread, hence the
     * concurrent map. A gate must be put here before the task runs, because execute looks it up by
     * its "gate" parameter.
     */
    static final Map<String, CountDownLatch> GATES = new ConcurrentHashMap<>();

    /** Runs until the test opens its gate. */
    public static class GatedTask extends AbstractTask {
        @Override
        public void execute(RequestContext ctx, Map<String, Object> params) {
            try {
                // The 10-second bound lets the job thread go on even if a test fails before it
                // calls finish.
                GATES.get(params.get("gate")).await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the executing thread can
                // still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Starts one gated job from view and returns the id of the task-bar entry it added.
     */
    private static String trigger(HostFormView view, String gate) {
        // The latch must exist before run, or execute would look up a missing gate.
        GATES.put(gate, new CountDownLatch(1));
        // Ids already on the bar are taken away afterwards, so entries left by other tests can't
        // be mistaken for the new one; exactly one id must remain.
        List<String> before = TaskBar.taskIds();
        TaskTrigger trigger = new TaskTrigger(GatedTask.class, view, null);
        trigger.setJobCaption("caption " + gate);
        Map<String, Object> params = new HashMap<>();
        params.put("gate", gate);
        trigger.run(params);
        List<String> ids = TaskBar.taskIds();
        ids.removeAll(before);
        assertEquals(1, ids.size());
        return ids.get(0);
    }

    private static void finish(String gate, String taskId) throws InterruptedException {
        // Opening the gate lets execute return; Jobs.await then blocks until the scheduler reports
        // the task ended, so the next click sees the ended state.
        GATES.get(gate).countDown();
        Jobs.await(JobClient.queryTask(taskId));
    }

    @Test
    void clickOnRunningJobOpensProgressOnceAndClickOnEndedJobClearsIt() throws Exception {
        HostFormView view = HostFormView.create();
        String taskId = trigger(view, "g1");

        TaskBar.click(taskId);
        // The second click, made while the progress form is still open, must not show another
        // form, so shown stays at one.
        TaskBar.click(taskId);
        List<FormShowParameter> shown = view.shownForms();
        assertEquals(1, shown.size());
        FormShowParameter p = shown.get(0);
        assertEquals("sch_taskprogress", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("caption g1", p.getCaption());
        // The custom params carry the app id, the task id and a JSON job info whose clickClassName
        // names StandardTaskClick as the click handler.
        assertEquals("mds", p.getCustomParams().get("ServiceAppId"));
        assertEquals(taskId, p.getCustomParams().get("sch_taskid"));
        assertEquals(StandardTaskClick.class.getName(),
                JSON.parseObject((String) p.getCustomParams().get("sch_clientjobinfo")).getString("clickClassName"));
        HostFormView main = (HostFormView) OpenPages.main();
        // The form reaches the client through a sendFormAction on the main page for the starting
        // view's page id.
        assertTrue(main.calls().contains("sendFormAction view page=" + view.getPageId()));

        finish("g1", taskId);
        // Once the job has ended, the click returns isClearTask true and the entry leaves the bar;
        // the last message on the main page says the task has ended.
        assertTrue(TaskBar.click(taskId).isClearTask());
        assertFalse(TaskBar.taskIds().contains(taskId));
        assertEquals("showMessage: 任务已结束。", main.calls().get(main.calls().size() - 1));
    }

    @Test
    void closedProgressFormIsOpenedAgain() throws Exception {
        HostFormView view = HostFormView.create();
        String taskId = trigger(view, "g2");
        TaskBar.click(taskId);
        // Closing the progress page through OpenPages lets the next click show a second form.
        OpenPages.get(view.shownForms().get(0).getPageId()).close();
        TaskBar.click(taskId);
        assertEquals(2, view.shownForms().size());
        finish("g2", taskId);
    }

    @Test
    void clickAfterParentViewClosedOnlyTellsSo() throws Exception {
        HostFormView view = HostFormView.create();
        String taskId = trigger(view, "g3");
        // With the starting view closed, the click does not clear the entry and shows no form;
        // only a message on the main page says the form can't be opened. finish still opens the
        // gate so the job ends.
        view.close();
        assertFalse(TaskBar.click(taskId).isClearTask());
        assertTrue(view.shownForms().isEmpty());
        HostFormView main = (HostFormView) OpenPages.main();
        assertEquals("showMessage: 启动任务的页面已经关闭，不能再打开进度界面。", main.calls().get(main.calls().size() - 1));
        finish("g3", taskId);
    }
}
