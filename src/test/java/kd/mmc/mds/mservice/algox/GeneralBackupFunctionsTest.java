/*
 * Feeds hand-built RowX rows straight into the general-backup reduce and co-group functions and
 * collects what they emit through a list's add method. meta builds a row schema from compact
 * name:type specs, rows wraps value arrays in that schema, and values flattens the output into one
 * string so a single assertion covers every row and column. Material parameters, which the
 * functions fall back on, are new mds_materialparam objects filled by param.
 */
package kd.mmc.mds.mservice.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The computations of the general-backup steps on a few rows. */
class GeneralBackupFunctionsTest {

    private static RowMeta meta(String... fields) {
        return new RowMeta(Arrays.stream(fields).map(f -> {
            String[] nt = f.split(":");
            // The type code after the colon: none means BigDecimal, s String, b Boolean, d Date,
            // and any other code, such as l, Long. So "qty" is BigDecimal and "customer:l" is
            // Long.
            DataType type = nt.length == 1 ? DataType.BigDecimalType : "s".equals(nt[1]) ? DataType.StringType
                    : "b".equals(nt[1]) ? DataType.BooleanType : "d".equals(nt[1]) ? DataType.DateType : DataType.LongType;
            return new Field(nt[0], type);
        }).toArray(Field[]::new));
    }

    private static List<RowX> rows(RowMeta meta, Object[]... values) {
        return Arrays.stream(values).map(v -> new RowX(meta, v)).collect(Collectors.toList());
    }

    private static String values(List<RowX> rows, String... fields) {
        return rows.stream().map(r -> Arrays.stream(fields).map(f -> {
            Object v = r.get(f);
            // BigDecimals lose trailing zeros and print plainly, while other values go through
            // String.valueOf. Fields join with | and rows with commas.
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
        }).collect(Collectors.joining("|"))).collect(Collectors.joining(","));
    }

    private static DynamicObject param(Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("mds_materialparam");
        // Arguments come as name, value pairs; an odd count makes nameValues[i + 1] run past the
        // end.
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        return o;
    }

    @Test
    void targetByTimeAndByEquipmentGatherTheUsersOfAMaterial() {
        RowMeta in = meta("customer:l", "actype:l", "checktype:l", "material:l", "materialtype:l", "unit:l", "qty", "averageqty",
                "averagedayqty", "daystandadev", "ordercountall", "usemonthcount", "quarter1", "quarter2", "quarter3", "quarter4",
                "shelflife:b", "materialchange:b", "actualintime:d", "actualleavetime:d", "reqtime:d", "atachapterno:s");
        Date now = new Date();
        // past lies before now, so a requirement time of past counts as already due.
        Date past = new Date(now.getTime() - 86400000L);
        Date later = new Date(now.getTime() + 86400000L);
        Date latest = new Date(now.getTime() + 2 * 86400000L);
        List<RowX> detail = rows(in,
                new Object[]{1L, 2L, 3L, 7L, 6L, 8L, bd(6), bd(2), bd("0.1"), bd(3), 2, 2, bd(1), bd(0), bd(5), bd(0),
                        false, false, later, later, past, "1,2"},
                new Object[]{4L, 2L, 3L, 7L, 6L, 8L, bd(3), bd(3), bd("0.2"), bd(4), 1, 5, bd(0), bd(0), bd(0), bd(2),
                        true, true, latest, latest, later, "2,3"});
        List<RowX> out = new ArrayList<>();
        Target4TimeHandlerReduceGroupFunction byTime = new Target4TimeHandlerReduceGroupFunction(in, now);
        byTime.reduce(detail, out::add);
        // Quantities sum across the two rows: qty 6 + 3 = 9, order counts 2 + 1 = 3, averageqty 2
        // + 3 = 5, averagedayqty 0.1 + 0.2 = 0.3. The deviations 3 and 4 combine to 5 = sqrt(9 +
        // 16). The quarters sum to 1, 0, 5, 2, so qcode is 3. Chapters 1,2 and 2,3 merge into
        // 1,2,3.
        assertEquals("7|9|3|5|5|0.3|5|true|3|1,2,3", values(out, "material", "qty", "ordercountall", "usemonthcount",
                "averageqty", "averagedayqty", "daystandadev", "shelflife", "qcode", "atachapterno"));
        // The earliest arrival, the latest leave; a requirement already past is due now.
        assertEquals(List.of(later, latest, now), List.of(out.get(0).getDate("actualintime"),
                out.get(0).getDate("actualleavetime"), out.get(0).getDate("reqtime")));
        out.clear();
        byTime.reduce(detail.subList(1, 2), out::add);
        // Taken alone, the second row has a future requirement time, and that time is kept.
        assertEquals(later, out.get(0).getDate("reqtime"));

        out.clear();
        new Target4EqHandlerReduceGroupFunction(in, now).reduce(detail, out::add);
        // By equipment, the first row's customer 1 is kept, the quantities sum to 9, and each flag
        // is true when either row has it.
        assertEquals("1|7|9|true|true|false|1,2,3", values(out, "customer", "material", "qty", "shelflife", "materialchange",
                "isgeneral", "atachapterno"));
    }

