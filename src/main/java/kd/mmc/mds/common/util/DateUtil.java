/*
 * Static date helpers for planning periods: they split a date range into week, month or quarter
 * buckets, pick dates out of a caller-supplied list of work dates by cycle count, and snap dates
 * to a weekday, a month's start, middle or end, or midnight. Bucket methods return maps that hold
 * each period twice, as "yyyy-MM-dd" strings under "start"/"end" and as Dates under
 * "startDate"/"endDate". Nearly every method builds its own Calendar from Calendar.getInstance(),
 * so results follow the default time zone and locale, including the locale's first day of week
 * unless a method sets it. getBetweenQuarters builds on getQuarter and getCurrQuarter; the weekly
 * findMonday goes through weekEndByStartCycles, findDates and isSameWeek; getWorkDates uses the
 * Monday and month-start finders. The only shared state is maxDate, set once at class load, and
 * the per-thread formatters.
 */
package kd.mmc.mds.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DateUtil {
    private final static Log logger = LogFactory.getLog(DateUtil.class);
    /**
     * Upper bound for checkDateOverflow; it stays null if the static block's parse fails, and
     * checkDateOverflow then reports no overflow.
     */
    private static Date maxDate = null;

    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance; only
     * formatDateTime reads this one.
     */
    private static final ThreadLocal<SimpleDateFormat> DATETIME = ThreadLocal
            .withInitial(() -> new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"));

    /**
     * Per-thread "yyyy-MM-dd" formatter, read only by formatDate.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));


    static {
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Parsed at midnight in the default time zone, so the bound is the start of that day.
            maxDate = df.parse("3000-12-30");
        } catch (ParseException e) {
            logger.warn(e);
        }
    }

    /**
     * Returns Monday-to-Sunday weeks, from the week containing start through the week whose Monday
     * is on or before end; each Date keeps start's time of day and the last week may run past end.
     * Example: start a Wednesday, end the following Tuesday gives two weeks, the Monday two days
     * before start to the Sunday after it, then the next Monday to Sunday.
     */
    public static List<Map<String, Object>> getBetweenWeeks(Date start, Date end){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        List<Map<String, Object>> result = new ArrayList<>();
        Calendar tempStart = Calendar.getInstance();
        tempStart.setTime(start);
        // A Sunday closes a Monday-first week, so stepping back 6 days lands on its Monday; any
        // other day moves to the Calendar week's Sunday (DAY_OF_WEEK 1), one day before the wanted
        // Monday, and the loop's one-day skip then reaches it. Example: Wednesday (4) moves back 3
        // days.
        if (tempStart.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            tempStart.add(Calendar.DAY_OF_MONTH, -6);
        } else {
            tempStart.add(Calendar.DAY_OF_MONTH, 1 - tempStart.get(Calendar.DAY_OF_WEEK));
        }

        Calendar tempEnd = Calendar.getInstance();
        tempEnd.setTime(end);
        while (tempStart.before(tempEnd) || tempStart.equals(tempEnd)) {
            Map<String, Object> map = new HashMap<>();
            int we = tempStart.get( Calendar.DAY_OF_WEEK );
            if (we == Calendar.MONDAY) {
                map.put("start", sdf.format(tempStart.getTime()));
                map.put("startDate", tempStart.getTime());
            }
            // An empty map means the cursor is not on a Monday, so it advances one day and tries
            // again.
            if (map.isEmpty()) {
                tempStart.add(Calendar.DAY_OF_YEAR, 1);
                continue;
            }
            // Jumps to Sunday to close the week; the next pass sees a Sunday and steps to the
            // following Monday.
            tempStart.add(Calendar.DAY_OF_YEAR, 6);
            map.put("end", sdf.format(tempStart.getTime()));
            map.put("endDate", tempStart.getTime());
            result.add(map);
        }
        return result;
    }

    /**
     * Returns one bucket per calendar month, from start's month while the cursor, moved to day 1
     * of the next month, is still on or before end. The first bucket begins on day 1, not on
     * start, and all Dates keep start's time of day. Example: start mid-January and end early
     * March at a later hour gives January, February and March. Start after end gives an empty
     * list.
     */
    public static List<Map<String, Object>> getBetweenMonths(Date start, Date end) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        List<Map<String, Object>> result = new ArrayList<>(15);
        Calendar dd = Calendar.getInstance();
        dd.setTime(start);
        while (dd.getTime().before(end) || dd.getTime().equals(end)) {
            Map<String, Object> m = new HashMap<>();
            // Last day first, read for the current month, then day 1, so both ends come from the
            // same month before the cursor moves on.
            dd.set(Calendar.DAY_OF_MONTH, dd.getActualMaximum(Calendar.DAY_OF_MONTH));
            String str = sdf.format(dd.getTime());
            m.put("end", str);
            m.put("endDate", dd.getTime());
            dd.set(Calendar.DAY_OF_MONTH, 1);
            str = sdf.format(dd.getTime());
            m.put("start", str);
            m.put("startDate", dd.getTime());
            result.add(m);
            dd.add(Calendar.MONTH, 1);
        }

        return result;
    }

    /**
     * Returns the quarters from start's quarter through end's quarter. Bounds come from
     * getCurrQuarter as strings and are parsed back to midnight, so time of day is dropped. The
     * loop emits every quarter whose first day is before the end quarter's first day, then the end
     * quarter is appended on its own, so the list is never empty; if start's quarter is later than
     * end's, only end's quarter is returned.
     */
    public static List<Map<String, Object>> getBetweenQuarters(Date start, Date end) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, String> startq = getCurrQuarter(start, getQuarter(start));
        Map<String, String> endq = getCurrQuarter(end, getQuarter(end));
        Date start_s = sdf.parse(startq.get("start"));
        Date start_e = sdf.parse(startq.get("end"));
        Date end_s = sdf.parse(endq.get("start"));
        Date end_e = sdf.parse(endq.get("end"));

        List<Map<String, Object>> result = new ArrayList<>(15);
        Calendar d1 = Calendar.getInstance();
        d1.setTime(start_s);
        Calendar d2 = Calendar.getInstance();
        d2.setTime(start_e);
        while (d1.getTime().before(end_s)) {
            Map<String, Object> m = new HashMap<>();
            String str = sdf.format(d1.getTime());
            m.put("start", str);
            m.put("startDate", d1.getTime());
            str = sdf.format(d2.getTime());
            m.put("end", str);
            m.put("endDate", d2.getTime());
            result.add(m);
            d1.add(Calendar.MONTH, 3);
            d2.add(Calendar.MONTH, 3);
            // Adding 3 months keeps the day number, so a quarter ending on the 30th would give a
            // day 30 in a 31-day month; pushing the day to the month's actual maximum keeps d2 on
            // the quarter's last day.
            d2.set(Calendar.DAY_OF_MONTH, d2.getActualMaximum(Calendar.DAY_OF_MONTH));
        }

        Map<String, Object> m = new HashMap<>();

        m.put("start", endq.get("start"));
        m.put("startDate", end_s);
        m.put("end", endq.get("end"));
        m.put("endDate", end_e);

        result.add(m);

        return result;
    }

    /**
     * Maps the 0-based Calendar month to quarters 1 to 4, three months each.
     */
    public static int getQuarter(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int month = c.get(Calendar.MONTH) + 1;
        int quarter;
        if (month >= 1 && month <= 3) {
            quarter = 1;
        } else if (month >= 4 && month <= 6) {
            quarter = 2;
        } else if (month >= 7 && month <= 9) {
            quarter = 3;
        } else {
            quarter = 4;
        }
        return quarter;
    }

    /**
     * Gives the start and end of quarter num in time's year as "yyyy-MM-dd" strings. For quarters
     * 1 to 3 the end is found by moving to day 1 of the next quarter's first month and stepping
     * back one day, so it lands on the 31st or 30th as the month requires. The start is built by
     * dropping the last five characters ("MM-dd") of the end string, keeping the year and hyphen,
     * and appending the quarter's first month and day. A num outside 1 to 4 returns an empty map.
     */
    public static Map<String, String> getCurrQuarter(Date time, int num) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, String> m = new HashMap<>(2);
        String str = "";
        Calendar quarterCalendar = Calendar.getInstance();
        quarterCalendar.setTime(time);

        switch (num) {
            case 1:
                // Month and day are both set before the add forces a recompute, so an input day
                // such as 31 cannot roll into the following month first. Example: quarter 2 sets
                // July 1, steps back to June 30, and takes the start as "yyyy-04-01".
                quarterCalendar.set(Calendar.MONTH, 3);
                quarterCalendar.set(Calendar.DAY_OF_MONTH, 1);
                quarterCalendar.add(Calendar.DAY_OF_MONTH, -1);
                str = sdf.format(quarterCalendar.getTime());
                m.put("start", str.substring(0, str.length() - 5) + "01-01");
                m.put("end", str);
                break;
            case 2:
                quarterCalendar.set(Calendar.MONTH, 6);
                quarterCalendar.set(Calendar.DAY_OF_MONTH, 1);
                quarterCalendar.add(Calendar.DAY_OF_MONTH, -1);
                str = sdf.format(quarterCalendar.getTime());
                m.put("start", str.substring(0, str.length() - 5) + "04-01");
                m.put("end", str);
                break;
            case 3:
                quarterCalendar.set(Calendar.MONTH, 9);
                quarterCalendar.set(Calendar.DAY_OF_MONTH, 1);
                quarterCalendar.add(Calendar.DAY_OF_MONTH, -1);
                str = sdf.format(quarterCalendar.getTime());
                m.put("start", str.substring(0, str.length() - 5) + "07-01");
                m.put("end", str);
                break;
            case 4:
                // The fourth quarter's bounds are fixed, so only the year is read from time and
                // both ends are spliced as strings.
                str = sdf.format(quarterCalendar.getTime());
                m.put("start", str.substring(0, str.length() - 5) + "10-01");
                m.put("end", str.substring(0, str.length() - 5) + "12-31");
                break;
            default:
                break;
        }
        return m;
    }

    /**
     * 比较日期
     *
     * @param before
     * @param after
     * @return
     */
    public static int compareDates(final Date before, final Date after) {
        // Calendar.compareTo compares the instants in milliseconds: negative when before is
        // earlier, zero when equal, positive when later.
        final Calendar bc = Calendar.getInstance();
        bc.setTime(before);
        final Calendar ba = Calendar.getInstance();
        ba.setTime(after);
        return bc.compareTo(ba);
    }

    /**
     * Returns true when comp's calendar day is the same as or later than now's, ignoring time of
     * day; year, then month, then day of month decide. Example: comp at 08:00 and now at 20:00 on
     * the same day gives true.
     */
    public static boolean comp(final Date comp, final Date now) {
        final Calendar nCal = Calendar.getInstance();
        nCal.setTime(now);
        final Calendar cCal = Calendar.getInstance();
        cCal.setTime(comp);
        if (cCal.get(Calendar.YEAR) > nCal.get(Calendar.YEAR)) {
            return true;
        } else if (cCal.get(Calendar.YEAR) < nCal.get(Calendar.YEAR)) {
            return false;
        } else if (cCal.get(Calendar.MONTH) > nCal.get(Calendar.MONTH)) {
            return true;
        } else if (cCal.get(Calendar.MONTH) < nCal.get(Calendar.MONTH)) {
            return false;
        } else if (cCal.get(Calendar.DAY_OF_MONTH) >= nCal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据开始日期、工作日、周期生成每个周期的日期
     *
     * @param start     开始日期
     * @param workDates 工作日
     * @param cycles    周期数
     * @return
     */
    public static List<Date> findDatesByCycles(final Date start, final List<Date> workDates, final int cycles) {
        // The result always begins with start, then takes work dates strictly after start in list
        // order until cycles dates are held. If the list runs out first, an empty list is returned
        // instead of a short one; cycles of 1 or less gives just start. Example: cycles 3 and work
        // dates start-1, start+1, start+2, start+5 gives start, start+1, start+2.
        final List<Date> results = new ArrayList<>();
        results.add(start);
        int i = 1;
        final Iterator<Date> ito = workDates.iterator();
        while (ito.hasNext()) {
            final Date d = ito.next();
            if (i >= cycles) {
                break;
            }
            if (d.after(start)) {
                results.add(d);
                i++;
            }
        }
        if (i < cycles) {
            return new ArrayList<>();
        }
        return results;
    }

    /**
     * 周计划返回周一
     *
     * @param start     开始日期
     * @param workDates 工作日
     * @param cycles    周期
     * @return
     */
    public static List<Date> findMonday(final Date start, final List<Date> workDates, final int cycles) {
        // The range ends on the Sunday found by weekEndByStartCycles, so the weekly findMonday
        // sees every work date in the covered weeks.
        final Date end = weekEndByStartCycles(start, cycles);
        return findMonday(start, end, workDates);
    }

    /**
     * @param start     开始日期
     * @param workdates 工作日
     * @param period    周期
     * @return
     */
    public static List<Date> findCustomStart(final Date start, List<Date> workdates, int period) {
        // Same selection as findDatesByCycles: start plus the next period-1 work dates after it in
        // list order, or an empty list when too few exist.
        final List<Date> results = new ArrayList<>();
        results.add(start);
        int i = 1;
        final Iterator<Date> ito = workdates.iterator();
        while (ito.hasNext()) {
            final Date d = ito.next();
            if (i >= period) {
                break;
            }
            if (d.after(start)) {
                results.add(d);
                i++;
            }
        }
        if (i < period) {
            return new ArrayList<>();
        }
        return results;
    }

    /**
     * Picks cycles dates spread evenly over the work dates falling in start..end, at index
     * floor(size / cycles * i). Example: 10 dates and 3 cycles gives indices 0, 3 and 6; with 2
     * dates and 4 cycles the indices are 0, 0, 1, 1, so dates repeat. The largest index is below
     * size for positive cycles, and a negative count runs no loop and returns an empty list.
     */
    public static List<Date> findCustomStart(final Date start, final Date end, final List<Date> workDates,
                                             final int cycles) {
        final List<Date> results = new ArrayList<>(15);
        if (cycles == 0) {
            return results;
        }
        final List<Date> dates = findDates(start, end, workDates);
        if (dates.isEmpty()) {
            return results;
        }
        final double cy = cycles;
        // 循环周期
        for (int i = 0; i < cycles; i++) {
            // 计算所得下标
            final double index = dates.size() / cy * i;
            // 取得日期
            results.add(dates.get((int) index));
        }
        return results;
    }

    /**
     * 在开始日期和结束日期之间找出工作日的所有日期
     *
     * @param dStart
     * @param dEnd
     * @param workDates
     * @return
     */
    public static List<Date> findDates(final Date dStart, final Date dEnd, final List<Date> workDates) {
        // Both bounds are widened by a day and then compared strictly, so work dates equal to
        // dStart or dEnd are kept, as are dates less than 24 hours outside them. Example: dStart
        // at noon also admits a work date at midnight of the same day. Input order is preserved.
        final Calendar cStart = Calendar.getInstance();
        cStart.setTime(dStart);
        cStart.add(Calendar.DAY_OF_MONTH, -1);
        final Calendar cEnd = Calendar.getInstance();
        cEnd.setTime(dEnd);
        cEnd.add(Calendar.DAY_OF_MONTH, 1);
        final List<Date> dates = new ArrayList<>();
        for (int i = 0; i < workDates.size(); i++) {
            final Date d = workDates.get(i);
            if (d.after(cStart.getTime()) && d.before(cEnd.getTime())) {
                dates.add(d);
            }
        }
        return dates;
    }

    /**
     * 获取开始日期结束日期之间所有周计划日期
     *
     * @param start
     * @param end
     * @param workDates
     * @return
     */
    public static List<Date> findMonday(final Date start, final Date end, final List<Date> workDates) {
        // The first work date in range is kept as is; after that, each date whose WEEK_OF_YEAR
        // differs from the previous date's starts a new week and is added shifted forward one day.
        // With the default Sunday-first week, a new week's first work date that is a Sunday
        // therefore becomes that week's Monday.
        final List<Date> dates = findDates(start, end, workDates);
        // 周日->周计划日期
        final List<Date> mondays = new ArrayList<>();
        for (int i = 0; i < dates.size(); i++) {
            if (i == 0) {
                mondays.add(dates.get(i));
            } else {
                if (!isSameWeek(dates.get(i - 1), dates.get(i))) {
                    final Date date = dates.get(i);
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    mondays.add(cal.getTime());
                }
            }
        }
        return mondays;
    }

    /**
     * 计算当前周一
     *
     * @param date 当前日期
     * @return
     */
    public static Date findTheWeekMonday(final Date date) {
        // With a Sunday-first week, a Sunday's own week holds the following Monday, so the method
        // steps back a week first; the result is the Monday of the Monday-to-Sunday week, six days
        // earlier for a Sunday. Time of day is kept.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            cal.add(Calendar.WEEK_OF_YEAR, -1);
        }
        cal.set(Calendar.DAY_OF_WEEK, cal.MONDAY);
        return cal.getTime();
    }

    /**
     * 时间归零（00:00:00.000）
     * 
     * @param date
     * @return
     */
    public static Date getZeroTime(final Date date) {
        // Keeps the date's day in the default zone and clears hour, minute, second and
        // millisecond.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set( Calendar.HOUR_OF_DAY, 0);
        cal.set( Calendar.MINUTE, 0);
        cal.set( Calendar.SECOND, 0);
        cal.set( Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 日期加天数
     *
     * @param date
     * @param days
     * @return
     */
    public static Date dateAddDays(final Date date, int days) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Relies on the lenient Calendar to normalize a day number beyond the month: day 30 plus 5
        // gives day 35, which rolls into the next month; negative days roll back the same way.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + days);
        return calendar.getTime();
    }


    /**
     * 计算当前周一(周日的话计算下周一)
     *
     * @param date 当前日期
     * @return
     */
    public static Date findTheWeekMondayNext(final Date date) {
        // Unlike findTheWeekMonday, a Sunday moves forward to the next day's Monday; other days
        // take the Monday of their Calendar week.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, 1);// 周日换到下一周：+1 = 周一

        } else {
            cal.set(Calendar.DAY_OF_WEEK, cal.MONDAY);
        }
        return cal.getTime();
    }

    /**
     * 计算当前日期所在周的周日，如果输入周日则返回周日本日
     * 
     * @param date 当前日期
     * @return 本周周日
     */
    public static Date findTheWeekSunday(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Under a Sunday-first week, setting Sunday directly would go back to the week's opening
        // Sunday, so non-Sunday dates first jump a week ahead. Example: Wednesday plus 7 days,
        // then set to that week's Sunday, gives the Sunday four days after the input.
        if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, 7);
        }
        cal.set(Calendar.DAY_OF_WEEK, cal.SUNDAY);
        return cal.getTime();
    }

    /**
     * 比较 2个日期 是否在同一个周内
     *
     * @param d1
     * @param d2
     * @return
     */
    public static boolean isSameWeek(final Date d1, final Date d2) {
        // Decides only by the WEEK_OF_YEAR field of each date in the default calendar, so the week
        // boundaries follow the locale's first day of week.
        final Calendar cal1 = Calendar.getInstance();
        final Calendar cal2 = Calendar.getInstance();
        cal1.setTime(d1);
        cal2.setTime(d2);
        final int subYear = cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
        if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)) {
            return true;
        }
        return false;
    }

    public static boolean isSameWeekAy(Date d2, Date d1, Calendar cal1) {
        // Whole days from d1 to d2, truncated. For a gap of 1 to 6 days the answer is whether
        // cal1's weekday plus the gap stays within Saturday (7). Example: gap 2 with cal1 on
        // Thursday (5) gives 5 <= 5, true; on Friday (6) false. A gap of 0, 7 or more, or a
        // negative gap gives false.
        int betweenDate = (int) ((d2.getTime() - d1.getTime()) / ((1000 * 60 * 60 * 24)));
        if (betweenDate >= 1 && betweenDate <= 6) {
            return dayWeek(cal1, 7 - betweenDate);
        }
        return false;
    }

    public static boolean dayWeek(Calendar cal1, int i) {
        // Weekdays are numbered Sunday 1 to Saturday 7.
        if (cal1.get(Calendar.DAY_OF_WEEK) <= i) {
            return true;
        }
        return false;
    }

    /**
     * 根据开始日期和周期数，取得周计划的结束日期
     *
     * @param start  开始日期
     * @param cycles 周期数
     * @return
     */
    public static Date weekEndByStartCycles(final Date start, final int cycles) {
        // Moves to the Sunday of start's Calendar week, then adds cycles weeks. Example with a
        // Sunday-first week: start a Wednesday and cycles 2 gives the Sunday before start plus 14
        // days, 11 days after start.
        final Calendar c = Calendar.getInstance();
        c.setTime(start);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        c.add(Calendar.DAY_OF_MONTH, cycles * 7);
        return c.getTime();
    }

    public static Date weekEndByStartCycle(final Date start, final int cycles) {
        final Calendar c = Calendar.getInstance();
        c.setTime(start);
        // Monday of start's Calendar week plus cycles-1 weeks, i.e. the Monday of the last week;
        // cycles 1 gives that week's own Monday.
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c.add(Calendar.DAY_OF_MONTH, (cycles - 1) * 7);
        return c.getTime();
    }

    /**
     * 获取当天零点时间
     *
     * @return
     */

    public static Date nowZeroTime() {
        // Today at 00:00:00.000 in the default time zone.
        Calendar c = Calendar.getInstance();
        c.set( Calendar.HOUR_OF_DAY, 0);
        c.set( Calendar.MINUTE, 0);
        c.set( Calendar.SECOND, 0);
        c.set( Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date nowZeroTime(final String cycleType) {
        final Date date = nowZeroTime();
        // Cycle type "1" (weekly) snaps today to its week's Monday; any other type returns today
        // at midnight.
        if ("1".equals(cycleType)) {
            return findTheWeekMonday(date);
        }
        return date;
    }

    /**
     * 获得当期日期之后的工作日
     * @param cycleType "0","1","3" 日，周，月
     * @param day       生成周期
     * @return
     */
    public static List<Date> getWorkDates(final String cycleType, final int day) {
        // Each branch drops the time of day by formatting today and parsing it back, so every
        // returned date is midnight. Unknown cycle types return an empty list, and a
        // ParseException is logged and returns whatever was collected before it.
        final SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
        final List<Date> list = new ArrayList<>();
        if ("0".equals(cycleType)) {
            try {
                final String startForm = sim.format(Calendar.getInstance().getTime());
                final Date start = sim.parse(startForm);
                if (!list.contains(start)) {
                    list.add(start);
                }

                final Calendar startcal = Calendar.getInstance();
                startcal.setTime(start);
                // Daily: day consecutive dates starting today; day of 1 or less gives today alone.
                for (int k = 1; k < day; k++) {
                    startcal.add(Calendar.DAY_OF_MONTH, 1);
                    final Date date = startcal.getTime();
                    if (!list.contains(date)) {
                        list.add(date);
                    }

                }

            } catch (final ParseException e) {
                logger.warn(e);
            }
        } else if ("1".equals(cycleType)) { // 获取未来多少周
            try {
                final String startForm = sim.format(Calendar.getInstance().getTime());
                Date start = sim.parse(startForm);
                if (!currentIsMonday(start)) {
                    start = findMondayCurrentWeek(start);
                }

                final Calendar startcal = Calendar.getInstance();
                startcal.setTime(start);
                if (!list.contains(start)) {
                    list.add(start);
                }
                // Weekly: this week's Monday plus (day-1)*7 following days, so day 2 yields eight
                // dates, Monday through the next Monday.
                for (int k = 1; k <= (day - 1) * 7; k++) {
                    startcal.add(Calendar.DAY_OF_MONTH, 1);
                    final Date date = startcal.getTime();
                    if (!list.contains(date)) {
                        list.add(date);
                    }

                }

            } catch (final ParseException e) {
                logger.warn(e);
            }

        } else if ("3".equals(cycleType)) {

            try {
                final String startForm = sim.format(Calendar.getInstance().getTime());
                Date start = sim.parse(startForm);
                start = findFirstCurrentMonth(start);
                final Calendar startcal = Calendar.getInstance();
                startcal.setTime(start);
                if (!list.contains(start)) {
                    list.add(start);
                }
                // Monthly: the first of this month and of each of the next day-1 months.
                for (int k = 1; k < day; k++) {
                    startcal.add(Calendar.MONTH, 1);
                    final Date date = startcal.getTime();
                    if (!list.contains(date)) {
                        list.add(date);
                    }

                }

            } catch (final ParseException e) {
                logger.warn(e);
            }

        }
        return list;
    }

    public static Date findMondayCurrentWeek(final Date currentDate) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        Date resultDate = currentDate;
        // Steps back at most six days; a Sunday lands on the Monday six days earlier. Time of day
        // is kept.
        while (!currentIsMonday(resultDate)) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            resultDate = calendar.getTime();
        }
        return resultDate;
    }

    public static Date findFirstCurrentMonth(final Date currentDate) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Keeps the month and time of day, resetting only the day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static boolean currentIsMonthFirst(final Date currentDate) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Reads the day of month in the default time zone.
        if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    public static boolean currentIsMonday(final Date currentDate) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Reads the weekday in the default time zone.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * 获得一段时间之内的所有日期
     *
     * @param start
     * @param end
     * @return
     */
    public static List<Date> getBetweenDates(final Date start, final Date end) {
        // Every day from start to end inclusive, stepping one day and keeping start's time of day;
        // null bounds or start after end give an empty list. Example: start Monday 10:00 and end
        // Wednesday 09:00 gives Monday and Tuesday only.
        List<Date> result = new ArrayList<>(16);

        if (start == null || end == null) {
            return result;
        }

        Calendar tempStart = Calendar.getInstance();
        tempStart.setTime(start);

        Calendar tempEnd = Calendar.getInstance();
        tempEnd.setTime(end);

        while (tempStart.before(tempEnd) || tempStart.equals(tempEnd)) {
            result.add(tempStart.getTime());
            tempStart.add(Calendar.DAY_OF_YEAR, 1);
        }

        return result;
    }

    // gdate,
    // |true/false true:cutoffset,
    // |calenderdayemu:1,2,3,4,5,6,7

    /**
     * 根据传入的日期得到月初那个周，周几
     *
     * @param gdate
     * @param cutone
     * @param calenderdayemu
     * @return
     */
    public static Date getMonthFirstXday(final Date gdate, final boolean cutone, final int calenderdayemu) {
        // Finds the first day of gdate's month whose DAY_OF_WEEK equals calenderdayemu, valid from
        // 1 (Sunday) to 7 (Saturday); within that range a match comes in the first seven days.
        // With cutone the result moves back one day. Example: a month starting on a Thursday and
        // calenderdayemu 2 gives day 5, or day 4 with cutone. Time of day is kept.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(gdate);
        final int month = cal.get(Calendar.MONTH) + 1;
        final int year = cal.get(Calendar.YEAR);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        int day = 1;
        cal.set(Calendar.DAY_OF_MONTH, day);
        while (cal.get(Calendar.DAY_OF_WEEK) != calenderdayemu) {
            cal.set(Calendar.DAY_OF_MONTH, ++day);
        }
        if (cutone) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        return cal.getTime();
    }

    /**
     * 根据日期得到那一周周几
     *
     * @param fdate
     * @param x
     * @return
     */
    public static Date getDateWeekMonday(final Date fdate, final int x) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(fdate);
        final int dayWeek = cal.get(Calendar.DAY_OF_WEEK);
        // A Sunday is moved to Saturday first, so it counts as the end of the preceding
        // Monday-to-Sunday week.
        if (Calendar.SUNDAY == dayWeek) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        // DAY_OF_WEEK numbering stays Sunday 1 to Saturday 7 whatever the first day of week. The
        // offset reaches the latest day on or before the adjusted date with weekday x. Example:
        // Wednesday (4) and x 2 gives -2, Monday; x 6 gives 6-4-7 = -5, the previous Friday.
        int day = cal.get(Calendar.DAY_OF_WEEK);
        if (day < x) {
            day = x - day - 7;
        } else {
            day = x - day;
        }
        cal.add(Calendar.DAY_OF_MONTH, day);
        return cal.getTime();
    }

    /**
     * Type 1 gives the date's day at 23:59:59, type 2 at 00:00:00; any other type or a failed
     * parse returns the current moment from new Date().
     */
    public static Date getDateFormat(final Date fdate, final int type) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat sdfhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String fdateStr = sdf.format(fdate);
        Date parse = new Date();
        try {
            if (1 == type) {
                parse = sdfhms.parse(fdateStr + " 23:59:59");
            } else if (2 == type) {
                parse = sdfhms.parse(fdateStr + " 00:00:00");
            }
        } catch (final ParseException e) {
            logger.warn(e);
        }
        return parse;
    }

    /**
     * 计算基准日期所在周开始日期，以指定星期数为第一天，星期数：Sunday=1...Monday=2...Satruday=7。
     * 
     * @param baseDate 日期
     * @param firstDay 第一天
     * @return 所在周开始日期
     */
    public static Date getTheWeekStart(final Date baseDate, int firstDay) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        cal.set( Calendar.HOUR_OF_DAY, 0);
        cal.set( Calendar.MINUTE, 0);
        cal.set( Calendar.SECOND, 0);
        cal.set( Calendar.MILLISECOND, 0);
        // The week starts on firstDay, so the result is that week's firstDay at midnight.
        cal.setFirstDayOfWeek(firstDay);
        // Example: firstDay 2 (Monday) and a Sunday baseDate give the Monday six days earlier at
        // midnight.
        cal.set(Calendar.DAY_OF_WEEK, firstDay);
        return cal.getTime();
    }

    /**
     * 判断日期计算是否溢出
     * 
     * @return
     */
    public static boolean checkDateOverflow(final Date baseDate) {
        // True only when baseDate is later than maxDate, midnight of 3000-12-30; a null on either
        // side gives false.
        if (maxDate == null || baseDate == null) {
            return false;
        }
        // 比较两个 Date 对象的日期先后顺序
        return maxDate.compareTo(baseDate) < 0;
    }

    /**
     * 计算基准日期(星期一)前/后偏移指定毫秒数的日期
     * 
     * @param mondays 日期列表(每周一的日期)
     * @param offsetMillis 偏移毫秒数
     * @return 偏移后的日期列表
     */
    private static List<Date> getMondaysOffset(final List<Date> mondays, final long offsetMillis) {
        // Shifts each date by offsetMillis; a null element counts as time 0, so it becomes new
        // Date(offsetMillis), and a null list gives an empty list.
        final List<Date> offsetMondays = new ArrayList<>(16);
        if (mondays == null) {
            return new ArrayList<>(16);
        }
        // 偏移
        for (final Date monday : mondays) {
            long time = 0;
            if (monday != null) {
                time = monday.getTime();
            }
            offsetMondays.add(new Date(time + offsetMillis));
        }
        return offsetMondays;
    }

    /**
     * 计算基准日期(星期一)所在周的指定星期的日期
     * 
     * @param mondays 周一(日期列表)
     * @param dayOfWeek 一周中的星期("Mon","Tue","Wed","Thu","Fri","Sat","Sun")
     * @return 周offset(日期列表)
     */
    public static List<Date> getMondaysOffset(final List<Date> mondays, final String dayOfWeek) {
        // Copies the list (null gives an empty list) and maps each date through getMondayOffset in
        // order.
        List<Date> result = null;
        if (mondays == null) {
            result = new ArrayList<>(16);
        } else {
            result = new ArrayList<>(mondays);
        }
		result = result.stream().map(o -> DateUtil.getMondayOffset(o, dayOfWeek)).collect(Collectors.toList());
        return result;
    }

    /**
     * 计算基准日期(星期一)所在周的指定星期的日期
     * 
     * @param monday 周一(日期)
     * @param dayOfWeek 一周中的星期("Mon","Tue","Wed","Thu","Fri","Sat","Sun")
     * @return 周 offset 指定周日期
     */
    public static Date getMondayOffset(final Date monday, final String dayOfWeek) {
        // Sets the weekday within the date's Calendar week, which follows the default locale's
        // first day of week; the names match case-insensitively and any other string returns the
        // date unchanged. Time of day is kept.
        final Calendar c = Calendar.getInstance();
        c.setTime(monday);
        if ("Mon".equalsIgnoreCase(dayOfWeek)) {
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        } else if ("Tue".equalsIgnoreCase(dayOfWeek)) {
            c.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
        } else if ("Wed".equalsIgnoreCase(dayOfWeek)) {
            c.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        } else if ("Thu".equalsIgnoreCase(dayOfWeek)) {
            c.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        } else if ("Fri".equalsIgnoreCase(dayOfWeek)) {
            c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        } else if ("Sat".equalsIgnoreCase(dayOfWeek)) {
            c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        } else if ("Sun".equalsIgnoreCase(dayOfWeek)) {
            c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        }
        return c.getTime();
    }

    /**
     * 获取周开始和结束日期
     * 
     * @param date
     * @return
     */
    public static Date[] curWeek(Date date) {
        // The first day of week is set before setTime, so both ends are resolved in a
        // Monday-to-Sunday week: Monday 00:00:00.000 to Sunday 23:59:59.000. Example: a Sunday
        // input gives the Monday six days earlier and that same Sunday.
        Date[] dates = new Date[2];
        Calendar calendar = Calendar.getInstance();
        calendar.get(Calendar.MONTH);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        calendar.set( Calendar.HOUR_OF_DAY, 0);
        calendar.set( Calendar.MINUTE, 0);
        calendar.set( Calendar.SECOND, 0);
        calendar.set( Calendar.MILLISECOND, 0);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        Date curWeekStart = calendar.getTime();
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set( Calendar.HOUR_OF_DAY, 23);
        calendar.set( Calendar.MINUTE, 59);
        calendar.set( Calendar.SECOND, 59);
        Date curWeekEnd = calendar.getTime();
        dates[0] = curWeekStart;
        dates[1] = curWeekEnd;
        return dates;
    }

    /**
     * 获取月开始和结束日期（周计划中到月维度时，只获取月末中包括的周日期）
     * 
     * @param date
     * @return
     */
    public static Date[] curMonth(Date date) {
        // Gives each month the Monday-to-Sunday weeks whose Wednesday falls in it: the start is
        // two days before the month's first Wednesday, and the end is three days before the next
        // month's first Wednesday at 23:59:59. Example: in a month starting on a Friday, the first
        // Wednesday is the 6th, so the range starts on Monday the 4th and days 1 to 3 belong to
        // the previous month's range.
        Date[] dates = new Date[2];
        Calendar calendar = Calendar.getInstance();
        calendar.get(Calendar.MONTH);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        calendar.set( Calendar.HOUR_OF_DAY, 0);
        calendar.set( Calendar.MINUTE, 0);
        calendar.set( Calendar.SECOND, 0);
        calendar.set( Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK_IN_MONTH and DAY_OF_WEEK set last make Calendar resolve to the first
        // Wednesday of the current month.
        calendar.set( Calendar.DAY_OF_WEEK_IN_MONTH, 1);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);

        Date curMonthFirstWed = calendar.getTime();
        calendar.add( Calendar.DAY_OF_MONTH, -2);
        Date curMonthStart = calendar.getTime();


        calendar.setTime(curMonthFirstWed);
        // The first Wednesday falls on day 1 to 7, so adding a month always stays in the next
        // month before the same lookup runs there.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        calendar.set( Calendar.HOUR_OF_DAY, 23);
        calendar.set( Calendar.MINUTE, 59);
        calendar.set( Calendar.SECOND, 59);
        Date curMonthEnd = calendar.getTime();
        dates[0] = curMonthStart;
        dates[1] = curMonthEnd;
        return dates;
    }

    /**
     * 获取月阶的日偏移日期
     * 
     * @param day 月 日期
     * @param dayOfWeek 偏移类型("Mbeg","Mmid","Mend")
     * @return 月初/月中/月末的日期
     */
    public static Date getMonthOffset(Date day, String dayOfWeek) {
        final Calendar c = Calendar.getInstance();
        c.setTime(day);
        // "Mbeg" sets day 1 and "Mmid" day 15; other strings return the date unchanged, with time
        // of day kept.
        if ("Mbeg".equalsIgnoreCase(dayOfWeek)) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        } else if ("Mmid".equalsIgnoreCase(dayOfWeek)) {
            c.set(Calendar.DAY_OF_MONTH, 15);
        } else if ("Mend".equalsIgnoreCase(dayOfWeek)) {
            // Day 1, then one month ahead, then one day back always lands on the current month's
            // last day. Example: a date in February goes to March 1 and back to the 28th or 29th.
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return c.getTime();
    }

    /**
     * 计算日期列表中每个日期对应的月初/月中/月末日期
     * 
     * @param days 日期列表
     * @param dayOfWeek mBeg="Mbeg"; mMid = "Mmid"; mEnd = "Mend";
     * @return 开始的/月中的/月末的日期
     */
    public static List<Date> getMonthOffset(List<Date> days, String dayOfWeek) {
        // Unlike getMondaysOffset, a null list is not replaced by an empty one; the copy is mapped
        // through getMonthOffset in order.
        List<Date> result = new ArrayList<>(days);
		result = result.stream().map(o -> DateUtil.getMonthOffset(o, dayOfWeek)).collect(Collectors.toList());
        return result;
    }

    /**
     * 计算两个日期时间差，返回天数
     *
     * @param date
     *            起始日期
     * @param date2
     *            结束日期
     * @return
     */
    public static int getDayByDate(Date date, Date date2) {
        long time = date.getTime();
        long time2 = date2.getTime();
        long timeLong = time2 - time;
        // Whole days from date to date2, truncated toward zero: 36 hours gives 1, minus 36 hours
        // gives -1.
        long day = timeLong / 24 / 60 / 60 / 1000;
        int day2 = (int) day;
        return day2;
    }

    public static String formatDateTime(final Date date) {
        // Uses the calling thread's own "yyyy/MM/dd HH:mm:ss" formatter, with slashes, unlike
        // formatDate's hyphens.
        return DATETIME.get().format(date);
    }

    public static String formatDate(final Date date) {
        // Uses the calling thread's own "yyyy-MM-dd" formatter.
        return DATE.get().format(date);
    }

}
