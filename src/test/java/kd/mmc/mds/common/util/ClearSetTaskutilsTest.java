/*
 * Checks that ClearSetTaskutils.clearDataByFcvrnnumId deletes each bill matched by a version
 * filter together with its entry rows and reports the deleted ids in order, while bills of other
 * versions stay.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataFiles;

class ClearSetTaskutilsTest {

    @Test
    void deletesTheDataOfOneVersionWithTheirEntries() {
        // V94001 holds bill 94011 with two entries and bill 94012 with none; V94002 holds bill
        // 94013 with one entry.
        DataFiles.loadJson("{\"mds_vrds\": [{\"id\": 94001, \"number\": \"V94001\"}, {\"id\": 94002, \"number\": \"V94002\"}],"
                + "\"mds_data\": [{\"id\": 94011, \"fcvrnnum\": 94001, \"detailentity\": [{\"fcqty\": 1}, {\"fcqty\": 2}]},"
                + "{\"id\": 94012, \"fcvrnnum\": 94001}, {\"id\": 94013, \"fcvrnnum\": 94002, \"detailentity\": [{\"fcqty\": 3}]}]}");
        OperationResult result = ClearSetTaskutils.clearDataByFcvrnnumId("mds_data",
                List.of(new QFilter("fcvrnnum.number", "=", "V94001")));
        assertTrue(result.isSuccess());
        assertEquals(List.of(94011L, 94012L), result.getSuccessPkIds());
        QFilter[] all = {new QFilter("id", "in", List.of(94011L, 94012L, 94013L))};
        // Only 94013 is left, and the entry query returns its single row, so the two entries of
        // 94011 were removed with their head.
        assertEquals(1, QueryServiceHelper.query("mds_data", "id", all).size());
        assertEquals(1, QueryServiceHelper.query("mds_data", "detailentity.fcqty", all).size());
    }
}
