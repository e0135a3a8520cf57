/*
 * Reads system settings from sysconfig.json through MDSUtils.getMdsSysConfig: keys match
 * regardless of case, and an absent key returns the given default.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataFiles;

class MDSUtilsSysConfigTest {

    @Test
    void keysMatchIgnoringCaseAndTheDefaultCoversAnAbsentKey() {
        DataFiles.load("src/test/resources/data/sysconfig.json");
        assertEquals("50", MDSUtils.getMdsSysConfig("dpssite_slices_size", "100"));
        // An upper-case key still finds the stored value.
        assertEquals("4", MDSUtils.getMdsSysConfig("DPSSITEWORKERS", "3"));
        assertEquals("true", MDSUtils.getMdsSysConfig("dpssiteworklocalmodel", "true"));
    }
}
