/*
 * Checks OrderPoolGetSettingUtils against the scheduling tables. runSgl builds a schedule plan and
 * job for a setting, stores their ids on it and enables them; a second runSgl deletes the previous
 * pair before making a new one, and unrelease removes them. runImediatly starts a fetch from a
 * form view and reports through that view. runSgl returns an empty string on success and a message
 * when the setting has expired.
 */
package kd.mmc.mds.common.orderpool.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Activity;
import kd.bos.host.HostFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;

/** runSgl replaces a setting's scheduled job and plan; unrelease removes them. */
class OrderPoolGetSettingUtilsTest {

    private static String enabled(String table, String id) {
        // Reads fenable of one row by id from the named table; the table name is concatenated and
        // the id is bound.
        return (String) StandInDb.query("select fenable from " + table + " where fid = ?", id).get(0).get("fenable");
    }

    @Test
    void runSglTearsDownTheOldScheduleAndEnablesTheNewOne() throws Exception {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("mds_orderpoolsetdata");
        setting.set("id", 7401L);
        setting.set("runningtype", "1");
        setting.set("repeat", true);
        setting.set("repeattype", "0");
        // Repeat type 0 with days 2,4 makes the schedule's weekday expression 2,4, which is
        // checked below.
        setting.set("daysofweek", "2,4");
        setting.set("predtime", 3600);
        SaveServiceHelper.save(new DynamicObject[] {setting});

        assertEquals("", OrderPoolGetSettingUtils.runSgl(BusinessDataServiceHelper.loadSingle(7401L, "mds_orderpoolsetdata")));
        DynamicObject first = BusinessDataServiceHelper.loadSingle(7401L, "mds_orderpoolsetdata");
        String planId = first.getString("planid");
        String jobId = first.getString("jobid");
        assertEquals("1", enabled("t_sch_schedule", planId));
        assertEquals("1", enabled("t_sch_job", jobId));
        assertEquals("2,4", StandInDb.query("select fweekdaysexp from t_sch_schedule where fid = ?", planId).get(0).get("fweekdaysexp"));

        Thread.sleep(1100);
        // Runs again with the object loaded after the first run, so it still holds the first plan
        // and job ids to delete.
        OrderPoolGetSettingUtils.runSgl(first);
        DynamicObject second = BusinessDataServiceHelper.loadSingle(7401L, "mds_orderpoolsetdata");
        assertNotEquals(planId, second.getString("planid"));
        // Both the old schedule row and the old job row must be gone.
        assertTrue(StandInDb.query("select fid from t_sch_schedule where fid = ?", planId).isEmpty());
        assertTrue(StandInDb.query("select fid from t_sch_job where fid = ?", jobId).isEmpty());

        // unrelease deletes the current schedule.
        OrderPoolGetSettingUtils.unrelease(second);
        assertTrue(StandInDb.query("select fid from t_sch_schedule where fid = ?", second.getString("planid")).isEmpty());
    }

    /** orderpool.json: 17951 is the released monthly setting run at once, 17952 expired. */
    @Test
    void runNowAndARunAtOnceSettingFetchTheOrderPoolAndAnExpiredSettingIsRefused() throws Exception {
        DataFiles.load("src/test/resources/orderpool.json");
        // The view records the calls made on it, so the message and the refresh can be asserted in
        // order.
        HostFormView view = HostFormView.create();
        OrderPoolGetSettingUtils.runImediatly(view);
        // The fetch runs in the background; waiting lets the pool rows be read.
        Activity.awaitQuiet();
        assertEquals(List.of("showMessage: 获取任务分发成功，请到列表界面查看。", "invokeOperation refresh"), view.calls());
        // Column-name case varies, so the printed rows are upper-cased before comparing.
        assertEquals("[{FSALBILLENTRYID=17931}, {FSALBILLENTRYID=17932}, {FSALBILLENTRYID=17933}]",
            StandInDb.query("select fsalbillentryid from t_mds_orderpooldata order by 1").toString().toUpperCase());

        StandInDb.update("delete from t_mds_orderpooldata");
        assertEquals("", OrderPoolGetSettingUtils.runSgl(BusinessDataServiceHelper.loadSingle(17951L, "mds_orderpoolsetdata")));
        Activity.awaitQuiet();
        String planId = BusinessDataServiceHelper.loadSingle(17951L, "mds_orderpoolsetdata").getString("planid");
        // For the monthly setting 17951, repeat mode and day list are concatenated into one string
        // for comparison.
        assertEquals("ByMonths 1,15", StandInDb.query("select frepeatmode || ' ' || fdaysexp m from t_sch_schedule where fid = ?", planId)
            .get(0).get("m"));
        assertEquals(3, StandInDb.query("select fid from t_mds_orderpooldata where fcheckstatus = 'A'").size());

        assertEquals("获取数据请求任务执行失败，任务已失效。",
            OrderPoolGetSettingUtils.runSgl(BusinessDataServiceHelper.loadSingle(17952L, "mds_orderpoolsetdata")));
        // The refused setting is left with a blank plan id.
        assertEquals("", BusinessDataServiceHelper.loadSingle(17952L, "mds_orderpoolsetdata").getString("planid").trim());
    }
}
