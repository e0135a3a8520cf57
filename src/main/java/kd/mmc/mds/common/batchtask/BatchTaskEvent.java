/*
 * Business logic run once per child task, given that child's parameter map.
 */
package kd.mmc.mds.common.batchtask;

import java.io.Serializable;
import java.util.Map;

public interface BatchTaskEvent extends Serializable {
    void execute(Map params);
}
