package kd.mmc.mds.common.tranplan;

/**
 * Result of one plan-to-forecast sync slice.
 */
public class PlanDataToFcDataSyncResult {
    public static final PlanDataToFcDataSyncResult ok = new PlanDataToFcDataSyncResult();
}
