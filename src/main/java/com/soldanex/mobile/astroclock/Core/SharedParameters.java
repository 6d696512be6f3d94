package com.soldanex.mobile.astroclock.Core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A snapshot of the saved location, read anew on each construction. Latitude and longitude default
 * to 999, outside any valid range.
 */
public class SharedParameters {

    public int localOffset;

    public float lat, lng;

    public String city, timeZoneId, timeZoneFlag;

    public SharedParameters(Context context) {
        SharedPreferences mapSharedPreferences = context.getSharedPreferences("MAP_SHARED_PREFERENCES", Context.MODE_PRIVATE);

        // Getting specifying data.
        lat = mapSharedPreferences.getFloat("SP_SAVED_LOCATION_LATITUDE", 999);
        lng = mapSharedPreferences.getFloat("SP_SAVED_LOCATION_LONGITUDE", 999);
        localOffset = mapSharedPreferences.getInt("SP_SAVED_LOCATION_TIME_OFFSET", 0);
        // The city and flag defaults differ, so LocalTime falls back to phone time until both are
        // saved.
        city = mapSharedPreferences.getString("SP_SAVED_LOCATION_CITY", "Неопределенный город");
        timeZoneFlag = mapSharedPreferences.getString("SP_SAVED_LOCATION_TIME_FLAG", "Неопределенная зона");
        timeZoneId = mapSharedPreferences.getString("SP_SAVED_LOCATION_TIME_ZONE", "America/Los_Angeles");
    }

    /**
     * The short place name stored beside alarms and reminders ("ci"): the city's first six
     * characters, all of a shorter name, and a dot. "Moscow" gives "Moscow." and "Rome" "Rome.".
     */
    public static String shortCity(String city) {
        return city.substring(0, Math.min(6, city.length())) + ".";
    }

}
