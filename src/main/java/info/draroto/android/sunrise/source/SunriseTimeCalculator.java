/*
 * Computes sunrise, sunset, dawn, dusk, day length and solar noon for a latitude, longitude and
 * calendar date from trigonometric approximations of the equation of time and the sun's
 * declination, then turns the results into display strings. Each raw method returns a double array
 * of hour, minute and second parts at fixed positions, and its matching format method reads those
 * same positions: the 16-entry array goes with formatRiseSetDawnDuskDaylightNoonTimes and the
 * 6-entry array with formatRiseSetTimes. Both raw methods add a whole-hour daylight saving offset
 * from getDST, which uses findSpecificDayOfTheWeek to find the Sunday on which a seasonal rule
 * switches. No value is kept between calls.
 */
package info.draroto.android.sunrise.source;

import android.content.Context;

import java.util.GregorianCalendar;

public class SunriseTimeCalculator {
    public Context context;
    
    /**
     * Computes sunrise, sunset, dawn and dusk times, the day length and solar noon.
     * 
     * @param latitude latitude in degrees
     * @param longitude longitude in degrees
     * @param calendar date to compute the times for
     * @param utcOffset offset from UTC in hours
     * @param getDSTMode daylight saving mode, see getDST
     * @return hour, minute and second of sunrise, sunset, dawn and dusk, the minutes between sunrise and sunset,
     *         then hour, minute and second of solar noon
     */
    public double[] getRawRiseSetDawnDuskDaylightNoonTimes(double latitude, double longitude, GregorianCalendar calendar, 
            double utcOffset, int getDSTMode){
        
        // The zenith angles are in radians because they go straight into Math.cos below; the
        // twilight zenith is the larger one, so its hour angle is wider, and dawn comes before
        // sunrise and dusk after sunset.
        double sunriseZenith = 1.58534;//90 degrees 50 minutes converted to radians
        double twilightZenith = 1.675516082;//96 degrees
        
        int dayOfTheMonth = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        // MONTH is zero based, which is the form getDST expects.
        int monthOfYear   = calendar.get(GregorianCalendar.MONTH);
        int year          = calendar.get(GregorianCalendar.YEAR);
        int dayOfYear     = calendar.get(GregorianCalendar.DAY_OF_YEAR);
        int hourOfDay     = calendar.get(GregorianCalendar.HOUR_OF_DAY);
        
        // This is 365 or 366, so gamma covers one full turn over the calendar's actual year.
        double maxDaysInYear     = calendar.getActualMaximum(GregorianCalendar.DAY_OF_YEAR);
        double radiansMultiplier = 2 * Math.PI / maxDaysInYear;
        // (hourOfDay - 12) / 24 is integer division and is 0 for every hour from 0 to 23, so
        // fractionOfDay equals dayOfYear - 1 and gamma depends on the date alone; on 1 January
        // gamma is 0.
        double fractionOfDay     = dayOfYear - 1 + (hourOfDay - 12) / 24;
        double gamma             =  radiansMultiplier * fractionOfDay;
        // Equation of time in minutes, later subtracted from the 720-minute noon. At gamma 0 the
        // bracket is 0.000075 + 0.001868 - 0.014615 = -0.012672, so eQTime is about -2.9 and every
        // time moves about 2.9 minutes later.
        double eQTime            = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma) 
                                     - (0.014615 * Math.cos(2 * gamma)) - 0.040849 * Math.sin(2 * gamma));
        // Declination in degrees as a cosine and sine series in gamma; at gamma 0 it is 0.396372 -
        // 22.91327 - 0.387205 - 0.154527, about -23.06 degrees.
        double declinationDegrees =  0.396372 - 22.91327 * Math.cos(gamma) + 4.02543 * Math.sin(gamma) 
                                     - (0.387205 * Math.cos(2 * gamma)) + 0.051967 * Math.sin(2 * gamma) 
                                     - (0.154527 * Math.cos(3 * gamma)) + 0.084798 * Math.sin(3 * gamma);
        
        double radianLatitude    = latitude * (Math.PI / 180);
        double declinationRadians = declinationDegrees * (Math.PI / 180);
        // Half the arc from sunrise to sunset, in radians. When the acos argument leaves -1 to 1,
        // as in polar day or night, Math.acos returns NaN, and every value derived from it, day
        // length and noon included, becomes NaN. Otherwise the angle lies in 0 to pi, so sunset is
        // never before sunrise.
        double hourAngle         = Math.acos(Math.cos(sunriseZenith) / (Math.cos(radianLatitude) * Math.cos(declinationRadians)) 
                                     - (Math.tan(radianLatitude) * Math.tan(declinationRadians)));
        // Because its zenith differs, this angle can be NaN while hourAngle is finite, or the
        // reverse, so dawn and dusk can be missing on a day that has a sunrise, and the reverse.
        double dawnDuskAngle     = Math.acos(Math.cos(twilightZenith) / (Math.cos(radianLatitude) * Math.cos(declinationRadians)) 
                                     - (Math.tan(radianLatitude) * Math.tan(declinationRadians)));
        
        double sunriseDegrees      = hourAngle * (180 / Math.PI);
        double dawnDegrees         = dawnDuskAngle * (180 / Math.PI);
        
        // getDST returns 0 or 1. It is added to the hour parts only, never to the minute totals,
        // so dayLengthMinutes is unaffected by it.
        int dst = getDST(getDSTMode, year, monthOfYear, dayOfTheMonth);
        
        // Each degree of longitude or hour angle is 4 minutes (1440 minutes over 360 degrees), and
        // 720 is noon; a positive longitude moves the times earlier before utcOffset shifts them
        // to clock minutes. Example: longitude 0, hour angle 90 degrees, eQTime 0 and utcOffset 0
        // give (0 - 90) * 4 + 720 = 360, which is 6:00, and a sunset of 1080, which is 18:00.
        double minutesSinceMidnightAtSunrise = (-longitude - sunriseDegrees) * 4 + 720 - eQTime + utcOffset * 60;
        double minutesSinceMidnightAtSunset  = (-longitude + sunriseDegrees) * 4 + 720 - eQTime + utcOffset * 60;
        double minutesSinceMidnightAtDawn    = (-longitude - dawnDegrees) * 4 + 720 - eQTime + utcOffset * 60;
        double minutesSinceMidnightAtDusk    = (-longitude + dawnDegrees) * 4 + 720 - eQTime + utcOffset * 60;
        
        // None of these totals is wrapped into 0 to 24 hours, so a location far from the meridian
        // of its utcOffset can yield negative hours or hours of 24 and above.
        double sunriseHours    = minutesSinceMidnightAtSunrise / 60;
        double sunsetHours     = minutesSinceMidnightAtSunset / 60;
        double dawnHours       = minutesSinceMidnightAtDawn / 60;
        double duskHours       = minutesSinceMidnightAtDusk / 60;
        
        // Equals 8 * sunriseDegrees because longitude, eQTime and utcOffset cancel; a 90-degree
        // hour angle gives 720 minutes.
        double dayLengthMinutes = minutesSinceMidnightAtSunset - minutesSinceMidnightAtSunrise;
        // Midpoint of sunrise and sunset, which reduces to 720 - 4 * longitude - eQTime + 60 *
        // utcOffset, so it does not depend on latitude as long as the hour angle is finite.
        double halfDayMinutes   = minutesSinceMidnightAtSunrise + dayLengthMinutes / 2;
        double halfDayHours     = halfDayMinutes / 60;
        
        // The DST hour goes into the floor and is then taken back out before the minute fraction,
        // so minutes and seconds keep the remainder of the unshifted hour. Example: sunriseHours
        // 6.2575 and dst 1 give hour 7, minute (6.2575 - 6) * 60 = 15.45 and second floor(0.45 *
        // 60) = 27.
        double sunriseHour    = Math.floor(sunriseHours + dst);
        double sunriseMinute  = (sunriseHours - (sunriseHour - dst)) * 60;
        double sunriseSecond  = Math.floor((sunriseMinute - Math.floor(sunriseMinute)) * 60);
        
        double sunsetHour     = Math.floor(sunsetHours  + dst);
        double sunsetMinute   = (sunsetHours - (sunsetHour - dst)) * 60;
        double sunsetSecond   = Math.floor((sunsetMinute - Math.floor(sunsetMinute)) * 60);
                                 
        double dawnHour       = Math.floor(dawnHours  + dst);
        double dawnMinute     = (dawnHours - (dawnHour - dst)) * 60;
        double dawnSecond     = Math.floor((dawnMinute - Math.floor(dawnMinute)) * 60);
                
        double duskHour       = Math.floor(duskHours  + dst);
        double duskMinute     = (duskHours - (duskHour - dst)) * 60;
        double duskSecond     = Math.floor((duskMinute - Math.floor(duskMinute)) * 60);
        
        double halfDayHour    = Math.floor(halfDayHours + dst);
        double halfDayMinute  = (halfDayHours - (halfDayHour - dst)) * 60;
        double halfDaySecond  = Math.floor((halfDayMinute - Math.floor(halfDayMinute)) * 60);
        
        // Layout read by formatRiseSetDawnDuskDaylightNoonTimes: indices 0-2 sunrise, 3-5 sunset,
        // 6-8 dawn, 9-11 dusk, 12 day length in minutes and 13-15 noon. Minutes are floored here
        // and seconds above, so each entry except 12 holds a whole number unless it is NaN.
        double[] time = new double[16];
        time[0] = sunriseHour;
        time[1] = Math.floor(sunriseMinute);
        time[2] = sunriseSecond;
        
        time[3] = sunsetHour;
        time[4] = Math.floor(sunsetMinute);
        time[5] = sunsetSecond;
     
        time[6] = dawnHour;
        time[7] = Math.floor(dawnMinute);
        time[8] = dawnSecond;
     
        time[9] = duskHour;
        time[10] = Math.floor(duskMinute);
        time[11] = duskSecond;
     
        time[12] = dayLengthMinutes;
        
        time[13] = halfDayHour;
        time[14] = Math.floor(halfDayMinute);
        time[15] = halfDaySecond;
     
        return time;
        
    }
    
    
    /**
     * Repeats the sunrise and sunset steps of getRawRiseSetDawnDuskDaylightNoonTimes without dawn,
     * dusk, day length or noon, and returns six entries: sunrise hour, minute and second, then
     * sunset hour, minute and second, in the layout formatRiseSetTimes reads.
     */
    public double[] getRawRiseSetTimes(double latitude, double longitude, GregorianCalendar calendar, 
            double utcOffset, int getDSTMode){
                
        double sunriseZenith = 1.58534;//90 degrees 50 minutes converted to radians
        
        int dayOfTheMonth = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        int monthOfYear   = calendar.get(GregorianCalendar.MONTH);
        int year          = calendar.get(GregorianCalendar.YEAR);
        int dayOfYear     = calendar.get(GregorianCalendar.DAY_OF_YEAR);
        int hourOfDay     = calendar.get(GregorianCalendar.HOUR_OF_DAY);
        
        double maxDaysInYear     = calendar.getActualMaximum(GregorianCalendar.DAY_OF_YEAR);
        double radiansMultiplier = 2 * Math.PI / maxDaysInYear;
        // Integer division again makes the hour term 0, so gamma comes from the day of year alone.
        double fractionOfDay     = dayOfYear - 1 + (hourOfDay - 12) / 24;
        double gamma             =  radiansMultiplier  * fractionOfDay;
        double eQTime            = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma) 
                                     - (0.014615 * Math.cos(2 * gamma)) - 0.040849 * Math.sin(2 * gamma));
        double declinationDegrees =  0.396372 - 22.91327 * Math.cos(gamma) + 4.02543 * Math.sin(gamma) 
                                     - (0.387205 * Math.cos(2 * gamma)) + 0.051967 * Math.sin(2 * gamma) 
                                     - (0.154527 * Math.cos(3 * gamma)) + 0.084798 * Math.sin(3 * gamma);
        double radianLatitude    = latitude * (Math.PI / 180);
        double declinationRadians = declinationDegrees * (Math.PI / 180);
        
        // This is NaN in polar day or night here too, and formatRiseSetTimes turns a NaN into 0
        // through its int casts.
        double hourAngle         = Math.acos(Math.cos(sunriseZenith) / (Math.cos(radianLatitude) * Math.cos(declinationRadians)) 
                                     - (Math.tan(radianLatitude) * Math.tan(declinationRadians)));
        double sunriseDegrees    = hourAngle * (180 / Math.PI);
        
        int dst = getDST(getDSTMode, year, monthOfYear, dayOfTheMonth);
        
        double minutesSinceMidnightAtSunrise = (-longitude - sunriseDegrees) * 4 + 720 - eQTime + utcOffset * 60;
        double minutesSinceMidnightAtSunset  = (-longitude + sunriseDegrees) * 4 + 720 - eQTime + utcOffset * 60;
        
        double sunriseHours    = minutesSinceMidnightAtSunrise / 60;
        double sunsetHours     = minutesSinceMidnightAtSunset / 60;
        
        // Same split as in the longer method: the offset enters the floor of the hour but not the
        // minute fraction.
        double sunriseHour    = Math.floor(sunriseHours + dst);
        double sunriseMinute  = (sunriseHours - (sunriseHour - dst)) * 60;
        double sunriseSecond  = Math.floor((sunriseMinute - Math.floor(sunriseMinute)) * 60);
        
        double sunsetHour     = Math.floor(sunsetHours  + dst);
        double sunsetMinute   = (sunsetHours - (sunsetHour - dst)) * 60;
        double sunsetSecond   = Math.floor((sunsetMinute - Math.floor(sunsetMinute)) * 60);
        
        double[] time = new double[6];
        time[0] = sunriseHour;
        time[1] = Math.floor(sunriseMinute);
        time[2] = sunriseSecond;
        
        time[3] = sunsetHour;
        time[4] = Math.floor(sunsetMinute);
        time[5] = sunsetSecond;
     
        return time;
    }
    
    
    /**
     * Formats the output of getRawRiseSetDawnDuskDaylightNoonTimes.
     * 
     * @param showDayLength whether the last entry holds the day length instead of solar noon
     * @return sunrise, sunset, dawn, dusk and either day length or noon
     */
    public String[] formatRiseSetDawnDuskDaylightNoonTimes(Context context, double[] time, boolean use12HourFormat, boolean showSeconds, boolean showAmPm, boolean showDayLength){
        
        // Reads the 16-entry layout from getRawRiseSetDawnDuskDaylightNoonTimes; a shorter array
        // throws ArrayIndexOutOfBoundsException on the reads below.
        String[] timeString = new String[5];//sunrise, sunset, dawn, dusk, day length or noon
        
        double rawSunriseHours        = time[0];
        double rawSunriseMinutes      = time[1];
        double rawSunriseSeconds      = time[2];
        double rawSunsetHours         = time[3];
        double rawSunsetMinutes       = time[4];
        double rawSunsetSeconds       = time[5];
        double rawDawnHours           = time[6];
        double rawDawnMinutes         = time[7];
        double rawDawnSeconds         = time[8];
        double rawDuskHours           = time[9];
        double rawDuskMinutes         = time[10];
        double rawDuskSeconds         = time[11];
        double rawDayLengthMinutes    = time[12];
        double rawHalfDayHours        = time[13];
        double rawHalfDayMinutes      = time[14];
        double rawHalfDaySeconds      = time[15];
                
        // The hours are already whole, so the cast keeps their value, and a NaN hour becomes 0.
        int    sunriseHours           = (int)rawSunriseHours;
        int    sunsetHours            = (int)rawSunsetHours;
        
        int    dawnHours              = (int)rawDawnHours;
        int    duskHours              = (int)rawDuskHours;
        
        int    noonHours              = (int)rawHalfDayHours;
        
        // Only hours above 12 are reduced, so 0 stays 0 and 12 stays 12, while 18 becomes 6.
        if(use12HourFormat){
            if(sunriseHours > 12){
                sunriseHours = sunriseHours - 12;
            }
            if(sunsetHours > 12){
                sunsetHours = sunsetHours - 12;
            }
            
            if(dawnHours > 12){
                dawnHours = dawnHours - 12;
            }
            if(duskHours > 12){
                duskHours = duskHours - 12;
            }
            
            if(noonHours > 12){
                noonHours = noonHours - 12;
            }
        }//if(use12HourFormat)
        
        String sunriseHoursString   = Integer.toString(sunriseHours);
        String sunsetHoursString    = Integer.toString(sunsetHours);
        String dawnHoursString      = Integer.toString(dawnHours);
        String duskHoursString      = Integer.toString(duskHours);
        String noonHoursString      = Integer.toString(noonHours);
        String sunriseTimeString    = null;
        String sunsetTimeString     = null;
        String dawnTimeString       = null;
        String duskTimeString       = null;
        String noonTimeString       = null;
        
        // Minutes below 10 get a leading zero, so 5 gives "6:05". A NaN minute fails the test and
        // is cast to 0, so a time that has no sunrise formats as "0:0".
        if (rawSunriseMinutes < 10) {
            sunriseTimeString = sunriseHoursString + ":0" + (int) rawSunriseMinutes;
        } else {
            sunriseTimeString = sunriseHoursString + ":" + (int) rawSunriseMinutes;
        }
        if (rawSunsetMinutes < 10) {
            sunsetTimeString = sunsetHoursString + ":0" + (int) rawSunsetMinutes;
        } else {
            sunsetTimeString = sunsetHoursString + ":" + (int) rawSunsetMinutes;
        }
        
        if (rawDawnMinutes < 10) {
            dawnTimeString = dawnHoursString + ":0" + (int) rawDawnMinutes;
        } else {
            dawnTimeString = dawnHoursString + ":" + (int) rawDawnMinutes;
        }
        if (rawDuskMinutes < 10) {
            duskTimeString = duskHoursString + ":0" + (int) rawDuskMinutes;
        } else {
            duskTimeString = duskHoursString + ":" + (int) rawDuskMinutes;
        }
        
        if (rawHalfDayMinutes  < 10) {
            noonTimeString = noonHoursString + ":0" + (int) rawHalfDayMinutes;
        } else {
            noonTimeString = noonHoursString + ":" + (int) rawHalfDayMinutes;
        }
        
        // Seconds are appended with the same zero padding, giving for example "6:05:09".
        if(showSeconds){
            if (rawSunriseSeconds < 10) {
                sunriseTimeString = sunriseTimeString + ":0" + (int) rawSunriseSeconds;
            } else {
                sunriseTimeString = sunriseTimeString + ":" + (int) rawSunriseSeconds;
            }
            if (rawSunsetSeconds < 10) {
                sunsetTimeString = sunsetTimeString + ":0" + (int) rawSunsetSeconds;
            } else {
                sunsetTimeString = sunsetTimeString + ":" + (int) rawSunsetSeconds;
            }
            if (rawDawnSeconds < 10) {
                dawnTimeString = dawnTimeString + ":0" + (int) rawDawnSeconds;
            } else {
                dawnTimeString = dawnTimeString + ":" + (int) rawDawnSeconds;
            }
            if (rawDuskSeconds < 10) {
                duskTimeString = duskTimeString + ":0" + (int) rawDuskSeconds;
            } else {
                duskTimeString = duskTimeString + ":" + (int) rawDuskSeconds;
            }
            if (rawHalfDaySeconds < 10) {
                noonTimeString = noonTimeString + ":0" + (int) rawHalfDaySeconds;
            } else {
                noonTimeString = noonTimeString + ":" + (int) rawHalfDaySeconds;
            }
        }//if(showSeconds)
        
        // Sunrise and dawn always get the AM label and sunset and dusk the PM label, whatever
        // their hour. Only noon is chosen by its value, and it reads rawHalfDayHours, the 24-hour
        // value from before the 12-hour reduction.
        if(use12HourFormat){
            if(showAmPm){
                sunriseTimeString = sunriseTimeString + " " + context.getResources().getText(R.string.AM);
                sunsetTimeString = sunsetTimeString + " " + context.getResources().getText(R.string.PM);
                dawnTimeString = dawnTimeString + " " + context.getResources().getText(R.string.AM);
                duskTimeString = duskTimeString + " " + context.getResources().getText(R.string.PM);
                if(rawHalfDayHours >=12){
                    noonTimeString = noonTimeString + " " + context.getResources().getText(R.string.PM);
                } else {
                    noonTimeString = noonTimeString + " " + context.getResources().getText(R.string.AM);
                }

            }//if(showAmPm)
        }//if(use12HourFormat)
        
        // Day length ignores use12HourFormat, showSeconds and showAmPm, and its minutes are zero
        // padded like the times above: 727 minutes gives "12:07".
        int dayLengthHours = (int)Math.floor(rawDayLengthMinutes / 60);
        // The minutes are 60 times the fractional hour, truncated by the cast rather than rounded.
        int dayLengthMinutes = (int)(60 * ((rawDayLengthMinutes/60 - Math.floor(rawDayLengthMinutes/60))));
        String dayLengthString = null;
        if (dayLengthMinutes < 10) {
            dayLengthString = dayLengthHours + ":0" + dayLengthMinutes;
        } else {
            dayLengthString = dayLengthHours + ":" + dayLengthMinutes;
        }
        
        timeString[0] = sunriseTimeString;
        timeString[1] = sunsetTimeString;
        timeString[2] = dawnTimeString;
        timeString[3] = duskTimeString;
        // Both the day length and the noon string are built, but only one fits the fifth slot.
        if(showDayLength){
            timeString[4] = dayLengthString;
        } else {
            timeString[4] = noonTimeString;
        }
        
        
        return timeString;
        
    }
    
    
    /**
     * Builds the sunrise and sunset strings with the same rules as
     * formatRiseSetDawnDuskDaylightNoonTimes: hours above 12 reduced in 12-hour mode, zero-padded
     * minutes, optional seconds, and a fixed AM label on sunrise and PM label on sunset when both
     * use12HourFormat and showAmPm are set.
     */
    public String[] formatRiseSetTimes(Context context, double[] time, boolean use12HourFormat, boolean showSeconds, boolean showAmPm){
                
        // Reads only indices 0 to 5, so it also accepts the 16-entry array, whose first six
        // entries mean the same.
        String[] timeString = new String[2];//sunrise, sunset
        
        double rawSunriseHours        = time[0];
        double rawSunriseMinutes      = time[1];
        double rawSunriseSeconds      = time[2];
        double rawSunsetHours         = time[3];
        double rawSunsetMinutes       = time[4];
        double rawSunsetSeconds       = time[5];
        
        int    sunriseHours           = (int)rawSunriseHours;
        int    sunsetHours            = (int)rawSunsetHours;
        
        if(use12HourFormat){
            if(sunriseHours > 12){
                sunriseHours = sunriseHours - 12;
            }
            if (sunsetHours > 12) {
                sunsetHours = sunsetHours - 12;
            }
        }
        
        String sunriseHoursString   = Integer.toString(sunriseHours);
        String sunsetHoursString    = Integer.toString(sunsetHours);
        String sunriseTimeString    = null;
        String sunsetTimeString     = null;
        
        if (rawSunriseMinutes < 10) {
            sunriseTimeString = sunriseHoursString + ":0" + (int) rawSunriseMinutes;
        } else {
            sunriseTimeString = sunriseHoursString + ":" + (int) rawSunriseMinutes;
        }
        if (rawSunsetMinutes < 10) {
            sunsetTimeString = sunsetHoursString + ":0" + (int) rawSunsetMinutes;
        } else {
            sunsetTimeString = sunsetHoursString + ":" + (int) rawSunsetMinutes;
        }
        
        if(showSeconds){
            if (rawSunriseSeconds < 10) {
                sunriseTimeString = sunriseTimeString + ":0" + (int) rawSunriseSeconds;
            } else {
                sunriseTimeString = sunriseTimeString + ":" + (int) rawSunriseSeconds;
            }
            if (rawSunsetSeconds < 10) {
                sunsetTimeString = sunsetTimeString + ":0" + (int) rawSunsetSeconds;
            } else {
                sunsetTimeString = sunsetTimeString + ":" + (int) rawSunsetSeconds;
            }
        }
        
        if(use12HourFormat){
            if(showAmPm){
                sunriseTimeString = sunriseTimeString + " " + context.getResources().getText(R.string.AM);
                sunsetTimeString = sunsetTimeString + " " + context.getResources().getText(R.string.PM);
            }//if(showAmPm)
        }//if(use12HourFormat)
        
        timeString[0] = sunriseTimeString;
        timeString[1] = sunsetTimeString;        
        
        return timeString;
        
        
    }
    
    
    /**
     * Returns a weekday index with 0 as Sunday for a year, a zero-based month and a day of month.
     * getDST always passes day 1, so it gets the weekday of the month's first day.
     */
    private int findSpecificDayOfTheWeek(int year, int monthOfYear, int dayOfMonth){
        // Converts the zero-based month to 1 to 12 for the table lookup and the month test; the
        // day is shifted by one as part of the formula.
        int month    = monthOfYear + 1;
        int day      = dayOfMonth + 1;
        
        //day of the week from a table of month offsets, 0 being Sunday
        int[] table = {0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4};
        
        int c = year;
        // January and February are counted with the previous year's leap-year terms, so the
        // current year's leap day is not added before it occurs.
        if(month < 3){
            c = c - 1;
        }
        
        //the century terms cancel out; together with the shifted day this yields the weekday in 2000 to 2099
        int k = c + c/4 - c/100 + c/100 + c/400 + table[month-1] + day;
        // k is not negative for positive years, so the remainder lies in 0 to 6.
        k = k % 7;
        
        return k;
     
     
    }
    
    /**
     * 
     * @param getDSTMode 0 no daylight saving, 1 always daylight saving,
     *                   2 from the second Sunday of March to the first Sunday of November,
     *                   3 from the last Sunday of March to the last Sunday of October
     * @param year
     * @param monthOfYear zero based month
     * @param dayOfTheMonth
     * @return offset daylight in increments of one hour
     */
    public int getDST(int getDSTMode, int year, int monthOfYear, int dayOfTheMonth){
        
        // The month is zero based: 1 is February, 2 March, 9 October, 10 November and 11
        // December.
        int dstYes     = 1;
        // dst starts at 0, so a month or mode that no branch sets, including modes other than 0 to
        // 3, returns 0.
        int dstNo      = 0;
        int firstSunday = 0;
        int dst         = dstNo;
        int lastSunday = 0;
        
        if(getDSTMode == 0){ //no dst
            dst = dstNo;
        }else if(getDSTMode == 1){ //always dst
                dst = dstYes;
        }else if(getDSTMode == 2){
                   
            // In mode 2, January, February and December are off and April to October on; only
            // March and November need the weekday lookup.
            if (monthOfYear <= 1 || monthOfYear == 11) {
               dst = dstNo;
            } else if ((monthOfYear > 2) && (monthOfYear <= 9)) {
                dst = dstYes;
            } else if (monthOfYear == 2) {
                // This gives the weekday w of the 1st. The second Sunday is the 8th when w is 0
                // and the (15 - w)th otherwise. Example: a Wednesday first, w = 3, makes it the
                // 12th, so March 12 to 31 return 1.
                firstSunday = findSpecificDayOfTheWeek(year, monthOfYear, 1);
                if (firstSunday == 0) {
                    //the first of the month is a Sunday
                    firstSunday = 8;
                } else {
                    //second Sunday of the month
                    firstSunday = 15 - firstSunday;
                }
                if (dayOfTheMonth >= firstSunday) //second Sunday
                    dst = dstYes;
            } else if (monthOfYear == 10) { //ends on the first Sunday in November
                // The first Sunday is the (8 - w)th, and days before it still return 1. Example: w
                // = 3 puts it on the 5th, so November 1 to 4 return 1. When the 1st is a Sunday,
                // the whole month returns 0.
                firstSunday = findSpecificDayOfTheWeek(year, monthOfYear, 1);
                if (firstSunday == 0) {
                    //the first of the month is a Sunday, dst has already ended
                    dst = dstNo;
                } else {
                    if (dayOfTheMonth >= (8 - firstSunday))//on or after the first Sunday
                        dst = dstNo;
                    else
                        dst = dstYes;
                }
            }//else if(month == 10)
        }//else if(getDSTMode == 2)
        
        // Mode 3 is tested apart from the chain above, but the two cannot both apply. February,
        // November and December are excluded here and January matches no inner branch, so all four
        // stay 0, while April to September return 1.
        if (getDSTMode == 3) {
                if (!(monthOfYear == 1 || monthOfYear == 10 || monthOfYear == 11)) {
                    if ((monthOfYear > 2) && (monthOfYear < 9)) {
                        dst = dstYes;
                    } else if (monthOfYear == 2) { //starts in March on the last Sunday
                        // For a 31-day month whose 1st has weekday w, the last Sunday is the (29 -
                        // w)th for w 0 to 4 and the (36 - w)th for Friday and Saturday. Example: a
                        // Wednesday first, w = 3, gives the 26th.
                        lastSunday = findSpecificDayOfTheWeek(year, monthOfYear, 1);//weekday of the first of the month
                        if(lastSunday == 0){//the first is a Sunday
                            lastSunday = 29;
                        } else if(lastSunday == 1){//the first is a Monday
                            lastSunday = 28;
                        } else if(lastSunday == 2){//the first is a Tuesday
                            lastSunday = 27;
                        } else if(lastSunday == 3){//the first is a Wednesday
                            lastSunday = 26;
                        } else if(lastSunday == 4){//the first is a Thursday
                            lastSunday = 25;
                        } else if(lastSunday == 5){//the first is a Friday
                            lastSunday = 31;
                        } else if(lastSunday == 6){//the first is a Saturday
                            lastSunday = 30;
                        } else {
                            lastSunday = 0;
                        }
                        // From the last Sunday of March to the end of the month, the result is 1.
                        if(dayOfTheMonth >= lastSunday)
                            dst = dstYes;
                    }//ends in October on the last Sunday
                    else if(monthOfYear == 9){
                        // The same last-Sunday lookup holds because October also has 31 days; the
                        // result is 1 before that Sunday and 0 from it on.
                        lastSunday = findSpecificDayOfTheWeek(year, monthOfYear, 1);
                        if(lastSunday == 0){//the first is a Sunday
                            lastSunday = 29;
                        } else if(lastSunday == 1){//the first is a Monday
                            lastSunday = 28;
                        } else if(lastSunday == 2){//the first is a Tuesday
                            lastSunday = 27;
                        } else if(lastSunday == 3){//the first is a Wednesday
                            lastSunday = 26;
                        } else if(lastSunday == 4){//the first is a Thursday
                            lastSunday = 25;
                        } else if(lastSunday == 5){//the first is a Friday
                            lastSunday = 31;
                        } else if(lastSunday == 6){//the first is a Saturday
                            lastSunday = 30;
                        } else {
                            lastSunday = 0;
                        }
                        if(dayOfTheMonth >= lastSunday)
                            dst = dstNo;
                        else
                            dst = dstYes;
                    }
                }
            }//if(getDSTMode == 3)
        
        // Both raw methods add this whole-hour offset to their hour parts.
        return dst;
    }    
    
}//SunriseTimeCalculator
