/*
 * Checks SunriseTimeCalculator directly: getDST on the days either side of each change, the
 * formatting of hand-built raw arrays, and one full computation for Berlin. The raw array holds
 * hour, minute and second triples for sunrise, sunset, dawn and dusk, the day length in minutes at
 * index 12, and the solar noon triple at indices 13 to 15, as the expected strings show.
 */
package info.draroto.android.sunrise.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class SunriseTimeCalculatorTest {

    private SunriseTimeCalculator calculator = new SunriseTimeCalculator();

    @Test
    public void usDstRunsFromTheSecondSundayOfMarchToTheFirstSundayOfNovember() {
        // 2025: March 1 is a Saturday, November 1 a Saturday.
        assertEquals(0, calculator.getDST(2, 2025, Calendar.MARCH, 8));
        // In 2025 the second Sunday of March is the 9th and the first Sunday of November is the
        // 2nd. getDST returns 1 from the spring Sunday and 0 from the autumn Sunday, so each
        // changeover day counts as summer in spring and as winter in autumn.
        assertEquals(1, calculator.getDST(2, 2025, Calendar.MARCH, 9));
        assertEquals(1, calculator.getDST(2, 2025, Calendar.NOVEMBER, 1));
        assertEquals(0, calculator.getDST(2, 2025, Calendar.NOVEMBER, 2));
        // 2026: March 1 and November 1 are Sundays.
        assertEquals(0, calculator.getDST(2, 2026, Calendar.MARCH, 7));
        assertEquals(1, calculator.getDST(2, 2026, Calendar.MARCH, 8));
        assertEquals(1, calculator.getDST(2, 2026, Calendar.OCTOBER, 31));
        assertEquals(0, calculator.getDST(2, 2026, Calendar.NOVEMBER, 1));
    }

    @Test
    public void euDstRunsFromTheLastSundayOfMarchToTheLastSundayOfOctober() {
        // The last Sundays are 30 March and 26 October in 2025, and 29 March and 25 October in
        // 2026.
        assertEquals(0, calculator.getDST(3, 2025, Calendar.MARCH, 29));
        assertEquals(1, calculator.getDST(3, 2025, Calendar.MARCH, 30));
        assertEquals(1, calculator.getDST(3, 2025, Calendar.OCTOBER, 25));
        assertEquals(0, calculator.getDST(3, 2025, Calendar.OCTOBER, 26));
        assertEquals(0, calculator.getDST(3, 2026, Calendar.MARCH, 28));
        assertEquals(1, calculator.getDST(3, 2026, Calendar.MARCH, 29));
        assertEquals(1, calculator.getDST(3, 2026, Calendar.OCTOBER, 24));
        assertEquals(0, calculator.getDST(3, 2026, Calendar.OCTOBER, 25));
    }

    @Test
    public void twelveHourFormatWithSecondsAndAmPm() {
        // Sunrise 6:05:07, sunset 18:30:00, dawn 5:31:09, dusk 20:09:59, solar noon 12:17:03.
        double[] raw = {6, 5, 7, 18, 30, 0, 5, 31, 9, 20, 9, 59, 745, 12, 17, 3};
        // With the last flag false, index 4 is solar noon, 12:17:03 PM, rather than the day length
        // of 745 minutes.
        assertArrayEquals(new String[] {"6:05:07 AM", "6:30:00 PM", "5:31:09 AM", "8:09:59 PM", "12:17:03 PM"},
                calculator.formatRiseSetDawnDuskDaylightNoonTimes(RuntimeEnvironment.getApplication(), raw, true, true, true, false));
        // formatRiseSetTimes returns only sunrise and sunset, from the first two triples.
        assertArrayEquals(new String[] {"6:05:07 AM", "6:30:00 PM"},
                calculator.formatRiseSetTimes(RuntimeEnvironment.getApplication(), raw, true, true, true));
    }

    @Test
    public void berlinMidsummerTimesDivideByBothCosines() {
        Context context = RuntimeEnvironment.getApplication();
        // 21 June falls in EU summer time, so zone 1 gives local times at UTC+2. 21:32 minus 4:42
        // is the day length of 16:50.
        GregorianCalendar midsummer = new GregorianCalendar(2027, Calendar.JUNE, 21);
        assertArrayEquals(new String[] {"4:42", "21:32", "3:52", "22:23", "16:50"},
                calculator.formatRiseSetDawnDuskDaylightNoonTimes(context,
                        calculator.getRawRiseSetDawnDuskDaylightNoonTimes(52.52, 13.405, midsummer, 1, 3), false, false, false, true));
        assertArrayEquals(new String[] {"4:42", "21:32"},
                calculator.formatRiseSetTimes(context, calculator.getRawRiseSetTimes(52.52, 13.405, midsummer, 1, 3), false, false, false));
    }

    @Test
    public void dayLengthMinutesAreZeroPadded() {
        // 727 minutes is 12 hours and 7 minutes, and the minutes must print as 07.
        double[] raw = {6, 5, 7, 18, 30, 0, 5, 31, 9, 20, 9, 59, 727, 12, 17, 3};
        assertEquals("12:07", calculator.formatRiseSetDawnDuskDaylightNoonTimes(RuntimeEnvironment.getApplication(), raw, false, false, false, true)[4]);
    }
}
