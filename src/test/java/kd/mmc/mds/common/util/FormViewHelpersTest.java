/*
 * Checks the helpers that plug-ins call with their form or list view, on data from forms.json.
 * HostFormView.create gives a view whose calls() list records each notification, operation and
 * refresh in order. Each test therefore asserts both the returned data and exactly what was sent
 * to the view.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataFiles;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/** The helpers that form and list plug-ins call with their view, on src/test/resources/forms.json. */
class FormViewHelpersTest {

    @BeforeAll
    static void data() throws Exception {
        DataFiles.load("src/test/resources/forms.json");
    }

    @Test
    void workDatesAreTheWorkingDaysOfTheOrgsDefaultCalendarInOrder() {
        HostFormView view = HostFormView.create();
        List<String> days = new ArrayList<>();
        // Only working days of org 9001's default calendar come back, in date order, and nothing
        // is shown on the view.
        for (Date d : CalcCalendarUtil.loadWorkDates(9001L, view)) {
            days.add(new SimpleDateFormat("yyyy-MM-dd").format(d));
        }
        assertEquals(List.of("2025-03-03", "2025-03-05"), days);
        assertEquals(List.of(), view.calls());
    }

    @Test
    void orgWithTwoCalendarsAndNoDefaultGetsAnErrorAndNoDates() {
        HostFormView view = HostFormView.create();
        // With two calendars and neither marked as default, no calendar is chosen: the result is
        // empty and one error notification is shown.
        assertEquals(List.of(), CalcCalendarUtil.loadWorkDates(9002L, view));
        assertEquals(List.of("showErrorNotification: 当前组织无可用的计划日历，无法计算明细时间点。"), view.calls());
    }

    @Test
    void formWithoutOrgLoadsNoCalendar() {
        HostFormView view = HostFormView.create();
        // Bill 9203 carries no org, so initWorkDates shows its own error text, which differs from
        // the text loadWorkDates uses.
        view.setDataEntity(BusinessDataServiceHelper.loadSingle(9203L, "im_saloutbill"));
        CalcuColumns.initWorkDates(view.getModel(), view);
        assertEquals(List.of("showErrorNotification: 当前组织无可用的计划日历。"), view.calls());
    }

    @Test
    void selectedRowsOfTheListAreLoadedInSelectionOrder() {
        HostFormView view = HostFormView.create();
        // The selection order 9202 then 9201 is kept in the loaded bills rather than sorted by id.
        view.setList("im_saloutbill", List.of(9202L, 9201L));
        List<String> billnos = new ArrayList<>();
        for (DynamicObject bill : CalcuColumns.selectedData(view)) {
            billnos.add(bill.getString("billno"));
        }
        assertEquals(List.of("FORM-2", "FORM-1"), billnos);
    }

    @Test
    void saveAndRefreshRunTheirOperationsThroughTheMainToolbar() {
        HostFormView view = HostFormView.create();
        CalcuColumns.saveBill(view);
        CalcuColumns.refresh(view);
        assertEquals(List.of("invokeOperation save", "invokeOperation refresh"), view.calls());
    }

    @Test
    void confirmedPlanGoesBackToSavedAndTheListAndTheForecastFollow() {
        HostFormView view = HostFormView.create();
        // Plan 9311 ends with status A, its forecast 9321 follows, and the view gets one refresh.
        FCPlanDataHelper.changeConfirmationStatus(9311L, view);
        assertEquals("A", BusinessDataServiceHelper.loadSingle(9311L, "mds_plandata").getString("billstatus"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(9321L, "mds_data").getString("billstatus"));
        assertEquals(List.of("refresh"), view.calls());
    }

    @Test
    void unconfirmedPlanStaysAndItsStatusIsStillCopiedToTheForecast() {
        HostFormView view = HostFormView.create();
        // Plan 9312 makes no view call, yet forecast 9322 still ends with status A and
        // enablestatus 0.
        FCPlanDataHelper.changeConfirmationStatus(9312L, view);
        DynamicObject forecast = BusinessDataServiceHelper.loadSingle(9322L, "mds_data");
        assertEquals("A", forecast.getString("billstatus"));
        assertEquals("0", forecast.getString("enablestatus"));
        assertEquals(List.of(), view.calls());
    }
}
