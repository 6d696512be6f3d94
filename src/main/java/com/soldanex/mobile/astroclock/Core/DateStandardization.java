/*
 * Reads the date_format preference; when it holds the month-first pattern, standardize rewrites
 * day-first date strings to month first. Any other stored value, or none, leaves dates unchanged.
 */
package com.soldanex.mobile.astroclock.Core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DateStandardization {
    Context context;
    SharedPreferences prefs;
    public static String DATE_FORMAT = "date_format";
    public static String DATE_FORMAT_DEFAULT = "dd.MM.yyyy";
    public static String DATE_FORMAT_EUROPE = "MM.dd.yyyy";

    public DateStandardization(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isStandard() {
        String format = prefs.getString(DATE_FORMAT, DATE_FORMAT_DEFAULT);
        if(format.equals(DATE_FORMAT_EUROPE))
            return false;
        return true;
    }

    public String standardize(String date) {
        if(this.isStandard())
            return date;
        return convert(date);
    }

    /**
     * Swaps the first two fields by fixed position, so "25.12.2020" becomes "12.25.2020"; needs at
     * least ten characters laid out as dd.MM.yyyy.
     */
    public String convert(String date) {
        String result = date.substring(3, 5) + ".";
        result = result + date.substring(0, 2) + ".";
        result = result + date.substring(6, 10);
        return result;
    }
}
