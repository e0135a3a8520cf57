package kd.mmc.mds.common.weekroll;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;

/**
 * The week roll on data dated around today: $D<n> is this week's Monday + n days, $W<n> the Wednesday
 * n weeks on (the weekly version's node), $F<n> and $E<n> the first and last day of the month n months
 * on, $T<n> today + n days.
 * Version 9711 is weekly (Wed), 9712 and 9713 monthly; 9704 is a family child of 9703.
 */
public class WeekrollMainTest {

    /**
     * Fixed once at class load. Every $D and $W placeholder counts from this Monday, which is
     * today itself when today is a Monday.
     */
    private static final LocalDate MONDAY = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));

    /**
     * Rewrites every placeholder in the JSON to an ISO date through appendReplacement and
     * appendTail. Text without placeholders comes back unchanged.
     */
    public static String dated(String json) {
        Matcher m = Pattern.compile("\\$([DWFET])([+-]?\\d+)").matcher(json);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int n = Integer.parseInt(m.group(2));
            // Computed for every match but used only by F and E. It is the first of this month
            // moved n months, so $F-1 is the first of last month.
            LocalDate first = LocalDate.now().withDayOfMonth(1).plusMonths(n);
            LocalDate d = switch (m.group(1)) {
                case "D" -> MONDAY.plusDays(n);
                // Wednesday is Monday + 2, and each week adds 7 days, so $W-1 is Monday - 5, last
                // week's Wednesday.
                case "W" -> MONDAY.plusDays(2 + 7L * n);
                case "F" -> first;
                // $E0 is the first of next month minus one day, which is the last day of this
                // month.
                case "E" -> first.plusMonths(1).minusDays(1);
                // Only T reaches this branch, because the pattern allows no other letters.
                default -> LocalDate.now().plusDays(n);
            };
            // LocalDate.toString gives yyyy-MM-dd, which holds no $ or backslash, so it is
            // inserted literally.
            m.appendReplacement(sb, d.toString());
        }
        return m.appendTail(sb).toString();
    }

    @BeforeAll
    static void data() {
        // Shipment bills reach the rolls through field mapping 9742. Biztime becomes the record
        // date, the entry material's masterid becomes the material (9751 to 9701, 9754 to 9704),
        // and the entry qty becomes the quantity. Only bills with status C and a bill number
        // starting WRT- pass. The backup table already holds two rows for roll 9732, and version
        // 9713 already has one received row.
        DataFiles.loadJson(dated("{\"mds_vrds\": ["
                + "{\"id\": 9711, \"number\": \"T-WR-W\", \"cytype\": \"1\", \"vertype\": \"0\", \"dayofweek\": \"Wed\", \"group\": \"mds_mdsplandata\"},"
                + "{\"id\": 9712, \"number\": \"T-WR-M\", \"cytype\": \"3\", \"vertype\": \"0\", \"dayofweek\": \"Mbeg\", \"group\": \"mds_mdsplandata\"},"
                + "{\"id\": 9713, \"number\": \"T-WR-R\", \"cytype\": \"3\", \"vertype\": \"0\", \"dayofweek\": \"Mbeg\", \"group\": \"mds_mdsplandata\"},"
                + "{\"id\": 9714, \"number\": \"T-WR-X\", \"cytype\": \"1\"}],"
                + "\"bos_entityobject\": [{\"id\": \"im_saloutbill\", \"number\": \"im_saloutbill\"}, {\"id\": \"mds_mdsplandata\", \"number\": \"mds_mdsplandata\"}],"
                + "\"mds_data\": [{\"id\": 9721, \"fcvrnnum\": 9711, \"detailentity\": ["
                + String.join(",", row(9701, "$W-1", 10), row(9701, "$W0", 20), row(9701, "$W1", 30), row(9701, "$W2", 40),
                        row(9705, "$W-1", 6), row(9705, "$W0", 4), row(9703, "$W0", 50), row(9703, "$W1", 50)) + "]},"
                + "{\"id\": 9722, \"fcvrnnum\": 9712, \"detailentity\": [" + row(9702, "$F-1", 100) + "," + row(9702, "$F1", 100) + "]},"
                + "{\"id\": 9723, \"fcvrnnum\": 9713, \"detailentity\": [" + row(9702, "$F1", 55) + "]}],"
                + "\"mds_plandata\": [{\"id\": 9761, \"fcvrnnum\": 9711}, {\"id\": 9762, \"fcvrnnum\": 9712}, {\"id\": 9763, \"fcvrnnum\": 9713}],"
                + "\"mds_productfamily\": [{\"materielitem\": 9704, \"materielpbom\": 9703, \"bomtype\": \"MBOM\"}],"
                + "\"bd_materialinventoryinfo\": [{\"id\": 9751, \"masterid\": 9701}, {\"id\": 9754, \"masterid\": 9704}],"
                + "\"mrp_billfieldtransfer\": [{\"id\": 9742, \"srcbill\": \"im_saloutbill\", \"entryentity\": ["
                + "{\"destfieldflag\": \"recorddate\", \"sourcefieldflag\": \"biztime\", \"converttype\": \"0\"},"
                + "{\"destfieldflag\": \"materiel\", \"converttype\": \"4\", \"calculateexc\": \"billentry.material.masterid\"},"
                + "{\"destfieldflag\": \"qty\", \"sourcefieldflag\": \"billentry.qty\", \"converttype\": \"0\"}]}],"
                + "\"mrp_resource_dataconf_rgt\": [{\"id\": 9741, \"billfieldtransfer\": 9742, \"filter_tag\":"
                + " \"[{\\\"field\\\":\\\"billstatus\\\",\\\"op\\\":\\\"=\\\",\\\"value\\\":\\\"C\\\"},"
                + "{\\\"field\\\":\\\"billno\\\",\\\"op\\\":\\\"like\\\",\\\"value\\\":\\\"WRT-%\\\"}]\"}],"
                + "\"im_saloutbill\": [{\"id\": 9771, \"billno\": \"WRT-1\", \"billstatus\": \"C\", \"biztime\": \"$D-6\","
                + " \"billentry\": [{\"material\": 9751, \"qty\": 15}]},"
                + "{\"id\": 9772, \"billno\": \"WRT-2\", \"billstatus\": \"C\", \"biztime\": \"$D0\","
                + " \"billentry\": [{\"material\": 9751, \"qty\": 12}, {\"material\": 9754, \"qty\": 8}]}],"
                + "\"mds_weekroll\": [{\"id\": 9731, \"setval\": \"\", \"entryentityg\": [{\"verid\": 9711}, {\"verid\": 9712}], \"entryentitys\": [{\"setid\": 9741}]},"
                + "{\"id\": 9732, \"setval\": \"\", \"entryentityg\": [{\"verid\": 9713}], \"entryentitys\": [{\"setid\": 9741}]},"
                + "{\"id\": 9733, \"entryentityg\": [{\"verid\": 9714}], \"entryentitys\": [{\"setid\": 9741}]}],"
                + "\"T_MDS_FCDATADTLENTBK\": ["
                + "{\"fid\": 9723, \"fentryid\": 9781, \"fmaterialid\": 9702, \"fdatenode\": \"$F-1\", \"ffcqty\": 80, \"fweekrollid\": 9732, \"fverid\": 9713},"
                + "{\"fid\": 9723, \"fentryid\": 9782, \"fmaterialid\": 9702, \"fdatenode\": \"$F1\", \"ffcqty\": 110, \"fweekrollid\": 9732, \"fverid\": 9713}],"
                + "\"mds_receivedata\": [{\"fcvrnnum\": 9713, \"material\": 9702, \"qty\": 5, \"targetdate\": \"$F-3\"}]}"));
    }

    private static String row(long material, String date, int qty) {
        return String.format("{\"materialid\": %d, \"baseunit\": 9709, \"datenode\": \"%s\", \"fcqty\": %d},", material, date, qty);
    }

    /**
     * runatonce carries the restore flag: true makes the task restore the roll's backup before it
     * rolls.
     */
    private static void roll(long weekrollid, boolean restore) {
        new WeekrollTask().execute(RequestContext.get(), Map.of("weekrollid", weekrollid, "runatonce", restore));
    }

    /** The non-zero detail rows of a forecast bill as "material date qty". */
    private static List<String> detail(long fid) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : StandInDb.query("select fmaterialid, fdatenode, ffcqty from t_mds_fcdatadtlent"
                + " where fid = ? and ffcqty <> 0 order by fmaterialid, fdatenode", fid)) {
            // substring(0, 10) keeps only the yyyy-MM-dd part of the stored date.
            out.add(r.get("fmaterialid") + " " + r.get("fdatenode").toString().substring(0, 10) + " " + qty(r.get("ffcqty")));
        }
        return out;
    }

    /** The received (history) rows of a version as "material date qty". */
    public static List<String> received(long version) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : StandInDb.query("select fmaterialid, ftargetdate, fqty from t_mds_receivedata"
                + " where ffcvrnnum = ? order by fmaterialid, ftargetdate", version)) {
            out.add(r.get("fmaterialid") + " " + r.get("ftargetdate").toString().substring(0, 10) + " " + qty(r.get("fqty")));
        }
        return out;
    }

    public static String qty(Object v) {
        // stripTrailingZeros alone turns 10 into 1E+1. toPlainString then prints 10, and 12.0000
        // prints as 12.
        return ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }

    private static List<String> log(long weekrollid) {
        List<String> out = new ArrayList<>();
        // Entries come back in step order, each as its result followed by its detail message.
        for (Map<String, Object> r : StandInDb.query("select l.fentryresult, l.fentrydetailmsg from t_mds_weekrolllog l"
                + " where l.fid = ? order by l.fseq", weekrollid)) {
            out.add(r.get("fentryresult") + " " + r.get("fentrydetailmsg"));
        }
        return out;
    }

    /**
     * Backs up, carries last week's node into this week, consumes this week's shipments week by week
     * (the node takes what was shipped, the rest of the forecast moves on), lets the family child's
     * shipment consume the parent, then rolls the expired columns of both versions into history.
     */
    @Test
    void backupRollsShipmentsIntoTheVersionsThenMovesTheirPastIntoHistory() {
        roll(9731L, false);
        Map<String, Object> head = StandInDb.query("select fexecstatus, faccstatus, fcalculatepro from t_mds_weekroll where fid = 9731").get(0);
        assertEquals(List.of("D", "D", "100"), List.of(head.get("fexecstatus"), head.get("faccstatus"), qty(head.get("fcalculatepro"))));
        List<String> log = log(9731L);
        assertEquals(6, log.size());
        assertEquals("成功 备份数据 10条。", log.get(0));
        // The 10 backed-up rows are all the detail rows of the roll's two bills: 8 in 9721 and 2
        // in 9722.
        assertEquals(10L, StandInDb.query("select count(*) n from T_MDS_FCDATADTLENTBK where fweekrollid = 9731").get(0).get("n"));
        // For 9701, $W0 becomes 20 + 10 = 30. Taking last week's shipment of 15 leaves 15, of
        // which the node keeps the 12 shipped this week, and the other 3 move on so $W1 is 30 + 3
        // = 33. 9705 has no shipments, so 6 + 4 = 10.
        assertEquals(List.of(dated("9701 $W0 12"), dated("9701 $W1 33"), dated("9701 $W2 40"),
                dated("9703 $W0 58"), dated("9703 $W1 92"), dated("9705 $W0 10")), detail(9721L));
        // Last week's column goes to history: 9701 at its shipped 15, the other materials at 0.
        assertEquals(List.of(dated("9701 $W-1 15"), dated("9703 $W-1 0"), dated("9705 $W-1 0")), received(9711L));
        // The monthly version moves last month's column into history and keeps next month's 100.
        // Its material 9702 has no shipment rows.
        assertEquals(List.of(dated("9702 $F1 100")), detail(9722L));
        assertEquals(List.of(dated("9702 $F-1 100")), received(9712L));
        // Each version gets two sync log rows, direction B then A, all with result A.
        assertEquals(List.of("B A", "A A", "B A", "A A"), StandInDb.query("select fdirection, fsyncresult from t_mds_syncplanlog"
                + " where fversion in (9711, 9712) order by fid").stream().map(r -> r.get("fdirection") + " " + r.get("fsyncresult")).toList());
    }

    /** A restore puts the backed-up rows back and clears the version's received data before the roll runs again. */
    @Test
    void restoreBringsTheBackupBackAndClearsTheReceivedData() {
        roll(9732L, true);
        assertEquals("成功 还原数据 2条。", log(9732L).get(0));
        assertEquals(List.of(dated("9702 $F1 110")), detail(9723L));
        // History now holds only the restored 80 at $F-1. The received row of 5 at $F-3 that came
        // with the data is gone.
        assertEquals(List.of(dated("9702 $F-1 80")), received(9713L));
    }

    /** A version without plan bill stops the run at its first step, before anything is backed up. */
    @Test
    void versionWithoutPlanBillFailsTheRun() {
        roll(9733L, false);
        // 9714 has no mds_plandata row, so the only log entry is a failure naming the version's
        // number.
        assertEquals(List.of("失败 T-WR-X预测版本已删除。"), log(9733L));
        assertEquals("B", StandInDb.query("select fexecstatus from t_mds_weekroll where fid = 9733").get(0).get("fexecstatus"));
        assertEquals(0L, StandInDb.query("select count(*) n from T_MDS_FCDATADTLENTBK where fweekrollid = 9733").get(0).get("n"));
    }
}
