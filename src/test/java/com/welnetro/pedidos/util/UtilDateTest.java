/*
 * Checks that UtilDate's bounds for a mid-day time give that day's midnight and its last
 * millisecond, both as formatted strings and as a span of 86,399,999 ms.
 */
package com.welnetro.pedidos.util;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

public class UtilDateTest {

    @Test
    public void dayBoundsEncloseTheWholeDay() {
        Calendar noon = Calendar.getInstance();
        // Calendar.set leaves the milliseconds of the current time in place, so the exact span
        // check holds only if both bounds reset them.
        noon.set(2026, Calendar.MARCH, 5, 12, 30, 15);
        Date start = UtilDate.getStartOfDay(noon.getTime());
        Date end = UtilDate.getEndOfDay(noon.getTime());
        assertEquals("2026-03-05 00:00:00", UtilDate.timestampToString(start));
        assertEquals("2026-03-05 23:59:59", UtilDate.timestampToString(end));
        assertEquals(24 * 3600 * 1000L - 1, end.getTime() - start.getTime());
    }
}