    @Test
    void forecastByTimeTakesTheGroupsFactorsOrTheDefaults() {
        RowMeta left = meta("materialtype:l", "material:l", "qcode:s", "averageqty", "averagedayqty", "daystandadev",
                "ordercountall", "shelflife:b", "avgdelivery", "delstandadev", "safestock", "rop", "roq", "targetstock",
                "quarterfactor", "stockfactor", "servicefactor", "deliveryfactor");
        RowMeta right = meta("materialtype:l", "quarterfactor:s", "stockfactor:s", "servicefactor:s", "deliveryfactor",
                "deliveryfactorno", "avgdelivery", "delstandadev");
        // The fallback lead-time factor, lead time and deviation that the second call below relies
        // on.
        DynamicObject defaults = param("deliveryfactorno", bd("0.5"), "avgdelivery", bd(20), "delstandadev", bd(2));
        ForecastByTimeHandlerCoGroupFunction fn = new ForecastByTimeHandlerCoGroupFunction(left, right, defaults);
        List<RowX> out = new ArrayList<>();
        // Eight zeros fill the output columns safestock through deliveryfactor, so each left row
        // matches all 18 fields of left.
        Object[] zeros = {bd(0), bd(0), bd(0), bd(0), bd(0), bd(0), bd(0), bd(0)};
        // Own lead time 10 x 1.2; peak quarter 2 (x1.5); service factor of frequency 3; shelf-life stock factor 2:
        // safestock = 2 x 2 x sqrt(12 x 3^2 + 1.5^2 x 1^2) = 42, rop = 1.5 x 12 + 42, roq = 30 x 1.5.
        fn.coGroup(rows(left, concat(new Object[]{6L, 7L, "2", bd(30), bd(1), bd(2), 3, true, bd(10), bd(1)}, zeros)),
                rows(right, new Object[]{6L, "[{\"quarterCode\":\"2\",\"quarterFactor\":1.5}]",
                        "[{\"freqCount\":\"0\",\"shelfLifeItem\":2,\"noShelfLifeItem\":4}]",
                        "[{\"freqCount\":\"1\",\"serviceFactor\":1},{\"freqCount\":\"3\",\"serviceFactor\":2},{\"freqCount\":\"5\",\"serviceFactor\":3}]",
                        bd("1.2"), bd(0), bd(0), bd(0)}), out::add);
        // No group row and no own delivery: the default lead time 20 x 0.5 and deviation 2, factors 1.
        fn.coGroup(rows(left, concat(new Object[]{5L, 8L, "1", bd("10.2"), bd("0.5"), bd(0), 1, false, null, null}, zeros)),
                new ArrayList<>(), out::add);
        // For the second material, safestock = 1 x 1 x sqrt(10 x 0^2 + 0.5^2 x 2^2) = 1, rop = 0.5
        // x 10 + 1 = 6, and roq = 10.2 rounded up to 11. targetstock is rop + roq in both cases:
        // 60 + 45 = 105 and 6 + 11 = 17.
        assertEquals("7|42|60|45|105|1.5|2|2|1.2,8|1|6|11|17|1|1|1|0.5", values(out, "material", "safestock", "rop", "roq",
                "targetstock", "quarterfactor", "stockfactor", "servicefactor", "deliveryfactor"));
    }

    @Test
    void probabilityAndAverageFollowTheGroupsMethod() {
        RowMeta left = meta("materialtype:l", "qty", "useaccount:l", "account:l", "averageqty", "useprobability");
        RowMeta right = meta("materialtype:l", "avgqtytype:s");
        // The default method "1" serves material types without a group row; the group row for type
        // 6 sets method "2".
        Target4EqHandlerCoGroupFunction fn = new Target4EqHandlerCoGroupFunction(left, right, param("avgqty", "1"));
        List<RowX> out = new ArrayList<>();
        // useprobability is using checks divided by checks, to ten places: 2/3 = 0.6666666667 and
        // 2/4 = 0.5.
        fn.coGroup(rows(left, new Object[]{6L, bd(6), 2L, 3L, bd(0), bd(0)}), rows(right, new Object[]{6L, "2"}), out::add);
        fn.coGroup(rows(left, new Object[]{5L, bd(6), 2L, 4L, bd(0), bd(0)}, new Object[]{5L, bd(6), 0L, 0L, bd(0), bd(0)}),
                new ArrayList<>(), out::add);
        // Per check of the type (6/3), per using check by default (6/2); no checks give 0.
        assertEquals("0.6666666667|2,0.5|3,0|0", values(out, "useprobability", "averageqty"));
    }

