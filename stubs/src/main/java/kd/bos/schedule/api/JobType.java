// Stands in for the platform: the kinds of scheduler job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME,
    BIZ
}
