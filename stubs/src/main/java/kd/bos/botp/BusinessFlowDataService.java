// Stands in for the platform: lookup of bills pushed down from a source bill.
package kd.bos.botp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.standin.StandInDb;

/**
 * Follows the links of t_botp_billtracker from the source bills down, through every level, and
 * gives the target bills by entity.
 */
public class BusinessFlowDataService {

    public Map<String, HashSet<Long>> findTargetBills(String entityName, Long[] billIds) {
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        Deque<Object[]> todo = new ArrayDeque<>();
        for (Long id : billIds) {
            todo.add(new Object[] {entityName, id});
        }
        while (!todo.isEmpty()) {
            Object[] bill = todo.poll();
            for (Map<String, Object> row : StandInDb.query("SELECT ftbillentity, ftbillid FROM t_botp_billtracker"
                    + " WHERE fsbillentity = ? AND fsbillid = ?", bill)) {
                String entity = (String) row.get("ftbillentity");
                Long id = ((Number) row.get("ftbillid")).longValue();
                if (seen.add(entity + ":" + id)) {
                    targets.computeIfAbsent(entity, k -> new HashSet<>()).add(id);
                    todo.add(new Object[] {entity, id});
                }
            }
        }
        return targets;
    }
}
