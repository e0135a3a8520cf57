/*
 * Looks up planning calendars for an organization. isExistsCalendar and getCalendarId query the
 * default-organization entity for rows that this organization created with enable 1 and status C.
 * loadWorkDates picks one of the organization's plan calendars and returns its working dates in
 * entry order. When it cannot pick one, it shows an error on the given form view instead.
 */
package kd.mmc.mds.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计算日历工具类
 * 【注】需要判断必须有默认组织，且默认组织有关联启用中的计划日历
 */
public class CalcCalendarUtil {

    private static final String KEY_CALENDAR = "mpdm_calendar";
    private static final String KEY_CREATEORG = "createorg";
    private static final String KEY_DATEENTRY_WORKDATE = "dateentry.workdate";
    private static final String KEY_DATEENTRY_DATETYPE = "dateentry.datetype";
    private static final String KEY_ISFAULT = "isfault";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_STATUS = "status";
    /**
     * Holds the same column name as KEY_ISFAULT; loadWorkDates selects with one and reads with the
     * other.
     */
    private static final String KEY_ISDEFAULT = "isfault";

    private static final String KEY_WORKDATES = "workDates";
    private static final String KEY_MANUAL = "manual";

    /**
     * 默认组织维护单据标识
     */
    public static final String KEY_MFTDEFAULT = "fmm_defaultorg";

    /**
     * Column of the default-organization entity that getCalendarId returns.
     */
    private static final String KEY_CALENDARID = "calendar";

    /**
     * 默认组织的值
     */
    public static final String KEY_DEFAULTORG = "fmm_defaultorg";

    //判断传入组织是否有计划日历
    public static boolean isExistsCalendar(DynamicObject dept) {
        // A null organization answers false without any query.
        if (dept == null) {
            return false;
        }
        // Any row created by this organization with enable 1 and status C makes the answer true.
        QFilter[] qfilters = new QFilter[]{
                new QFilter(KEY_CREATEORG, QCP.equals, dept.getPkValue()),
                new QFilter(KEY_ENABLE, QCP.equals, "1"),
                new QFilter(KEY_STATUS, QCP.equals, "C")
        };

        DynamicObjectCollection colByOrg = QueryServiceHelper.query(KEY_MFTDEFAULT, KEY_CALENDARID, qfilters);
        return !colByOrg.isEmpty();
    }

    public static String getCalendarId(Object orgId) {
        // A null organization and no matching row both give an empty string rather than null.
        if (orgId == null) {
            return "";
        }
        QFilter[] qfilters = new QFilter[]{
                new QFilter(KEY_CREATEORG, QCP.equals, orgId),
                new QFilter(KEY_ENABLE, QCP.equals, "1"),
                new QFilter(KEY_STATUS, QCP.equals, "C")
        };

        DynamicObjectCollection colByOrg = QueryServiceHelper.query(KEY_MFTDEFAULT, KEY_CALENDARID, qfilters);
        if (!colByOrg.isEmpty()) {
            // With several matching rows, the first one returned is used.
            return colByOrg.get(0).getString(KEY_CALENDARID);
        }else {
            return "";
        }
    }

    /**
     * Returns the working dates of the chosen plan calendar; the list is empty when no calendar
     * can be chosen.
     */
    public static List<Date> loadWorkDates(Object orgPk, IFormView fv) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        List<Date> workDates = new ArrayList<>(100);

        //默认日历工作日期
        QFilter[] qfilters = new QFilter[]{
                new QFilter(KEY_CREATEORG, QCP.equals, orgPk),
                new QFilter(KEY_ENABLE, QCP.equals, "1"),
                new QFilter(KEY_STATUS, QCP.equals, "C")
        };

        //计算日历数量判断是否唯一                
        DynamicObjectCollection calendarList = QueryServiceHelper.query("mrp_plancalendar", KEY_ISFAULT + "," + "id", qfilters);

        DynamicObject defaultCal = null;
        // The first calendar flagged as default, in query order, is taken.
        for (DynamicObject calendar : calendarList) {
            Boolean isfault = calendar.getBoolean(KEY_ISDEFAULT);
            if (isfault) {
                //判断是否为默认日历
                defaultCal = calendar;
                break;
            }
        }
        // Without a default flag a lone calendar is used; two or more unflagged calendars leave
        // none chosen.
        if (defaultCal == null && calendarList.size() == 1) {
            //判断是否只有唯一日历
            defaultCal = calendarList.get(0);
        }

        // The form view is only notified, and the empty list is still returned.
        if (defaultCal == null) {
            //返回错误提示信息        
            fv.showErrorNotification(ResManager.loadKDString("当前组织无可用的计划日历，无法计算明细时间点。", "CalcCalendarUtil_0", "mmc-mds-common"));
        } else {
            Object id = defaultCal.get("id");
            qfilters = new QFilter[]{
                    new QFilter("id", QCP.equals, id),
                    new QFilter(KEY_DATEENTRY_DATETYPE, QCP.equals, "1")
            };
            // Only entries with datetype 1 are read, ordered by dateentry.seq, so the list follows
            // the calendar's entry order.
            DynamicObjectCollection wkdates = QueryServiceHelper.query("mrp_plancalendar", KEY_DATEENTRY_WORKDATE, qfilters, "dateentry.seq");
            for (DynamicObject plan : wkdates) {
                try {
                    // Each date string is parsed as yyyy-MM-dd; one bad entry aborts the whole
                    // load as a KDException carrying the parse message.
                    workDates.add(sdf.parse(plan.getString(0)));
                } catch (ParseException e) {
                    throw new KDException(e, new ErrorCode("mds", e.getMessage()));
                }    
            }
        }
        return workDates;
    }

  
}
