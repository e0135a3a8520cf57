/*
 * Checks that TaskTrigger.run starts the given task class as a scheduler job with the caller's
 * parameter map and request context. It also checks that the progress and custom data the task
 * feeds back end up in the job's TaskInfo. EchoTask stores what it received in two static fields,
 * which the test thread reads once the job has ended.
 */
package kd.mmc.mds.common.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.TaskBar;
import kd.mmc.mds.Jobs;

/** TaskTrigger dispatches a task class through JobForm as the scheduler runs it. */
class TaskTriggerTest {
    /**
     * Volatile because the job thread writes these and the test thread reads them after
     * Jobs.await.
     */
    static volatile Map<String, Object> gotParams;
    static volatile long gotUser;

    public static class EchoTask extends AbstractTask {
        @Override
        public void execute(RequestContext ctx, Map<String, Object> params) {
            gotParams = params;
            gotUser = RequestContext.get().getCurrUserId();
            // This 50 must come back as TaskInfo.getProgress.
            feedbackProgress(50, "half", null);
            // Echoes parameter x, so with x = 7L the custom data must equal {echo=7}.
            feedbackCustomdata(Map.of("echo", params.get("x")));
        }
    }

    @Test
    void runsANewInstanceWithTheParamsOnAThreadCarryingTheCallersContext() throws Exception {
        RequestContext before = RequestContext.get();
        // Installs a copy of the context with user 4242; the job seeing 4242 shows that the
        // caller's context travels to the worker thread.
        RequestContext.copyAndSet(before).setCurrUserId(4242L);
        try {
            Map<String, Object> params = new HashMap<>(Map.of("x", 7L));
            new TaskTrigger(EchoTask.class, null, "echo").run(params);
            // The newest entry is taken as the last id in the list.
            List<String> ids = TaskBar.taskIds();
            TaskInfo info = Jobs.await(JobClient.queryTask(ids.get(ids.size() - 1)));
            assertTrue(info.isTaskEnd());
            // assertSame: the task gets the very map passed to run, not a copy.
            assertSame(params, gotParams);
            assertEquals(4242L, gotUser);
            assertEquals(50, info.getProgress());
            assertEquals(Map.of("echo", 7L), info.getCustomData());
        } finally {
            // Puts back the original context so later tests don't run as user 4242.
            RequestContext.set(before);
        }
    }
}
