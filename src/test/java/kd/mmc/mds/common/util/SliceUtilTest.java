/*
 * Checks that the slice count falls back to 100 while no system parameters are loaded, and that
 * once sysparam.json is loaded it reads 30 with the algorithm switch on.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataFiles;

class SliceUtilTest {

    @Test
    void sliceCountComesFromTheEnabledAppParameterElseDefaults() {
        assertEquals(100, SliceUtil.getSliceCount());
        DataFiles.load("src/test/resources/data/sysparam.json");
        assertEquals(30, SliceUtil.getSliceCount());
        assertTrue(SliceUtil.isStartAlgo());
    }
}
