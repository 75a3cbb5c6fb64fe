package com.platform.perf.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.platform.perf.commons.TestEnv;
import com.platform.perf.commons.datasourcetools.I18NMsgHelper;
import com.platform.perf.commons.event.EventUtil;
import com.platform.perf.commons.util.cwe.SafeCodeHelper;

public class SmallToolsTest {
    /**
     * Builds the child JVM command: the user.timezone property first, then the detector's class
     * name, then the detector's own arguments. For example, detect("GMT-05:00", "test") gives
     * three entries. Returns the child's standard output.
     */
    private static String detect(String zone, String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "-Duser.timezone=" + zone;
        command[1] = TimeZoneDetector.class.getName();
        System.arraycopy(args, 0, command, 2, args.length);
        return TestEnv.run(null, null, command).out;
    }

    @Test
    public void timeZoneDetectorMapsCustomZonesThroughTzProperties() throws Exception {
        TestEnv.resetConf();
        // A custom GMT offset is mapped through tz.properties to a named zone. With "test" the
        // mapping prints as "from => to". An offset absent from the file comes back as given, a
        // named zone is left alone, and "list" prints entries with id="..." attributes.
        assertEquals("Asia/Shanghai\n", detect("GMT+08:00"));
        assertEquals("GMT-05:00 => America/New_York\n", detect("GMT-05:00", "test"));
        assertEquals("not in tz.properties", "GMT+01:15\n", detect("GMT+01:15"));
        assertEquals("named zones stay", "Europe/Paris\n", detect("Europe/Paris"));
        assertTrue(detect("UTC", "list").contains("id=\"Asia/Tokyo\""));
    }

    @Test
    public void offsetsFollowDaylightSaving() throws Exception {
        // localTimeZone is a private static field. It is set by reflection so daylight saving can
        // be checked whatever the machine's zone is, and the finally puts it back for other tests.
        Field local = TimeZoneUtil.class.getDeclaredField("localTimeZone");
        local.setAccessible(true);
        Object saved = local.get(null);
        try {
            local.set(null, TimeZone.getTimeZone("Europe/Paris"));
            // Paris is two hours ahead of GMT in summer (7200000 ms) and one hour in winter
            // (3600000 ms). A midday instant lands on the same day in Paris from any default zone.
            long summer = Timestamp.valueOf("2026-07-01 12:00:00").getTime();
            long winter = Timestamp.valueOf("2026-01-01 12:00:00").getTime();
            assertEquals(7200000, TimeZoneUtil.getLocOffset(summer));
            assertEquals(3600000, TimeZoneUtil.getLocOffset(winter));
            // The Date overload and the long overload of getGmtOffset must agree with
            // getLocOffset.
            assertEquals(7200000, TimeZoneUtil.getGmtOffset(new java.util.Date(summer)));
            assertEquals(3600000, TimeZoneUtil.getGmtOffset(winter));
        } finally {
            local.set(null, saved);
        }
        assertEquals("Asia/Tokyo", TimeZoneUtil.getAvailableTZ("Asia/Tokyo").getID());
        // Unknown ids and the empty string both fall back to the JVM's default zone.
        assertEquals(TimeZone.getDefault(), TimeZoneUtil.getAvailableTZ("Nowhere/City"));
        assertEquals(TimeZone.getDefault(), TimeZoneUtil.getAvailableTZ(""));
    }

