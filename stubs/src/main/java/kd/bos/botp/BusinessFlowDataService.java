// Stands in for the platform: lookup of bills pushed down from a source bill.
package kd.bos.botp;

import java.util.HashSet;
import java.util.Map;

public class BusinessFlowDataService {

    public Map<String, HashSet<Long>> findTargetBills(String entityName, Long[] billIds) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }
}
