/*
 * Drives BatchTask end to end with three event classes. One records the params it gets into GOT,
 * one throws a KDBizException naming its slice, and one blocks until RELEASE is counted down.
 * task() registers an event class and adds one event per slice. Every test terminates its task in
 * a finally block, so a failing startTask still releases it.
 */
package kd.mmc.mds.common.batchtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

/** The batch-task flow over the in-process MQ: master, SafeStockCalConsumer children, control queue. */
public class BatchTaskTest {
    /**
     * Shared across tests and filled from whichever thread runs the events, which is why it is a
     * concurrent queue. run clears it first, so two runs at once would mix their results.
     */
    static final Queue<Map> GOT = new ConcurrentLinkedQueue<>();
    /**
     * Both latches have a count of one and are static, so the blocking test can use them only once
     * per class load.
     */
    static final CountDownLatch STARTED = new CountDownLatch(1);
    static final CountDownLatch RELEASE = new CountDownLatch(1);

    public static class RecordingEvent implements BatchTaskEvent {
        @Override
        public void execute(Map params) {
            GOT.add(params);
        }
    }

    public static class FailingEvent implements BatchTaskEvent {
        @Override
        public void execute(Map params) {
            throw new KDBizException("slice " + params.get("slice") + " failed");
        }
    }

    public static class BlockingEvent implements BatchTaskEvent {
        @Override
        public void execute(Map params) {
            STARTED.countDown();
            try {
                // The wait is bounded at 30 seconds so the event ends even if RELEASE is never
                // counted down.
                RELEASE.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static BatchTask task(Class<? extends BatchTaskEvent> event, long events) {
        BatchTask task = BatchTask.create("test");
        task.setQueueName("kd.mmc.mds.framework.safestock.mds_queue");
        task.registBizClass(event);
        for (long i = 1; i <= events; i++) {
            Map<String, Object> params = new HashMap<>();
            params.put("slice", i);
            // Slice i gets the ids 10i and 10i+1; slice 2 gets [20, 21], which the first test
            // checks.
            params.put("ids", List.of(10L * i, 10L * i + 1));
            task.addEvent(params);
        }
        return task;
    }

    /** Runs the flow with recording (or failing) events, also from the host; returns what the events got, by slice. */
    public static List<Map> run(long events, boolean fail) throws Exception {
        // Clears records from any earlier run, so only this run's events are counted.
        GOT.clear();
        BatchTask task = task(fail ? FailingEvent.class : RecordingEvent.class, events);
        try {
            task.startTask();
        } finally {
            task.terminate();
        }
        List<Map> got = new ArrayList<>(GOT);
        // Events may arrive in any order, so they are sorted by slice before comparing.
        got.sort(Comparator.comparing(p -> (Long) p.get("slice")));
        return got;
    }

    @Test
    void everyEventRunsOnceWithItsParamsBeforeStartTaskReturns() throws Exception {
        List<Map> got = run(3, false);
        assertEquals(3, got.size());
        assertEquals(List.of(1L, 2L, 3L), List.of(got.get(0).get("slice"), got.get(1).get("slice"), got.get(2).get("slice")));
        assertEquals(List.of(20L, 21L), got.get(1).get("ids"));
    }

    @Test
    void aFailingEventMakesStartTaskThrowItsMessage() {
        // The event's own message must reach the caller of startTask unchanged.
        KDBizException e = assertThrows(KDBizException.class, () -> run(1, true));
        assertEquals("slice 1 failed", e.getMessage());
    }

    @Test
    void interruptEndsStartTaskWithoutWaitingForTheEvents() throws Exception {
        BatchTask task = task(BlockingEvent.class, 1);
        try {
            new Thread(() -> {
                try {
                    // The helper thread interrupts only after the event has started, so the
                    // interrupt hits a running task.
                    STARTED.await(30, TimeUnit.SECONDS);
                    BatchTask.interrupt(task.getCalcId());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }).start();
            task.startTask();
            // RELEASE still at 1 proves startTask returned while the blocking event was still
            // waiting.
            assertEquals(1, RELEASE.getCount());
        } finally {
            // Releasing here lets the blocked event end whether or not the assertion passed.
            RELEASE.countDown();
            task.terminate();
        }
    }

    @Test
    void aTaskWithoutItsEventClassFailsAtStartWithTheReason() {
        BatchTask task = BatchTask.create("test");
        task.setQueueName("kd.mmc.mds.framework.safestock.mds_queue");
        // No event class is registered, so startTask must fail with a message ending in
        // "bizClazzName为空。", which says bizClazzName is empty.
        task.addEvent(new HashMap<>(Map.of("slice", 1L)));
        try {
            KDBizException e = assertThrows(KDBizException.class, task::startTask);
            // String.valueOf keeps the check from throwing if the message is null.
            assertTrue(String.valueOf(e.getMessage()).endsWith("bizClazzName为空。"));
        } finally {
            task.terminate();
        }
    }
}
