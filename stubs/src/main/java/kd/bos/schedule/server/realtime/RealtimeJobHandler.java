// Stands in for the platform: the handler of a task's progress messages when it runs in real time.
package kd.bos.schedule.server.realtime;

public class RealtimeJobHandler {
}
