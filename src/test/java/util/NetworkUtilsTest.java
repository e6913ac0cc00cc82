package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Day ids, the chart buckets built on them, and the stored-data encryption. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private TimeZone saved;

    @Before
    public void setUp() {
        saved = TimeZone.getDefault();
        // A zone east of UTC with summer time: local midnight is not UTC midnight, and one day a
        // year has 23 hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
    }

    private static long localSeconds(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis() / 1000L;
    }

    @Test
    public void dayIdsCountLocalCalendarDays() {
        assertEquals(0, NetworkUtils.toDayId(localSeconds(1970, 1, 1, 0, 30)));
        // 00:30 and 23:30 of one local day share an id, although they are on two UTC days
        int leapDay = NetworkUtils.toDayId(localSeconds(2024, 2, 29, 0, 30));
        assertEquals(leapDay, NetworkUtils.toDayId(localSeconds(2024, 2, 29, 23, 30)));
        assertEquals(leapDay, NetworkUtils.dayIdOf(2024, 2, 29));
        assertEquals(leapDay + 1, NetworkUtils.dayIdOf(2024, 3, 1));
        // the id goes back to the local midnight, also on the 23-hour day of the clock change
        int change = NetworkUtils.dayIdOf(2024, 3, 31);
        assertEquals(localSeconds(2024, 3, 31, 0, 0), NetworkUtils.dayIdToSeconds(change));
        assertEquals(localSeconds(2024, 4, 1, 0, 0), NetworkUtils.dayIdToSeconds(change + 1));
        assertEquals(localSeconds(2024, 3, 31, 23, 59) + 59, NetworkUtils.getDayEnd(localSeconds(2024, 3, 31, 12, 0)));
        assertEquals(4, NetworkUtils.monthIndex(change + 1));
        assertTrue(NetworkUtils.isDifferentDay(localSeconds(2024, 3, 31, 23, 59), localSeconds(2024, 4, 1, 0, 1)));
    }

    @Test
    public void chartBucketsStartWhereTheirIndexSays() {
        long wednesday = localSeconds(2024, 5, 15, 13, 0) * 1000L;
        Calendar sunday = new GregorianCalendar(2024, Calendar.MAY, 12);
        assertEquals(sunday.getTimeInMillis(), NetworkUtils.weekStartMillis(NetworkUtils.weekIndex(wednesday)));
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 1).getTimeInMillis(),
                NetworkUtils.monthStartMillis(NetworkUtils.monthIndex(wednesday)));
        assertEquals(NetworkUtils.dayIdOf(2024, 5, 15), NetworkUtils.dayIndex(wednesday));
        // seconds and milliseconds name the same date
        assertEquals(NetworkUtils.toDate(wednesday), NetworkUtils.toDate(wednesday / 1000L));
    }

    @Test
    public void encryptionRoundTripsAndRejectsPlainText() {
        String json = "{\"uid\":\"42\",\"name\":\"Zoë\"}";
        String stored = NetworkUtils.encrypt(json);
        assertNotEquals(json, stored);
        assertTrue(!stored.contains("uid"));
        assertEquals(json, NetworkUtils.decrypt(stored));
        assertEquals("", NetworkUtils.decrypt(json));
    }
}
