/*
 * Converts clock strings between the 24-hour "HH:mm" form and the 12-hour "hh:mm a" form according
 * to the "time_format" entry in the default shared preferences. standardize turns displayed text
 * into 24-hour form and deStandardize does the reverse, and each does nothing unless 12-hour time
 * is selected. The interval methods work on "begin - end" strings and tell the form by length, 13
 * characters being the 24-hour form.
 */
package com.soldanex.mobile.astroclock.Core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeStandardization {

    public static String TIME_FORMAT = "time_format";
    public static String TIME_FORMAT_AM_PM = "hh:mm a";
    public static String TIME_FORMAT_DEFAULT = "HH:mm";


    Context context;
    SharedPreferences prefs;

    public TimeStandardization (Context context) {
        this.context=context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only the exact value "hh:mm a" selects 12-hour time; a missing value or any other value
     * counts as 24-hour.
     */
    public boolean isStandard() {

        if (prefs.getString(TIME_FORMAT, TIME_FORMAT_DEFAULT).equals(TIME_FORMAT_AM_PM))
            return false;
        else
            return true;
    }

    public String standardize(String string) {
        String stringToReturn;

        if (isStandard())
            stringToReturn = string;
        else
            stringToReturn = convertAmPmToDefault(string);

        return stringToReturn;
    }

    public String deStandardize (String string) {
        String stringToReturn;

        if (isStandard())
            stringToReturn=string;
        else
            stringToReturn=convertDefaultToAmPm(string);

        return stringToReturn;
    }

    public String standardizeInterval(String string) {
        String stringToReturn;

        // Ignores the preference: any string that is not 13 characters long is parsed as a 12-hour
        // interval such as "07:30 PM - 08:30 PM".
        if (string.length()==13)
            stringToReturn=string;
        else
            stringToReturn=convertAmPmIntervalToDefault(string);

        return stringToReturn;
    }

    public String deStandardizeInterval(String string) {
        String stringToReturn;

        // Brings an interval into the selected form. A 12-hour interval is 19 characters, so in
        // 12-hour mode only strings of 13 characters or fewer are converted.
        if (isStandard()) {
            if (string.length() == 13)
                stringToReturn = string;
            else
                stringToReturn = convertAmPmIntervalToDefault(string);
        } else {
            if (string.length() > 13)
                stringToReturn = string;
            else
                stringToReturn=convertDefaultIntervalToAmPm(string);
        }


        return stringToReturn;
    }

    public String convertDefaultToAmPm(String time) {
        int hour, minute;
        Calendar calendar;
        String timeToReturn;

        // Expects a two-digit hour and minute at fixed positions. Only these two fields of the
        // current time are replaced before formatting, and the AM/PM markers come out in English.
        hour = Integer.parseInt(time.substring(0,2));
        minute = Integer.parseInt(time.substring(3,5));
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        timeToReturn = new SimpleDateFormat(TIME_FORMAT_AM_PM, Locale.ENGLISH).format(calendar.getTime());
        return timeToReturn;
    }

    public String convertAmPmToDefault(String time) {
        int hour, minute;
        Calendar calendar;

        hour = Integer.parseInt(time.substring(0,2));
        // Index 6 holds the first letter of the marker. 12 AM becomes 0, 1 to 11 PM gain 12, and
        // 12 PM stays 12, so "07:30 PM" gives "19:30" and "12:15 AM" gives "00:15".
        if (hour == 12 && time.charAt(6) == 'A')
            hour=0;
        else {
            if (hour < 12 && time.charAt(6) == 'P')
                hour+=12;
        }
        minute = Integer.parseInt(time.substring(3,5));
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return new SimpleDateFormat(TIME_FORMAT_DEFAULT).format(calendar.getTime());
    }

    public String convertDefaultIntervalToAmPm(String timeInterval) {
        String timeIntervalToReturn;
        // Splits on " - " and expects two parts; with fewer, reading intervals[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] intervals = timeInterval.split(" - ");

        timeIntervalToReturn = convertDefaultToAmPm(intervals[0]) + " - ";
        timeIntervalToReturn = timeIntervalToReturn + convertDefaultToAmPm(intervals[1]);

        return timeIntervalToReturn;
    }

    public String convertAmPmIntervalToDefault(String timeInterval) {
        String timeIntervalToReturn;
        String[] intervals = timeInterval.split(" - ");

        timeIntervalToReturn = convertAmPmToDefault(intervals[0]) + " - ";
        timeIntervalToReturn=timeIntervalToReturn+convertAmPmToDefault(intervals[1]);

        return timeIntervalToReturn;
    }

    public static String additionalIntervalUpgrade(String unknownTimeInterval) {
        String unknowTimeIntervalToReturn;

        // A 24-hour interval fits on one line and is kept; a longer 12-hour interval is broken
        // with a line break after the dash, and the spaces around the dash are dropped.
        if (unknownTimeInterval.length() == 13)
            unknowTimeIntervalToReturn = unknownTimeInterval;
        else {
            unknowTimeIntervalToReturn = "";
            unknowTimeIntervalToReturn += unknownTimeInterval.split(" - ")[0];
            unknowTimeIntervalToReturn += "-\n";
            unknowTimeIntervalToReturn += unknownTimeInterval.split(" - ")[1];
        }

        return unknowTimeIntervalToReturn;
    }

}
