/*
 * Checks that getHistoryDataByVersionId gives each material of the version nine daily quantities
 * counting back from yesterday, where the latest created row of a day wins.
 */
package kd.mmc.mds.common.plandata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataFiles;

class MDSHistoryDataHelperTest {

    private static String row(long version, long material, int qty, LocalDate day, String time) {
        return String.format("{\"fcvrnnum\": %d, \"material\": %d, \"qty\": %d, \"targetdate\": \"%s\", \"createtime\": \"%s %s\"}",
                version, material, qty, day, day, time);
    }

    @Test
    void nineDailyValuesPerMaterialTheLatestCreatedRowOfADayWinning() {
        LocalDate d1 = LocalDate.now().minusDays(1);
        LocalDate d3 = LocalDate.now().minusDays(3);
        DataFiles.loadJson("{\"mds_vrds\": [{\"id\": 95201, \"number\": \"V95201\", \"vertype\": \"0\"},"
                + " {\"id\": 95202, \"number\": \"V95202\", \"vertype\": \"0\"}],"
                + " \"mds_receivedata\": [" + row(95201, 95211, 7, d1, "09:00:00") + ", " + row(95201, 95211, 5, d1, "08:00:00")
                + ", " + row(95201, 95211, 3, d3, "08:00:00") + ", " + row(95202, 95212, 9, d1, "08:00:00") + "]}");
        // For material 95211, yesterday has 7 at 09:00 and 5 at 08:00, so slot 0 holds 7. Two days
        // ago has no row and gives 0, and three days ago gives 3. Version 95202's row stays out,
        // so one key remains.
        Map<String, List<BigDecimal>> history = MDSHistoryDataHelper.getHistoryDataByVersionId(95201L, "2");
        assertEquals(1, history.size());
        List<BigDecimal> values = history.get("95211");
        assertEquals(9, values.size());
        assertEquals(0, values.get(0).compareTo(new BigDecimal(7)));
        assertEquals(0, values.get(1).signum());
        assertEquals(0, values.get(2).compareTo(new BigDecimal(3)));
    }
}
