/*
 * Checks that KDCloudMdsNewLogRecorder writes a root node and step rows into an execution record's
 * log entries, and that they remain after the surrounding transaction is rolled back. The node is
 * opened with initMDSRunLog and steps follow with createStepLog. updateResultLog then closes the
 * node and sets the record's end date and summin.
 */
package kd.mmc.mds.common.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataFiles;

class KDCloudMdsNewLogRecorderTest {

    @Test
    void stepsHangUnderTheNodeAndSurviveTheCallersRollback() {
        DataFiles.loadJson("{\"mds_dpsplanexec\": [{\"id\": 93001, \"number\": \"EXEC-93001\"}]}");
        // The start time is 1500 ms in the past, so summin must reach at least 1.5.
        KDCloudMdsNewLogRecorder recorder = new KDCloudMdsNewLogRecorder(93001L, System.currentTimeMillis() - 1500);
        try (TXHandle tx = TX.required()) {
            recorder.initMDSRunLog("start", 1);
            recorder.createStepLog(true, "step a", "ok", null);
            recorder.createStepLog(false, "step b", null, "boom");
            // Rolls back the caller's transaction; the three rows are still found below.
            tx.markRollback();
        }
        recorder.updateResultLog("done", null);

        DynamicObject exec = BusinessDataServiceHelper.loadSingle(93001L, "mds_dpsplanexec");
        DynamicObjectCollection rows = exec.getDynamicObjectCollection("execlogeentry");
        assertEquals(3, rows.size());
        DynamicObject node = rows.get(0);
        assertEquals("start", node.getString("entrytreename"));
        assertEquals(0L, node.getLong("parententryid"));
        assertEquals("done", node.getString("entrytreeresult"));
        assertFalse(node.getString("entrytreedetailmsg").isEmpty());
        // Each step points at the node's primary key and is numbered from 1 in call order.
        assertEquals(node.getPkValue(), rows.get(1).getLong("parententryid"));
        assertEquals(1, rows.get(1).getInt("entrytreeseq"));
        assertEquals("ok", rows.get(1).getString("entrytreeresult"));
        assertEquals(2, rows.get(2).getInt("entrytreeseq"));
        assertEquals("boom", rows.get(2).getString("entrytreedetailmsg"));
        assertNotNull(exec.getDate("enddate"));
        assertTrue(exec.getBigDecimal("summin").compareTo(new BigDecimal("1.5")) >= 0);
    }
}
