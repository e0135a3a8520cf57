/*
 * Tests five history-use AlgoX functions. Each test feeds a few hand-built RowX rows to one
 * function, collects what it emits, and checks chosen fields. Detail rows share one RowMeta, built
 * by meta from a compact "name:type" spec. The detail helper gives every row the same fixed ids,
 * so only plan number, quantity, use date, former material number and chapter number vary. values
 * turns the emitted fields into text, so each expectation is a plain string map. The
 * last-twelve-months test dates its rows with monthsAgo, so it follows the clock rather than fixed
 * dates.
 */
package kd.mmc.mds.mservice.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The history-use AlgoX functions on a few rows each. */
class HisUseAlgoFunctionsTest {

    /**
     * The order of these twelve fields must match the value order of the array built in detail();
     * a value placed out of order lands under the wrong name.
     */
    private static final RowMeta DETAIL = meta("customer:L,actype:L,checktype:L,materialtype:L,material:L,unit:L,planno:S,qty:D,usedate:T,"
            + "beforematerial.number:S,materialchange:B,atachapterno:L");

    /**
     * Each comma item is "name:code": L gives Long, D BigDecimal, T Date and B Boolean, and any
     * other code gives String. For example "qty:D" becomes Field("qty", BigDecimalType). An item
     * without a colon fails at p[1] with an index error.
     */
    private static RowMeta meta(String spec) {
        List<Field> fields = new ArrayList<>();
        for (String f : spec.split(",")) {
            String[] p = f.split(":");
            DataType t = "L".equals(p[1]) ? DataType.LongType : "D".equals(p[1]) ? DataType.BigDecimalType
                    : "T".equals(p[1]) ? DataType.DateType : "B".equals(p[1]) ? DataType.BooleanType : DataType.StringType;
            fields.add(new Field(p[0], t));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private static RowX detail(String planNo, int qty, Date useDate, String before, long ata) {
        // materialchange is derived as before != null. A row given a former material number, such
        // as "M-OLD", is therefore also marked as changed, and a null one is not.
        return new RowX(DETAIL, new Object[] {501L, 511L, 521L, 601L, 701L, 801L, planNo, BigDecimal.valueOf(qty), useDate, before, before != null, ata});
    }

    /**
     * clear() zeroes the time fields, so the result is local midnight. The month argument is
     * 1-based and is shifted to Calendar's 0-based month; date(2025, 5, 10) is 10 May 2025, 00:00.
     */
    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /**
     * The day is pinned to the 15th before stepping back, so the result always sits mid-month in
     * the month that many months ago. monthsAgo(0) falls in the current month and monthsAgo(13)
     * falls more than a year back. The time of day is left as now.
     */
    private static Date monthsAgo(int months) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DATE, 15);
        c.add(Calendar.MONTH, -months);
        return c.getTime();
    }

