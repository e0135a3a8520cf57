/*
 * Exercises the plan data helpers against plandataimport.json, reloaded before each test.
 * createPlanData merges an imported child bill into its version's parent bill while holding a
 * version lock, and createChildPlanData finds or creates one child per version and creator.
 * clearHistoryDate prunes old date columns, while checkUnique, the entry lookups and the import
 * checks report on rows. The dates, locks and child helpers read back a parent's date axis, the
 * locks held on a version and a child bill.
 */
package kd.mmc.mds.common.plandata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;

/** Import and maintenance helpers on plandataimport.json (versions 91xx, parents 92xx, children 93xx). */
class FCPlanDataHelperTest {

    @BeforeEach
    void data() {
        DataFiles.load("src/test/resources/plandataimport.json");
    }

    /** The other user's lock on 9104 and the forecast plan's unique key are not left to later tests. */
    @AfterAll
    static void cleanUp() {
        DeleteServiceHelper.delete("bos_datalock", new QFilter[] { new QFilter("objectid", "=", "9104") });
        DeleteServiceHelper.delete("mds_plandatafieldset", new QFilter[] { new QFilter("id", "=", 9031L) });
    }

    private static List<String> dates(Object planId) {
        List<String> out = new ArrayList<>();
        // Columns come back sorted by date as "fieldkey yyyy-MM-dd", so the assertions also check
        // which key each date received.
        for (Map<String, Object> r : StandInDb.query("select ffieldkey, ftargetdate from t_mds_dateentry where fid = ? order by ftargetdate", planId)) {
            out.add(r.get("ffieldkey") + " " + r.get("ftargetdate").toString().substring(0, 10));
        }
        return out;
    }

    private static int locks(long version) {
        // A version lock is a row of entity mds_vrds whose object id is the version id as a
        // string; a count of 0 means the lock was released.
        return StandInDb.query("select 1 from t_bos_datalock where fentitykey = 'mds_vrds' and fobjectid = ?", String.valueOf(version)).size();
    }

    private static DynamicObject child(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mds_mdsplandatamulti");
    }

    @Test
    void importCreatesTheParentOrMergesTheChildsDatesByDayAndReleasesTheLock() {
        // With version 9101's parent removed, createPlanData has to create it and returns the new
        // parent's id.
        DeleteServiceHelper.delete("mds_plandata", new QFilter[] { new QFilter("fcvrnnum", "=", 9101L) });
        StringBuilder msg = new StringBuilder();
        Object created = FCPlanDataHelper.createPlanData(child(9301L), msg);
        assertEquals(List.of("qty1 2025-03-03", "qty2 2025-03-04"), dates(created));

        DynamicObject merging = child(9302L);
        // When the parent already exists, its id 9202 is returned.
        assertEquals(9202L, FCPlanDataHelper.createPlanData(merging, msg));
        // 03-04 (child qty1) and 03-03 (child qty3) are the parent's qty2 and qty1; 03-05 takes the free qty3
        assertEquals(List.of("qty1 2025-03-03", "qty2 2025-03-04", "qty3 2025-03-05"), dates(9202L));
        // The child's own row ends up keyed like the parent, so each quantity sits under the
        // parent column of its date: qty1 30, qty2 10, qty3 20.
        DynamicObject row = merging.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(List.of(30, 10, 20), List.of(row.getBigDecimal("qty1").intValue(), row.getBigDecimal("qty2").intValue(),
                row.getBigDecimal("qty3").intValue()));
        // Success leaves msg empty and no lock on either version.
        assertEquals("", msg.toString());
        assertEquals(0, locks(9101L) + locks(9102L));
    }

