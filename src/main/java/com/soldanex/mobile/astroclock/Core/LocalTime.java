/*
 * Shifts Calendar instants so that their fields, read in the phone's time zone, show the time of
 * the zone id saved in SharedParameters, of Greenwich, or of the phone again. Each call reads the
 * saved zone anew through a new SharedParameters. getLocalTime and convertPhoneToLocalTime return
 * plain phone time when the saved time-zone flag differs from the saved city; convertLocalToPhone
 * undoes their shift without that check.
 */
package com.soldanex.mobile.astroclock.Core;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class LocalTime {
    public static final String LOG_TAG = "my_logs_ADProvider";

    Context context;

    public LocalTime (Context context) {
        this.context = context;
    }

    /**
     * Example: phone at UTC+3 and saved zone UTC-8 without DST. 10800 s are subtracted and -28800
     * s added, which moves the instant back 11 hours, so fields read in the phone zone show the
     * saved zone's wall time.
     */
    public Calendar getLocalTime() {
        Calendar cal;

        /* Get DST getOffset */
        cal=Calendar.getInstance(TimeZone.getTimeZone(new SharedParameters(context).timeZoneId), Locale.ENGLISH);
        Calendar phoneTime=Calendar.getInstance(Locale.ENGLISH);
        cal.add(Calendar.SECOND, (phoneTime.getTimeZone().getOffset(phoneTime.getTime().getTime()) * -1) / 1000);
        Calendar calendar=(Calendar) cal.clone();
        // The saved zone's offset is looked up at the instant moved by its raw offset rather than
        // at cal's own instant, which near a DST switch can give a different offset.
        calendar.add(Calendar.SECOND, (calendar.getTimeZone().getRawOffset()) / 1000);
        cal.add(Calendar.SECOND, (cal.getTimeZone().getOffset(calendar.getTime().getTime())) / 1000);
        cal.setTimeZone(TimeZone.getDefault());

        if (!new SharedParameters(context).timeZoneFlag.equals(new SharedParameters(context).city)) {
            cal = Calendar.getInstance(Locale.ENGLISH);
        }

        return cal;
    }

    /**
     * Same shift as getLocalTime, applied to the given instant, whatever zone its calendar is in.
     * On a flag mismatch the argument itself is returned, not a copy.
     */
    public Calendar convertPhoneToLocalTime (Calendar calendar) {
        Calendar cal;

        /* Convert To Local Time*/
        cal=Calendar.getInstance(TimeZone.getTimeZone(new SharedParameters(context).timeZoneId), Locale.ENGLISH);
        cal.setTime(calendar.getTime());
        cal.add(Calendar.SECOND, (TimeZone.getDefault().getOffset(calendar.getTime().getTime()) * -1) / 1000);
        Calendar compareTimeZone=(Calendar) cal.clone();
        compareTimeZone.add(Calendar.SECOND, (compareTimeZone.getTimeZone().getRawOffset()) / 1000);
        cal.add(Calendar.SECOND, (cal.getTimeZone().getOffset(compareTimeZone.getTime().getTime())) / 1000);
        cal.setTimeZone(TimeZone.getDefault());


        if (!new SharedParameters(context).timeZoneFlag.equals(new SharedParameters(context).city))
            cal = calendar;

        return cal;
    }

    /**
     * Adds the saved zone's offset, so fields holding Greenwich time come to hold local time:
     * 12:00 with a +3 h zone gives 15:00. No flag check is made here.
     */
    public Calendar convertGreenwichToLocal(Calendar calendarGreenwichTime) {
        Calendar cal;

        cal = Calendar.getInstance(TimeZone.getTimeZone(new SharedParameters(context).timeZoneId), Locale.ENGLISH);
        cal.setTime(calendarGreenwichTime.getTime());

        /* Get DST getOffset */
        Calendar calendar=(Calendar) cal.clone();
        calendar.add(Calendar.SECOND, (calendar.getTimeZone().getRawOffset()) / 1000);
        cal.add(Calendar.SECOND, (cal.getTimeZone().getOffset(calendar.getTime().getTime())) / 1000);
        cal.setTimeZone(TimeZone.getDefault());

        return cal;
    }

    public Calendar convertLocalToGreenwich (Calendar calendar) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT0"), Locale.ENGLISH);
        cal.setTime(calendar.getTime());
        // Subtracts the saved zone's offset at the input instant, so 15:00 with a +3 h zone gives
        // 12:00.
        cal.add(Calendar.SECOND, (getLocalTimeZone().getOffset(calendar.getTime().getTime()) * -1) / 1000);
        cal.add(Calendar.SECOND, (cal.getTimeZone().getOffset(cal.getTime().getTime())) / 1000);
        cal.setTimeZone(TimeZone.getDefault());

        return cal;
    }

    /**
     * Subtracts the saved zone's offset and adds the phone zone's, each looked up at tempCalendar
     * after its raw-offset moves. With the phone at UTC+3 and the saved zone at UTC-8, the instant
     * moves forward 11 hours.
     */
    public Calendar convertLocalToPhone (Calendar calendar) {
        Calendar cal=Calendar.getInstance(Locale.ENGLISH);
        cal.setTime(calendar.getTime());
        Calendar tempCalendar=(Calendar) cal.clone();


        tempCalendar.add(Calendar.SECOND, (getLocalTimeZone().getRawOffset() * -1) / 1000);
        cal.add(Calendar.SECOND, (getLocalTimeZone().getOffset(tempCalendar.getTime().getTime()) * -1) / 1000);
        tempCalendar.add(Calendar.SECOND, (cal.getTimeZone().getRawOffset()) / 1000);
        cal.add(Calendar.SECOND, (cal.getTimeZone().getOffset(tempCalendar.getTime().getTime())) / 1000);


        return cal;
    }





    public TimeZone getLocalTimeZone() {
        return TimeZone.getTimeZone(new SharedParameters(context).timeZoneId);
    }

}
