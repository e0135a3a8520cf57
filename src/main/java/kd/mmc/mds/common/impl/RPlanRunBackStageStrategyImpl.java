/*
 * Implements the back-stage strategy interface; getUniquekey returns null, so callers receive no
 * key.
 */
package kd.mmc.mds.common.impl;

import kd.mmc.mds.common.itf.IRPlanRunBackStageStrategy;

public class RPlanRunBackStageStrategyImpl implements IRPlanRunBackStageStrategy {
    @Override
    public String getUniquekey() {
        return null;
    }
}
