/*
 * Checks TimeRange parsing, merging and formatting against saved strings of five comma-separated
 * fields: hour, minute, hour, minute and a last flag. The helpers parse each string in order into
 * a list, so merge and join see the ranges in the order given.
 */
package com.wellenix.tic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.LinkedList;

public final class TimeRangeTest {

    private static LinkedList<TimeRange> ranges(String... saved) {
        LinkedList<TimeRange> list = new LinkedList<>();
        for (String s : saved)
            list.add(TimeRange.parse(s));
        return list;
    }

    private static String merge(String... saved) {
        return TimeRange.merge(ranges(saved));
    }

    @Test
    public void parse() {
        // Parse gives null when the last field is 0, when fields are missing, or when one is not a
        // number.
        assertNull(TimeRange.parse("22,0,6,0,0"));
        assertNull(TimeRange.parse("22,0,6"));
        assertNull(TimeRange.parse("22,x,6,0,1"));
        TimeRange t = TimeRange.parse("22,0,6,30,1");
        assertEquals(2200, t.start);
        // Times are packed as hour*100+minute, and an end not after the start gains 2400, so 6:30
        // after 22:00 becomes 3030.
        assertEquals(3030, t.end);
        // Equal start and end, or hour 24, leave start at -1.
        assertEquals(-1, TimeRange.parse("7,0,7,0,1").start);
        assertEquals(-1, TimeRange.parse("24,0,7,0,1").start);
    }

    @Test
    public void merge() {
        assertEquals("800,1200,", merge("8,0,10,0,1", "9,0,12,0,1"));
        assertEquals("800,1200,", merge("9,0,12,0,1", "8,0,10,0,1"));
        assertEquals("800,1200,", merge("9,0,10,0,1", "8,0,12,0,1"));
        assertEquals("800,1000,1400,1600,", merge("8,0,10,0,1", "14,0,16,0,1"));
        // Here 500-800 is counted as 2900-3200, which overlaps 2200-3000, so the merged range runs
        // to 3200 whichever order the ranges come in.
        assertEquals("2200,3200,", merge("22,0,6,0,1", "5,0,8,0,1"));
        assertEquals("2200,3200,", merge("5,0,8,0,1", "22,0,6,0,1"));
        assertEquals("2200,2500,", merge("22,0,23,30,1", "23,0,1,0,1"));
        // The ranges 0-1200 and 1200-2400 cover the whole day and merge to an empty string.
        assertEquals("", merge("0,0,12,0,1", "12,0,0,0,1"));
        // A range with start -1 makes the whole result empty, even though 8:00-9:00 is valid.
        assertEquals("", merge("8,0,9,0,1", "7,0,7,0,1"));
    }

    @Test
    public void join() {
        // Join writes H:MM-H:MM with the end hour taken back below 24, separates ranges with a
        // comma and a space, and leaves out ranges whose start is -1.
        assertEquals("22:00-6:00, 8:05-9:00", TimeRange.join(ranges("22,0,6,0,1", "7,0,7,0,1", "8,5,9,0,1")));
        assertEquals("", TimeRange.join(ranges()));
    }
}
