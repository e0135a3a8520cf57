/*
 * Checks that MDSCacheManager stores values per region and key, removes them by key or by whole
 * region, and round-trips zipped text, and that a bill's type parameters load from its parameter
 * form.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class MDSCacheManagerTest {

    @Test
    void zippedValuesRoundTripThroughTheRegionAndAreRemovedByKeyOrDomain() {
        MDSCacheManager cache = MDSCacheManager.getInst();
        // Repeated multi-byte text checks that zip and unzip keep the characters intact.
        String text = "需求计划 plan data ".repeat(20);
        cache.putData("mds_test", "k1", MDSCacheManager.zip(text));
        cache.putData("mds_test", Map.of("k2", "v2", "k3", "v3"));
        assertEquals(text, MDSCacheManager.unzip(cache.getData("mds_test", "k1")));
        assertEquals(3, cache.getData("mds_test").size());
        cache.clearData("mds_test", new String[] { "k1" });
        assertNull(cache.getData("mds_test", "k1"));
        assertEquals("v2", cache.getData("mds_test", "k2"));
        cache.clearData("mds_test");
        assertNull(cache.getData("mds_test", "k3"));
        // Text that was never zipped fails with KDBizException instead of coming back unchanged.
        assertThrows(KDBizException.class, () -> MDSCacheManager.unzip("not zipped"));
    }

    @Test
    void billTypeParametersComeFromTheBillsParameterForm() {
        // The parameters of sm_salorder come from the form sm_salorderparam.
        assertEquals("sm_salorderparam", ColumnUtils.getBillTypeParameter("sm_salorder", 1L).getDataEntityType().getName());
    }
}
