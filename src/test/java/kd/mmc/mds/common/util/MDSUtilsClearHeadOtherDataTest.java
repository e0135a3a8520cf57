/*
 * Checks that MDSUtils.clearHeadOtherData keeps the named head fields of a loaded bill out of the
 * next save, while its other changed fields are saved.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataFiles;

class MDSUtilsClearHeadOtherDataTest {

    @Test
    void aSaveLeavesTheFieldsWhoseDirtyFlagWasCleared() {
        DataFiles.loadJson("{\"mds_dpsplanexec\": [{\"id\": 93101, \"jobid\": \"job-a\", \"summin\": 1}]}");
        DynamicObject exec = BusinessDataServiceHelper.loadSingle(93101L, "mds_dpsplanexec");
        exec.set("jobid", "job-b");
        exec.set("summin", 2.5d);
        // jobid is named, so its change to job-b is dropped on save; summin is not named, so 2.5
        // is stored.
        MDSUtils.clearHeadOtherData(exec, Set.of("jobid"));
        SaveServiceHelper.save(new DynamicObject[] {exec});

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(93101L, "mds_dpsplanexec");
        assertEquals("job-a", stored.getString("jobid"));
        // compareTo ignores scale, so a stored 2.50 still matches.
        assertEquals(0, new BigDecimal("2.5").compareTo(stored.getBigDecimal("summin")));
    }
}
