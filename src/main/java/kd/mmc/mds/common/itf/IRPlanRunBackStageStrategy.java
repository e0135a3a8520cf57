/*
 * Declares a strategy type whose one member returns a string key.
 */
package kd.mmc.mds.common.itf;

public interface IRPlanRunBackStageStrategy {
    String getUniquekey();

}
