package kd.mmc.mds.formplugin.basedata.task;

/**
 * 快照配置任务: the job of a snapshot setting (FastPhotoUtils.runFastPhotoImediatly, createJob); it
 * takes the same params as FastPhotoTask and does the same work.
 */
public class FastPhotoSetTask extends FastPhotoTask {
}
