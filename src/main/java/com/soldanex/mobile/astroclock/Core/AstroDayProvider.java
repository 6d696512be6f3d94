/*
 * Supplies AstroDay objects for a date and place, from LocalStorage when a row exists and
 * otherwise from a sunrise-sunset web service reached through one shared Retrofit client. upload
 * finds a sunrise that falls on the requested local date, then the first sunset after it, then the
 * first sunrise after that sunset, querying one date at a time.
 * parseGreenwichStringToLocalCalendar turns each answer's 12-hour time string into a Calendar.
 * smartProvide sits on top and moves to a neighbouring date when the moment lies outside the day
 * it found. Requests use the synchronous execute(), so every lookup that reaches the network
 * blocks its calling thread.
 */
package com.soldanex.mobile.astroclock.Core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldanex.mobile.astroclock.LocalStorage;
import com.soldanex.mobile.astroclock.RetrofitQuery;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AstroDayProvider {
    /**
     * The service base URL can be replaced through the astroclock.sun_url system property.
     */
    public final static String SUN_URL = System.getProperty("astroclock.sun_url", "http://api.sunrise-sunset.org/");
    private static Gson gson = new GsonBuilder().create();

    private static Retrofit sunRetrofit = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson)).baseUrl(SUN_URL).build();

    /**
     * Shared by upload, getSunset and getNextSunrise; its yyyy-MM-dd strings serve both as storage
     * keys and as the service's date parameter.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static RetrofitQuery sunQuery = sunRetrofit.create(RetrofitQuery.class);

    /**
     * Counts passes of the search loop in upload; reset to 0 at the start of each upload.
     */
    private static int limit = 0;
    public static final String LOG_TAG = "my_logs_ADProvider";

    /**
     * Returns the day whose sunrise-to-next-sunrise span should hold the calendar's moment.
     * Example: at 03:00 today's day starts at its sunrise later that morning, so the previous
     * date's day is fetched instead. When nothing valid is found and saveToDb is set, the passed
     * calendar itself is moved back one day and one more lookup is made; without saveToDb the null
     * or invalid result is returned as is.
     */
    public static AstroDay smartProvide(Calendar calendar, float latitude, float longitude,
                                        Context context, boolean saveToDb) {
        AstroDay astroDay = provide(calendar, latitude, longitude, context, saveToDb);
        if(astroDay != null && astroDay.isValid()) {
            Calendar newCalSunrise = astroDay.getMainSunriseDate();
            Calendar newCalNextSunrise = astroDay.getNextSunriseDate();
            if (calendar.before(newCalSunrise)) {
                Calendar previous = (Calendar)calendar.clone();
                previous.add(Calendar.DAY_OF_YEAR, -1);
                astroDay = provide(previous, latitude, longitude, context, saveToDb);
            }
            if (calendar.after(newCalNextSunrise)) {
                Calendar next = (Calendar)calendar.clone();
                next.add(Calendar.DAY_OF_YEAR, 1);
                astroDay = provide(next, latitude, longitude, context, saveToDb);
            }
        }
        else {
            if (saveToDb) {
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                astroDay = provide(calendar, latitude, longitude, context, saveToDb);
            }
        }
        return astroDay;
    }

    /**
     * Storage first; the network is asked only when no stored row exists for the date.
     */
    public static AstroDay provide(Calendar day, float latitude,float longitude, Context context, boolean saveToDb) {
        AstroDay astroDay = find(day, context);
        if(astroDay == null) {
            astroDay = upload(day, latitude, longitude, context, saveToDb);
        }
        return astroDay;
    }

    /**
     * Builds the yyyy-MM-dd key in the default time zone; when a row exists, the AstroDay
     * constructor reads that same row again.
     */
    public static AstroDay find(Calendar day, Context context) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dayInString = dateFormat.format(day.getTime());
        LocalStorage localStorage = new LocalStorage(context);
        long[] days = localStorage.getAstroDayInfo(dayInString);
        return days != null ? new AstroDay(context, localStorage, dayInString) : null;
    }

    protected static AstroDay upload(Calendar searchedDay, float latitude, float longitude, Context context, boolean saveToDb) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        // No active network, or either coordinate equal to 999, ends the search before any request
        // is made.
        if (!isConnected || latitude == 999 || longitude == 999)
            return null;

        limit = 0;
        Calendar curCalendar, sunset;
        String inputKey;
        LocalStorage localStorage = new LocalStorage(context);
        // A sunrise queried for one date can land on a neighbouring local date after conversion.
        // So the searched date is tried, then the next date, then the previous one, until a
        // sunrise falls on the searched local date. After three passes without a match, for
        // example while the service cannot be reached, there is no day.
        do {
            // Each attempt works on a clone, so the queried date can shift by a day while
            // searchedDay stays the reference date that getSunrise compares against.
            curCalendar = (Calendar) searchedDay.clone();
            curCalendar.setTimeZone(TimeZone.getDefault());
            curCalendar = getSunrise(searchedDay, curCalendar, latitude, longitude, context);
            if (curCalendar == null) {
                curCalendar = (Calendar) searchedDay.clone();
                curCalendar.setTimeZone(TimeZone.getDefault());
                curCalendar.add(Calendar.DAY_OF_MONTH, 1);
                curCalendar = getSunrise(searchedDay, curCalendar, latitude, longitude, context);
                if (curCalendar == null) {
                    curCalendar = (Calendar) searchedDay.clone();
                    curCalendar.setTimeZone(TimeZone.getDefault());
                    curCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    curCalendar = getSunrise(searchedDay, curCalendar, latitude, longitude, context);
                }
            }
        } while (curCalendar == null && ++limit < 3);
        if (curCalendar == null) return null;

        // getSunset and getNextSunrise move the day they are given, so they work on copies
        Calendar sunriseDay = (Calendar)curCalendar.clone();
        sunriseDay.setTimeZone(TimeZone.getDefault());
        // The storage key is the local date of the found sunrise, which getSunrise has already
        // matched to the searched date.
        inputKey = dateFormat.format(sunriseDay.getTime());
        // The sunset search starts from the sunrise's own date, and the next-sunrise search starts
        // from the sunset's date.
        sunset = getSunset(sunriseDay, curCalendar, latitude, longitude, context);
        if (sunset == null) return null;
        Calendar sunsetDay = (Calendar) sunset.clone();
        sunsetDay.setTimeZone(TimeZone.getDefault());
        Calendar nextSunrise = getNextSunrise(sunsetDay, sunset, latitude, longitude, context);
        if (nextSunrise == null) return null;
        AstroDay result;
        // With saveToDb the times are stored in the order sunset, sunrise, next sunrise, and the
        // day is rebuilt from storage; otherwise it is built from the milliseconds and nothing is
        // written.
        if (saveToDb) {
            Log.e(LOG_TAG, "Main prov key = " + inputKey);
            localStorage.insertAstroDayInfo(inputKey, sunset.getTime().getTime(), curCalendar.getTime().getTime(), nextSunrise.getTime().getTime());
            result = new AstroDay(context, localStorage, inputKey);
        }
        else {
            result = new AstroDay(context, curCalendar.getTimeInMillis(), sunset.getTimeInMillis(), nextSunrise.getTimeInMillis());
        }
        return result;
    }

    /**
     * Asks the service about dayToZulu's date, reads results.sunrise and pins that time onto the
     * same date before conversion. The result is kept only when its local date equals
     * searchedDay's. A converted time on another date, a missing body or field, or any request or
     * parse error gives null.
     */
    private static Calendar getSunrise(Calendar searchedDay, Calendar dayToZulu, float lat, float lon, Context c) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dayToZulu.setTimeZone(TimeZone.getDefault());
        String date = dateFormat.format(dayToZulu.getTime());
        Map<String, String> queries = new HashMap<>();
        queries.put("lat", Float.toString(lat));
        queries.put("lng", Float.toString(lon));
        queries.put("date", date);
        try {
            Map<String, Map<String, String>> answer = (Map) sunQuery.getSunsetSunrise(queries).execute().body();
            Map<String, String> results = answer.get("results");
            String sunrise = results.get("sunrise");
            Calendar convertedCal = parseGreenwichStringToLocalCalendar(sunrise, dayToZulu, c);
            if (dateFormat.format(convertedCal.getTime()).equals(dateFormat.format(searchedDay.getTime()))) return convertedCal;
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    /**
     * Advances dayToZulu a day at a time until a sunset later than sunriseCal appears. Returns
     * null on any exception, including an empty response body.
     */
    private static Calendar getSunset(Calendar dayToZulu, Calendar sunriseCal, float lat, float lon, Context c) {
        while (true) {
            dayToZulu.setTimeZone(TimeZone.getDefault());
            String date = dateFormat.format(dayToZulu.getTime());
            Map<String, String> queries = new HashMap<>();
            queries.put("lat", Float.toString(lat));
            queries.put("lng", Float.toString(lon));
            queries.put("date", date);
            try {
                Map<String, Map<String, String>> answer = (Map) sunQuery.getSunsetSunrise(queries).execute().body();
                Map<String, String> results = answer.get("results");
                String sunset = results.get("sunset");
                Calendar convertedCal = parseGreenwichStringToLocalCalendar(sunset, dayToZulu, c);
                if (convertedCal.after(sunriseCal))
                    return convertedCal;
                dayToZulu.add(Calendar.DAY_OF_MONTH, 1);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Moves dayToZulu like getSunset, asking for each date's sunrise, and returns the first one
     * later than the given sunset; null on any exception.
     */
    private static Calendar getNextSunrise(Calendar dayToZulu, Calendar sunset, float lat, float lon, Context c) {
        while (true) {
            dayToZulu.setTimeZone(TimeZone.getDefault());
            String date = dateFormat.format(dayToZulu.getTime());
            Map<String, String> queries = new HashMap<>();
            queries.put("lat", Float.toString(lat));
            queries.put("lng", Float.toString(lon));
            queries.put("date", date);

            try {
                Map<String, Map<String, String>> answer = (Map) sunQuery.getSunsetSunrise(queries).execute().body();
                Map<String, String> results = answer.get("results");
                String nextSunrise = results.get("sunrise");
                Calendar convertedCal = parseGreenwichStringToLocalCalendar(nextSunrise, dayToZulu, c);
                if (convertedCal.after(sunset))
                    return convertedCal;
                dayToZulu.add(Calendar.DAY_OF_MONTH, 1);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Parses a time string like h:mm:ss AM or hh:mm:ss PM by fixed positions, so one- and
     * two-digit hours both work, and sets it on searchedDay's year, month and day before LocalTime
     * converts it. Example: "6:05:09 PM" gives hour 6 from "6:", and the 'P' at position 8 lifts
     * it to 18. Minutes come from "05:" as 5 and seconds from "09 " as 9. For "12:05:09 AM" the
     * marker is at position 9 and hour 12 becomes 0.
     */
    public static Calendar parseGreenwichStringToLocalCalendar(String stringTime, Calendar searchedDay, Context context) {

        LocalTime localTime = new LocalTime(context);
        Calendar resultCalendar = Calendar.getInstance(Locale.ENGLISH);

        Calendar tempCal = (Calendar) searchedDay.clone();

        int year = tempCal.get(Calendar.YEAR);
        int month = tempCal.get(Calendar.MONTH);
        int day = tempCal.get(Calendar.DAY_OF_MONTH);

        int hour = 0;
        int minute = 0;
        int seconds = 0;

        hour = Integer.parseInt((stringTime.substring(0, 2).split(":")[0]));

        if (stringTime.substring(9, 10).equals("P") || stringTime.substring(8, 9).equals("P"))
            if (hour < 12)
                hour += 12;
        if (stringTime.substring(9, 10).equals("A") || stringTime.substring(8, 9).equals("A"))
            if (hour == 12)
                hour = 0;
        String tempString = stringTime.substring(2, 5);
        // With a two-digit hour this slice is ":05", whose split starts with an empty part that
        // the loop skips.
        String[] minuteStringSplittedArray = tempString.split(":");

        for(String currentString: minuteStringSplittedArray) {
            if(!currentString.isEmpty())
                minute = Integer.parseInt(currentString);
        }

        tempString = stringTime.substring(5, 8);
        String[] secondsStringSplittedArray= tempString.split(":");

        for (String currentString: secondsStringSplittedArray)  {
            // With a one-digit hour the slice is like "09 ", three characters including the space
            // before the marker, so only its first two are parsed.
            if(currentString.length() == 3) {
                currentString = currentString.substring(0, 2);
                seconds = Integer.parseInt(currentString);
            }
            else if (!currentString.isEmpty()) {
                seconds = Integer.parseInt(currentString);
            }
        }

        resultCalendar.set(year, month, day, hour, minute, seconds);
        return localTime.convertGreenwichToLocal(resultCalendar);
    }
}