    @Test
    void forecastByEquipmentScalesTheExpectedUseByTheStockFactor() {
        RowMeta left = meta("materialtype:l", "eqcount:l", "useprobability", "averageqty", "shelflife:b", "forecastqty", "stockfactor");
        RowMeta right = meta("materialtype:l", "acstockfactor:s");
        // Stock factor bands by use probability. 0.6 reaches the 0.5 band and, without shelf life,
        // takes 3. 0.4 stays in the 0 band, where both items are 1.
        DynamicObject defaults = param("acstockfactor",
                "[{\"probability\":\"0\",\"shelfLifeItem\":1,\"noShelfLifeItem\":1},{\"probability\":\"0.5\",\"shelfLifeItem\":2,\"noShelfLifeItem\":3}]");
        List<RowX> out = new ArrayList<>();
        new ForecastByEqHandlerCoGroupFunction(left, right, defaults).coGroup(rows(left,
                new Object[]{5L, 3L, bd("0.6"), bd(2), false, bd(0), bd(0)}, new Object[]{5L, 3L, bd("0.4"), bd(2), true, bd(0), bd(0)}),
                new ArrayList<>(), out::add);
        // 3 checks x 0.6 x 2 x 3 = 10.8; 3 x 0.4 x 2 x 1 = 2.4, rounded up.
        assertEquals("11|3,3|1", values(out, "forecastqty", "stockfactor"));
    }

    @Test
    void suggestionTakesTheLargerNeedWithinTheGroupsLevels() {
        RowMeta left = meta("materialtype:l", "targetstock", "forecastqty", "specialreq", "calmethod:s", "calstocklevel", "suggestqty");
        RowMeta right = meta("materialtype:l", "inventorylevelhigh", "inventorylevellow");
        List<RowX> out = new ArrayList<>();
        List<RowX> params = rows(right, new Object[]{6L, bd(40), bd(10)});
        Object[][] values = {{6L, bd(20), bd(25), bd(0), "5", bd(0), bd(0)}, {6L, bd(50), bd(10), bd(0), "5", bd(0), bd(0)},
                {6L, bd(0), bd(0), bd(0), "5", bd(0), bd(0)}};
        // Each row takes the larger of target and forecast, kept within the levels 10 to 40: 25
        // stays, 50 is cut to 40, and 0 is raised to 10. Each row also gets its own calmethod
        // code.
        new GeneralSuggestHandlerCoGroupFunction(left, right, null, false).coGroup(rows(left, values), params, out::add);
        // With the last argument true, the first row instead takes its target 20 and calmethod 3.
        new GeneralSuggestHandlerCoGroupFunction(left, right, null, true).coGroup(rows(left, values[0]), params, out::add);
        assertEquals("25|2|25,50|1|40,0|5|10,20|3|20", values(out, "calstocklevel", "calmethod", "suggestqty"));
    }

    @Test
    void lastAdjustmentReasonIsTheNewestFlaggedOne() {
        RowMeta left = meta("material:l", "lastadjreason:s");
        RowMeta right = meta("material:l", "adjreason:s", "adjreasonflag:b");
        GeneralSuggestLastAdjreasonCoGroupFunction fn = new GeneralSuggestLastAdjreasonCoGroupFunction(left, right);
        List<RowX> out = new ArrayList<>();
        // Unflagged and blank reasons are passed over. Among the flagged ones, the first in row
        // order, "newest", wins and fills both left rows.
        fn.coGroup(rows(left, new Object[]{7L, ""}, new Object[]{7L, ""}), rows(right, new Object[]{7L, "not flagged", false},
                new Object[]{7L, " ", true}, new Object[]{7L, "newest", true}, new Object[]{7L, "older", true}), out::add);
        // With no right rows the reason stays empty, which prints as nothing after the last comma.
        fn.coGroup(rows(left, new Object[]{8L, ""}), new ArrayList<>(), out::add);
        assertEquals("newest,newest,", values(out, "lastadjreason"));
    }

    private static BigDecimal bd(Object v) {
        // Built from toString, so bd("0.1") is exactly 0.1 and bd(6) has scale 0.
        return new BigDecimal(v.toString());
    }

    private static Object[] concat(Object[] a, Object[] b) {
        // Copies a with room for b, then writes b after a's last element.
        Object[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