    /**
     * BigDecimals drop trailing zeros and print without exponent, so 0.70 reads "0.7" and 7.00
     * reads "7". Any other value goes through String.valueOf, so a missing value reads "null".
     */
    private static Map<String, String> values(RowX row, String... names) {
        Map<String, String> out = new HashMap<>();
        for (String name : names) {
            Object v = row.get(name);
            out.put(name, v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
        }
        return out;
    }

    /**
     * The expected standard deviation is the population one over the ten months. The mean is 7 /
     * 10 = 0.7, and the squared deviations are 3.3² + 2.3² + 8 × 0.7² = 10.89 + 5.29 + 3.92 =
     * 20.1. Then 20.1 / 10 = 2.01, whose root is about 1.417745. The yearly average is 0.7 × 12 =
     * 8.4.
     */
    @Test
    void summarySumsTheGroupPerMonthQuarterAndPlan() {
        HisUseResultReduceGroupFunction fn = new HisUseResultReduceGroupFunction(DETAIL);
        List<RowX> out = new ArrayList<>();
        // The first row has chapter 0 and the other two 551 and 552; only "551,552" is expected,
        // so chapter 0 is left out of the list. Both plans, RP-1 and RP-2, use in February, so
        // ordercount2 and ordercountall are both expected to be 2.
        fn.reduce(List.of(detail("RP-1", 4, date(2025, 5, 10), null, 0L), detail("RP-1", 2, date(2026, 2, 14), null, 551L),
                detail("RP-2", 1, date(2026, 2, 20), "M-OLD", 552L)), out::add);
        // All three input rows are expected to come out as a single summary row.
        assertEquals(1, out.size());
        // May 2025 .. Feb 2026 is ten months: 4, 0 x 8, 3.
        assertEquals(Map.ofEntries(Map.entry("material", "701"), Map.entry("qty", "7"), Map.entry("usemonthcount", "2"),
                Map.entry("averageqty", "0.7"), Map.entry("averageyearqty", "8.4"), Map.entry("monthstandadev", "1.417745"),
                Map.entry("mqty2", "3"), Map.entry("mqty5", "4"), Map.entry("ordercount2", "2"), Map.entry("ordercountall", "2"),
                Map.entry("quarter1", "3"), Map.entry("quarter2", "4"), Map.entry("qcode", "2"), Map.entry("atachapterno", "551,552"),
                Map.entry("beforematerialnumber", "M-OLD"), Map.entry("materialchange", "true")),
                values(out.get(0), "material", "qty", "usemonthcount", "averageqty", "averageyearqty", "monthstandadev", "mqty2", "mqty5",
                        "ordercount2", "ordercountall", "quarter1", "quarter2", "qcode", "atachapterno", "beforematerialnumber", "materialchange"));
    }

    /**
     * Rows lie 2, 13 and 0 months back, and only the 2-month row (quantity 3) is expected to
     * count. That gives 3 / 12 = 0.25 as the average. Over the twelve months the squared
     * deviations are 2.75² + 11 × 0.25² = 7.5625 + 0.6875 = 8.25. Then 8.25 / 12 = 0.6875, whose
     * root is about 0.829156.
     */
    @Test
    void lastTwelveMonthsTakeOnlyTheWholeMonthsBeforeThisOne() {
        HisUseResultLate12MonthReduceGroupFunction fn = new HisUseResultLate12MonthReduceGroupFunction(DETAIL);
        List<RowX> out = new ArrayList<>();
        fn.reduce(List.of(detail("RP-1", 3, monthsAgo(2), null, 0L), detail("RP-1", 5, monthsAgo(13), null, 0L),
                detail("RP-1", 7, monthsAgo(0), null, 0L)), out::add);
        // A group whose only row lies outside the window is still expected to emit a row, read as
        // out.get(1), with quantity and deviation both 0.
        fn.reduce(List.of(detail("RP-1", 5, monthsAgo(13), null, 0L)), out::add);
        assertEquals(Map.of("qty12m", "3", "averageqty12m", "0.25", "standadev12m", "0.829156"),
                values(out.get(0), "qty12m", "averageqty12m", "standadev12m"));
        assertEquals(Map.of("qty12m", "0", "standadev12m", "0"), values(out.get(1), "qty12m", "standadev12m"));
    }

    @Test
    void generalMaterialMatchesCustomerAndAircraftTypeWhereTheEntryNamesThem() {
        RowMeta left = meta("customer:L,actype:L,material:L,isgeneral:B");
        RowMeta right = meta("customer:L,actype:L,material:L");
        HisUseResultMaterialGeneralCoGroupFunction fn = new HisUseResultMaterialGeneralCoGroupFunction(left, right);
        List<RowX> out = new ArrayList<>();
        // A 0 in a right-side row acts as a wildcard for that field. Left {501, 511} matches right
        // {501, 0} by customer. Left {503, 512} matches right {0, 512} by actype. Left {502, 511}
        // matches neither right row, so its isgeneral stays false.
        fn.coGroup(List.of(new RowX(left, new Object[] {501L, 511L, 701L, false}), new RowX(left, new Object[] {502L, 511L, 701L, false}),
                new RowX(left, new Object[] {503L, 512L, 701L, false})),
                List.of(new RowX(right, new Object[] {501L, 0L, 701L}), new RowX(right, new Object[] {0L, 512L, 701L})), out::add);
        // A group with right-side rows but no left-side rows is expected to emit nothing, which is
        // why exactly three flags are expected.
        fn.coGroup(List.of(), List.of(new RowX(right, new Object[] {501L, 0L, 702L})), out::add);
        assertEquals(List.of(true, false, true), out.stream().map(r -> r.get("isgeneral")).toList());
    }

    @Test
    void longCycleComesFromTheGroupElseTheDefaultRow() {
        RowMeta left = meta("materialtype:L,avgdelivery:D,longcycle:D,islongcyclemater:B");
        RowMeta right = meta("materialtype:L,longcycle:D");
        // The default parameter row supplies longcycle 60 for groups that have no right-side row.
        DynamicObject defaults = BusinessDataServiceHelper.newDynamicObject("mds_materialparam");
        defaults.set("longcycle", 60);
        List<RowX> out = new ArrayList<>();
        HisUseResultLongCycleCoGroupFunction fn = new HisUseResultLongCycleCoGroupFunction(left, right, defaults);
        // The group's own longcycle of 30 is used, and the average delivery of 45 is expected to
        // mark the material as long-cycle.
        fn.coGroup(List.of(new RowX(left, new Object[] {601L, BigDecimal.valueOf(45), BigDecimal.ZERO, false})),
                List.of(new RowX(right, new Object[] {601L, BigDecimal.valueOf(30)})), out::add);
        // With no right-side row, both rows take the default of 60. The row at 50 is expected to
        // be false and the row at 70 true.
        fn.coGroup(List.of(new RowX(left, new Object[] {602L, BigDecimal.valueOf(50), BigDecimal.ZERO, false}),
                new RowX(left, new Object[] {602L, BigDecimal.valueOf(70), BigDecimal.ZERO, false})), List.of(), out::add);
        // With neither a right-side row nor a default row, longcycle is expected to be 0 and the
        // flag false, even at an average delivery of 90.
        new HisUseResultLongCycleCoGroupFunction(left, right, null)
                .coGroup(List.of(new RowX(left, new Object[] {603L, BigDecimal.valueOf(90), BigDecimal.ZERO, false})), List.of(), out::add);
        assertEquals(List.of("30 true", "60 false", "60 true", "0 false"),
                out.stream().map(r -> r.getBigDecimal("longcycle").stripTrailingZeros().toPlainString() + " " + r.get("islongcyclemater")).toList());
    }

    @Test
    void mroOrderFieldsReplaceTheRecordFieldsOnlyWhereTheOrderHasThem() {
        RowMeta meta = meta("biztype:L,card:L,transactiontype.transactiontype:L,treeentryentity.workcard:L");
        // The map pairs each target field with the source field that replaces it. The
        // "atachapterno" entry names fields that the meta lacks, and the function is still
        // expected to map without failing.
        MroOrderTransMapFunction fn = new MroOrderTransMapFunction(meta,
                Map.of("biztype", "transactiontype.transactiontype", "card", "treeentryentity.workcard", "atachapterno", "x"));
        // Non-null sources 531 and 561 replace the 0s in biztype and card. In the next row both
        // sources are null, so its own 9 and 8 are expected to stay.
        RowX joined = fn.map(new RowX(meta, new Object[] {0L, 0L, 531L, 561L}));
        RowX alone = fn.map(new RowX(meta, new Object[] {9L, 8L, null, null}));
        assertEquals(List.of(531L, 561L, 9L, 8L), List.of(joined.get(0), joined.get(1), alone.get(0), alone.get(1)));
    }
}
