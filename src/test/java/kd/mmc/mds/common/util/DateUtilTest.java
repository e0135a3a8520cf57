package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DateUtilTest {
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

    private Date d(String s) throws Exception {
        return day.parse(s);
    }

    @Test
    void weeksRunMondayToSundayAndCoverTheEnd() throws Exception {
        // 2026-12-17 is a Thursday; 2026-12-27 a Sunday.
        List<Map<String, Object>> weeks = DateUtil.getBetweenWeeks(d("2026-12-17"), d("2026-12-27"));
        assertEquals(2, weeks.size());
        assertEquals("2026-12-14", weeks.get(0).get("start"));
        assertEquals("2026-12-20", weeks.get(0).get("end"));
        assertEquals("2026-12-21", weeks.get(1).get("start"));
        assertEquals("2026-12-27", weeks.get(1).get("end"));
        // A Sunday start belongs to the week of the Monday six days before.
        assertEquals("2026-12-14", DateUtil.getBetweenWeeks(d("2026-12-20"), d("2026-12-20")).get(0).get("start"));
        // A week that starts on another day begins on that day.
        assertEquals("2026-12-13", day.format(DateUtil.getTheWeekStart(d("2026-12-17"), Calendar.SUNDAY)));
    }

    @Test
    void monthPeriodsFollowTheFirstWednesday() throws Exception {
        // January 2026 starts on a Thursday: its first Wednesday is the 7th, so the period starts on Monday the 5th
        // and ends on the Sunday before February's first Wednesday (the 4th), i.e. Sunday February 1st.
        Date[] month = DateUtil.curMonth(d("2026-01-20"));
        assertEquals("2026-01-05", day.format(month[0]));
        assertEquals("2026-02-01", day.format(month[1]));
    }

    @Test
    void monthOffsetsTakeBeginningMiddleAndEnd() throws Exception {
        assertEquals("2026-02-01", day.format(DateUtil.getMonthOffset(d("2026-02-20"), "Mbeg")));
        assertEquals("2026-02-15", day.format(DateUtil.getMonthOffset(d("2026-02-20"), "mmid")));
        assertEquals("2026-02-28", day.format(DateUtil.getMonthOffset(d("2026-02-20"), "Mend")));
        assertEquals("2026-02-20", day.format(DateUtil.getMonthOffset(d("2026-02-20"), "other")));
    }

    @Test
    void monthsAreSplitAtCalendarMonthBounds() throws Exception {
        List<Map<String, Object>> months = DateUtil.getBetweenMonths(d("2026-11-10"), d("2027-01-05"));
        assertEquals(3, months.size());
        assertEquals("2026-11-01", months.get(0).get("start"));
        assertEquals("2026-11-30", months.get(0).get("end"));
        assertEquals("2027-01-31", months.get(2).get("end"));
    }
}