    @Test
    void importIsRefusedForASubmittedParentAndForAVersionAnotherUserHolds() {
        StringBuilder msg = new StringBuilder();
        // A submitted parent gives null, puts the reason in msg and leaves no lock behind.
        assertNull(FCPlanDataHelper.createPlanData(child(9303L), msg));
        assertEquals("需求计划已提交，无法保存。", msg.toString());
        assertEquals(0, locks(9103L));
        // msg is emptied so the next assertion sees only the second message.
        msg.setLength(0);
        // When another user holds the version, the call returns null, names the version number in
        // msg and leaves that user's lock in place.
        assertNull(FCPlanDataHelper.createPlanData(child(9304L), msg));
        assertEquals("用户李四正在创建版本编码为'V-PD-LOCKED'的单据，请稍后再操作。", msg.toString());
        assertEquals(1, locks(9104L));
    }

    @Test
    void mergeBeyond150DatesThrowsAndReleasesTheLock() {
        // Rewrites parent 9207's axis to exactly 150 daily columns from 2025-01-01 and saves it.
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(9207L, "mds_plandata");
        DynamicObjectCollection axis = parent.getDynamicObjectCollection("dateentity");
        axis.clear();
        Calendar day = Calendar.getInstance();
        day.set(2025, Calendar.JANUARY, 1);
        for (int i = 1; i <= 150; i++) {
            DynamicObject d = axis.addNew();
            d.set("fieldkey", "qty" + i);
            d.set("targetdate", day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        SaveServiceHelper.save(new DynamicObject[] { parent });
        // The child brings a single date, the day after the last column, so merging would need a
        // 151st column.
        DynamicObject child = BusinessDataServiceHelper.newDynamicObject("mds_mdsplandatamulti");
        child.set("fcvrnnum", BusinessDataServiceHelper.loadSingle(9107L, "mds_vrds"));
        DynamicObject d = child.getDynamicObjectCollection("dateentity").addNew();
        d.set("fieldkey", "qty1");
        d.set("targetdate", day.getTime());

        KDBizException e = assertThrows(KDBizException.class, () -> FCPlanDataHelper.createPlanData(child, new StringBuilder()));
        assertEquals("时间轴超过150列。", e.getMessage());
        // The lock on 9107 is released even though the merge threw.
        assertEquals(0, locks(9107L));
    }

    @Test
    void oneChildPerVersionAndCreator() {
        // Version 9102 already has child 9302 for creator 9001, and that child is returned.
        assertEquals(9302L, FCPlanDataHelper.createChildPlanData(9102L, 9001L));
        // The creator may be given as a String or a Long: "9002" creates a new child, and 9002L
        // then finds that same child.
        Object created = FCPlanDataHelper.createChildPlanData(9102L, "9002");
        assertNotEquals(9302L, created);
        assertEquals(created, FCPlanDataHelper.createChildPlanData(9102L, 9002L));
        DynamicObject child = child((Long) created);
        assertEquals("V-PD-MERGE", child.getString("billno"));
        assertEquals(9002L, child.getLong("creator.id"));
        // a version without a parent bill gets no child
        assertNull(FCPlanDataHelper.createChildPlanData(9104L, 9001L));
        // loadParentDateentity returns the date rows of version 9102's parent, two in the loaded
        // data.
        assertEquals(2, FCPlanDataHelper.loadParentDateentity(BusinessDataServiceHelper.loadSingle(9102L, "mds_vrds")).size());
    }

    /** A bill of the version in memory with one column per date, the first filled when filled is set. */
    private static DynamicObject bill(long version, List<Date> dates, boolean filled) {
        // Built in memory and never saved, so clearHistoryDate prunes it without touching stored
        // bills.
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
        plan.set("fcvrnnum", BusinessDataServiceHelper.loadSingle(version, "mds_vrds"));
        for (int i = 0; i < dates.size(); i++) {
            DynamicObject d = plan.getDynamicObjectCollection("dateentity").addNew();
            d.set("fieldkey", "qty" + (i + 1));
            d.set("targetdate", dates.get(i));
        }
        // Only qty1 of the single entry row is set, so every later column holds no quantity.
        plan.getDynamicObjectCollection("entryentity").addNew().set("qty1", filled ? BigDecimal.ONE : BigDecimal.ZERO);
        return plan;
    }

    private static Date ago(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, -amount);
        return c.getTime();
    }

    private static List<String> keys(DynamicObject plan) {
        List<String> out = new ArrayList<>();
        for (DynamicObject d : plan.getDynamicObjectCollection("dateentity")) {
            out.add(d.getString("fieldkey"));
        }
        return out;
    }

    @Test
    void pruneCutoffIs56DaysWeekly8MonthsMonthly8DaysOtherwiseAndSparesFilledAndDeliveryColumns() {
        int day = Calendar.DAY_OF_MONTH;
        // Each pair brackets a cutoff. For 9105, 57 days ago is pruned and 55 kept (56 days). For
        // 9106, 250 days is pruned and 7 months kept (8 months). For 9107, 9 days is pruned and 7
        // kept (8 days).
        assertEquals(List.of("qty2"), keys(FCPlanDataHelper.clearHistoryDate(bill(9105L, List.of(ago(day, 57), ago(day, 55)), false))));
        assertEquals(List.of("qty2"), keys(FCPlanDataHelper.clearHistoryDate(bill(9106L,
                List.of(ago(day, 250), ago(Calendar.MONTH, 8 - 1)), false))));
        assertEquals(List.of("qty2"), keys(FCPlanDataHelper.clearHistoryDate(bill(9107L, List.of(ago(day, 9), ago(day, 7)), false))));
        // The same 9-day-old column survives once its row holds 1.
        assertEquals(List.of("qty1"), keys(FCPlanDataHelper.clearHistoryDate(bill(9107L, List.of(ago(day, 9)), true))));

        // Pruning parent 9205 drops qty1, but keeps qty2 and qty3 although their 2020 dates are
        // far past 56 days.
        FCPlanDataHelper.clearHistoryDateAndSave(BusinessDataServiceHelper.loadSingle(9105L, "mds_vrds"));
        assertEquals(List.of("qty2 2020-01-13", "qty3 2020-01-20", "qty4 2099-01-05"), dates(9205L));
    }

    @Test
    void uniqueKeyFollowsInputcontrol() {
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(9202L, "mds_plandata").getDynamicObjectCollection("entryentity");
        // Version 9103 finds no duplicate. For 9102, passing true puts one more field into the
        // reported key than passing false.
        assertEquals("", FCPlanDataHelper.checkUnique(9103L, rows, true));
        assertEquals("[物料:'PD-M1' 录入人:'u1' ]存在重复，请修改。", FCPlanDataHelper.checkUnique(9102L, rows, true));
        assertEquals("[物料:'PD-M1' ]存在重复，请修改。", FCPlanDataHelper.checkUnique(9102L, rows, false));
        // no inputcontrol: the field setting's unique key (material, supply org)
        assertEquals("[物料:'PD-M1' 供应组织:'ORG1' ]存在重复，请修改。", FCPlanDataHelper.checkUnique(9104L, rows, false));
        // Other orgs on rows 1 and 2 and another edituser on row 2 make every key distinct, even
        // with true.
        rows.get(1).set("prodorg", 9012L);
        rows.get(2).set("prodorg", 9011L);
        rows.get(2).set("edituser", 9002L);
        assertEquals("", FCPlanDataHelper.checkUnique(9104L, rows, true));
    }

    @Test
    void planEntryLookups() throws Exception {
        // Scope ids depend on both arguments: 9011 with 9021 gives 9041 and 9043, but with 9022
        // only 9043. A material without a default configuration number gives null.
        assertEquals(List.of(9041L, 9043L), FCPlanDataHelper.getPlanScopeIds(9011L, 9021L));
        assertEquals(List.of(9043L), FCPlanDataHelper.getPlanScopeIds(9011L, 9022L));
        assertEquals("CFG-2", FCPlanDataHelper.loadDefaultConfigNo(9021L).getString("number"));
        assertNull(FCPlanDataHelper.loadDefaultConfigNo(9022L));

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The single-material form returns four slots: dates in 0 and 2, material lists in 1 and
        // 3, with slot 3 null here.
        Object[] asNew = FCPlanDataHelper.getMaterialChangeInfo(9022L);
        assertEquals("2025-04-01", day.format((Date) asNew[0]));
        assertEquals("2025-08-01", day.format((Date) asNew[2]));
        assertEquals(List.of(9021L, 9023L), ids(asNew[1]));
        assertNull(asNew[3]);
        // The list form maps each requested material id to the same four slots.
        Map<Long, Object[]> all = FCPlanDataHelper.getMaterialChangeInfo(List.of(9021L, 9023L));
        // the unaudited change 9063 is left out
        assertEquals(List.of(9022L), ids(all.get(9021L)[3]));
        assertNull(all.get(9021L)[1]);
        assertEquals(List.of(9022L), ids(all.get(9023L)[3]));

        DynamicObject plan = BusinessDataServiceHelper.loadSingle(9202L, "mds_plandata");
        DynamicObject row = plan.getDynamicObjectCollection("entryentity").get(0);
        // On save, qty1 keeps its 7 while hisqty1 is stored as zero or null; compareTo ignores the
        // stored scale.
        row.set("qty1", 7);
        row.set("hisqty1", 9);
        FCPlanDataHelper.clearOtherData(plan);
        SaveServiceHelper.save(new DynamicObject[] { plan });
        Map<String, Object> stored = StandInDb.query("select fqty1, fhisqty1 from t_mds_fcdatatsentry where fentryid = ?", row.getPkValue()).get(0);
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) stored.get("fqty1")));
        assertEquals(0, BigDecimal.ZERO.compareTo(stored.get("fhisqty1") == null ? BigDecimal.ZERO : (BigDecimal) stored.get("fhisqty1")));
    }

    private static List<Long> ids(Object materials) {
        List<Long> out = new ArrayList<>();
        for (Object m : (List<?>) materials) {
            out.add((Long) ((DynamicObject) m).getPkValue());
        }
        // Sorting makes the comparison independent of load order.
        out.sort(null);
        return out;
    }

    @Test
    void auxPropertiesOfAPlanRowOverTwoBaseDataTypes() {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(9202L, "mds_plandata").getDynamicObjectCollection("entryentity").get(0);
        Map<String, String> got = new HashMap<>();
        // Each item is a name, a number and a value name, keyed here by the name; a value without
        // a number gives an empty middle part.
        for (String[] item : new PlanDataAuxpropertyHelper("auxproperty", "material", "mds_plandata").getAuxProp(row)) {
            got.put(item[0], item[1] + "|" + item[2]);
        }
        assertEquals(Map.of("包装单位", "BOX|箱", "产地", "ORG2|org two", "批注", "|red"), got);
        assertTrue(new PlanDataAuxpropertyHelper("auxproperty", "material", "mds_plandata")
                .toJSONObject(row, row.getDynamicObject("auxproperty")).getJSONObject("包装单位").containsKey("number"));
    }

    @Test
    void importRowChecks() {
        Map<String, String> errors = new HashMap<>();
        // 40000 passes, and 40001 records an error under key "4".
        PlanDataImportHelper.checkImportOverflow(40000, errors);
        assertTrue(errors.isEmpty());
        PlanDataImportHelper.checkImportOverflow(40001, errors);
        assertEquals(List.of("4"), new ArrayList<>(errors.keySet()));
        errors.clear();
        // A version repeated in adjacent rows passes, and a blank value does not break its run, so
        // true comes back with no error added.
        assertTrue(PlanDataImportHelper.checkImportVrdsContinuity(List.of("V1", "V1", "", "V2"), errors));
        // A broken run flags every row of that version, keyed by list index plus 4. V1 at indexes
        // 0 and 2 gives "4" and "6", V2 at 1 and 3 gives "5" and "7", and V3, appearing once, is
        // not flagged.
        assertEquals(false, PlanDataImportHelper.checkImportVrdsContinuity(List.of("V1", "V2", "V1", "V2", "V3"), errors));
        assertEquals(Map.of("4", "版本编码“V1”存在不连续值。", "6", "版本编码“V1”存在不连续值。",
                "5", "版本编码“V2”存在不连续值。", "7", "版本编码“V2”存在不连续值。"), errors);
    }
}