    @Test
    public void timestampsAreReadInThePerfTimeZone() throws Exception {
        TestEnv.resetConf();
        // Setting PERF_TIMEZONE in the test conf makes TimestampUtil read timestamps in Tokyo
        // rather than in the JVM's zone.
        FileUtils.writeStringToFile(new File(TestEnv.conf(), "perf.conf"), "PERF_TIMEZONE=Asia/Tokyo\n", StandardCharsets.UTF_8);
        // Sunday 15:30 UTC is Monday 00:30 in Tokyo
        Timestamp ts = new Timestamp(java.time.Instant.parse("2026-01-04T15:30:00Z").toEpochMilli());
        // 00:30 is minute 30 of the Tokyo day. Monday gives 1, and the formatted date is Tokyo's
        // date, one day after the UTC date.
        assertEquals(30, TimestampUtil.getInstance().getMinuteOfDay(ts));
        assertEquals(1, TimestampUtil.getInstance().getDayOfWeek(ts));
        assertEquals("2026-01-05", TimestampUtil.getInstance().getFormattedDate(ts, "yyyy-MM-dd"));
        // Lambdas can only capture effectively final locals, so the count of wrong answers lives
        // in a one-element array.
        int[] wrong = new int[1];
        Thread[] threads = new Thread[2];
        for (int k = 0; k < threads.length; k++) {
            // Thread k reads an instant k minutes later and expects minute 30 + k, so thread 1
            // expects 31. Both threads call the shared instance at once, so any state shared
            // between calls that mixes their results shows up as a count above zero.
            Timestamp mine = new Timestamp(ts.getTime() + k * 60000L);
            threads[k] = new Thread(() -> {
                for (int i = 0; i < 200000; i++) {
                    if (TimestampUtil.getInstance().getMinuteOfDay(mine) != 30 + (mine.getTime() - ts.getTime()) / 60000) {
                        wrong[0]++;
                    }
                }
            });
        }
        for (Thread t : threads) {
            t.start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals("two threads at once", 0, wrong[0]);
        TestEnv.resetConf();
    }

    @Test
    public void safeReadLineEndsLinesAtCrOrLf() throws Exception {
        // A lone CR ends a line just as LF does. The last line is returned even without a
        // terminator, and null marks the end.
        BufferedReader br = new BufferedReader(new StringReader("a\rb\nc"));
        assertEquals("a", SafeCodeHelper.safeReadLine(br));
        assertEquals("b", SafeCodeHelper.safeReadLine(br));
        assertEquals("c", SafeCodeHelper.safeReadLine(br));
        assertNull(SafeCodeHelper.safeReadLine(br));
        // The InputStream overload reads one line per call and leaves the stream at the start of
        // the next line.
        java.io.InputStream in = new java.io.ByteArrayInputStream("d\ne".getBytes());
        assertEquals("d", SafeCodeHelper.safeReadLine(in));
        assertEquals("the next call goes on", "e", SafeCodeHelper.safeReadLine(in));
        assertNull(SafeCodeHelper.safeReadLine(in));
    }

    @Test
    public void encodersKeepOnlyTheirImmuneCharacters() {
        // Characters outside each encoder's immune set become hex entities. For SQL the quote and
        // hyphen are encoded while letters and spaces stay; for HTML, comma, dot and space stay.
        assertEquals("it&#x27;s a&#x2d;b", SafeCodeHelper.encodeSQL("it's a-b"));
        assertEquals("&#x3c;b&#x3e;x&#x26;y, z.&#x3c;&#x2f;b&#x3e;", SafeCodeHelper.encodeHTML("<b>x&y, z.</b>"));
    }

    @Test
    public void eventTextsAndMessages() {
        // Empty and null parts both become "-", and all parts are joined with underscores.
        assertEquals("cluster1_hosta_-_-", EventUtil.combineNodeSrc("cluster1", "hosta", "", null));
        // The event line is a quoted timestamp ending in a zone word, then the quoted text, then
        // the null argument printed as "null", each followed by a space.
        assertTrue(EventUtil.formatEvent("a", null).matches("\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\w+\" \"a\" \"null\" "));
        // formatEntity uses named entities, unlike the hex entities of encodeHTML.
        assertEquals("&lt;b&gt;", EventUtil.formatEntity("<b>"));

        // I18NMsgHelper.main prints to standard output, so output goes to a buffer that is
        // restored in finally. The two printed lines are compared exactly, newlines included.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            I18NMsgHelper.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("Assign Event\nThe file aaaa does not exist.\n", out.toString());
    }
}
