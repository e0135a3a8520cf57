/*
 * Checks that CalcuColumns.createLock and releaseLock act as a mutex recorded as rows of
 * t_bos_datalock, keyed by entity, operation and object id: a second lock on a held key is
 * refused, and releasing both locks frees the key again.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.StandInDb;

/** The data mutex behind CalcuColumns.createLock/releaseLock. */
class CalcuColumnsLockTest {

    private static List<Map<String, Object>> rows(String pk) {
        return StandInDb.query("select fuser from t_bos_datalock where fentitykey = 'mds_lockt' and fobjectid = ?", pk);
    }

    @Test
    void aHeldLockRefusesTheSameKeyUntilReleased() {
        assertTrue(CalcuColumns.createLock("mds_lockt", "update", "9001"));
        assertEquals(1, rows("9001").size());
        assertFalse(CalcuColumns.createLock("mds_lockt", "update", "9001"));
        // A different operation on the same object is a separate key, so this lock succeeds while
        // the update lock is still held.
        assertTrue(CalcuColumns.createLock("mds_lockt", "modify", "9001"));
        CalcuColumns.releaseLock("mds_lockt", "update", "9001");
        CalcuColumns.releaseLock("mds_lockt", "modify", "9001");
        assertEquals(0, rows("9001").size());
        assertTrue(CalcuColumns.createLock("mds_lockt", "update", "9001"));
        CalcuColumns.releaseLock("mds_lockt", "update", "9001");
    }
}
