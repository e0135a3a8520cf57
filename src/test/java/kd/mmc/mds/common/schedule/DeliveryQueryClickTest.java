/*
 * Runs a gated task through TaskTrigger with DeliveryQueryClick as its task-bar click class. It
 * checks what a click does while the job runs and after it ends. The latch in
 * StandardTaskClickTest.GATES under "dq" keeps the job running until the test counts it down.
 */
package kd.mmc.mds.common.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.bos.form.OpenPages;
import kd.bos.host.HostFormView;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.TaskBar;
import kd.mmc.mds.Jobs;
import kd.mmc.mds.common.deliveryquery.task.DeliveryQueryClick;

/** A job on the task bar whose click class is DeliveryQueryClick, clicked while it runs and after it ended. */
class DeliveryQueryClickTest {

    @Test
    void aRunningJobOpensItsProgressAndAnEndedOneIsCleared() throws Exception {
        HostFormView view = HostFormView.create();
        StandardTaskClickTest.GATES.put("dq", new CountDownLatch(1));
        // Ids present before the run are removed from those after it, leaving only the new task's
        // id.
        List<String> before = TaskBar.taskIds();
        TaskTrigger trigger = new TaskTrigger(StandardTaskClickTest.GatedTask.class, view, null);
        trigger.setClick(DeliveryQueryClick.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("gate", "dq");
        trigger.run(params);
        List<String> ids = TaskBar.taskIds();
        ids.removeAll(before);
        String taskId = ids.get(0);

        // While the job runs, a click keeps the task on the bar and opens sch_taskprogress with
        // the task id as a custom parameter.
        assertFalse(TaskBar.click(taskId).isClearTask());
        assertEquals("sch_taskprogress", view.shownForms().get(0).getFormId());
        assertEquals(taskId, view.shownForms().get(0).getCustomParams().get("sch_taskid"));

        // Releases the gate so the job can finish, then waits for it.
        StandardTaskClickTest.GATES.get("dq").countDown();
        Jobs.await(JobClient.queryTask(taskId));
        assertTrue(TaskBar.click(taskId).isClearTask());
        HostFormView main = (HostFormView) OpenPages.main();
        // The last call on the main page is the ended-task message shown by the click.
        assertEquals("showMessage: 任务已结束，请在此处打开结果查看界面。", main.calls().get(main.calls().size() - 1));
    }
}
