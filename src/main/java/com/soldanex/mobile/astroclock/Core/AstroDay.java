/*
 * Splits one astrological day, running from a sunrise to the next sunrise, into 24 planetary
 * hours. Either constructor takes the three sun times, from LocalStorage by date key or as raw
 * milliseconds. It then picks the day's planet from the sunrise weekday, fills hoursBegins and
 * hoursEnds through calculateHours, and builds one PlanetHour per slot. The getters expose those
 * times as Calendars and as HH:mm:ss length strings, and getCurrent finds the hour that holds a
 * given moment.
 */
package com.soldanex.mobile.astroclock.Core;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.soldanex.mobile.astroclock.LocalStorage;
import com.soldanex.mobile.astroclock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AstroDay {
    /**
     * Holds 24 entries, numbered 1 to 24, after a full construction; stays empty when a
     * constructor stops early on an unmatched day or hour index.
     */
    List<PlanetHour> planetHourList;
    public static String     LOG_TAG = "My_logs";
    private int dayPlanetResource;
    private long[] sunTimes;
    private long sunrise, sunset, nextSunrise;
    private Date[] hoursBegins, hoursEnds;
    private Context context;
    private LocalStorage localStorage;

    /**
     * Indexed by the weekday number from getDayIndex, Monday 0 through Sunday 6, giving the planet
     * that rules the day.
     */
    private int[]  dayPlanetResources = { R.string.moon, R.string.mars, R.string.mercury,
            R.string.jupiter, R.string.venus, R.string.saturn, R.string.sun};
    /**
     * Cyclic sequence the hours step through; for every weekday, getHourPlanetStartIndex lands on
     * the same planet as dayPlanetResources, so the first hour always shares the day's planet.
     */
    private int[] hourPlanetResources = { R.string.moon, R.string.saturn, R.string.jupiter,
            R.string.mars, R.string.sun, R.string.venus, R.string.mercury};

    public int getResourceByDayIndex(int index) {
        return dayPlanetResources[index];
    }

    public AstroDay(Context c, LocalStorage storage, String date) {
        context = c;
        localStorage = storage;
        // The stored array is read as sunset at 0, sunrise at 1 and next sunrise at 2, matching
        // the order AstroDayProvider inserts. When the key has no row, all three times stay 0,
        // which isValid reports as invalid.
        sunTimes = localStorage.getAstroDayInfo(date);
        if (sunTimes != null) {
            sunrise = sunTimes[1];
            sunset = sunTimes[0];
            nextSunrise = sunTimes[2];
        }

        hoursBegins = new Date[24];
        hoursEnds = new Date[24];

        planetHourList = new ArrayList<>();

        int dayIndex = getDayIndex();
        if (dayIndex == -1) {
            Toast.makeText(c, "Не правильный день", Toast.LENGTH_LONG).show();
            return;
        }

        dayPlanetResource = dayPlanetResources[dayIndex];

        int hourIndex = getHourPlanetStartIndex(dayIndex);
        if (hourIndex == -1) {
            Toast.makeText(c, "Не правильный час", Toast.LENGTH_LONG).show();
            return;
        }

        calculateHours();

        // Hour i+1 takes the planet at (start + i) mod 7. For a Tuesday the start is 3, so the
        // hours run Mars, Sun, Venus, Mercury, Moon, Saturn, Jupiter and repeat; hour 24 gets (3 +
        // 23) mod 7 = 5, Venus.
        for(int i = 0; i < 24; i++) {
            planetHourList.add(new PlanetHour(c, i + 1, hourPlanetResources[hourIndex % 7], hoursBegins[i], hoursEnds[i]));
            hourIndex = hourIndex + 1;
        }

    }

    /**
     * Same steps as the storage constructor, with the sunrise, sunset and next sunrise given
     * directly in epoch milliseconds and no LocalStorage kept.
     */
    public AstroDay(Context c, long sr, long ss, long nss) {
        context = c;
        sunrise = sr;
        sunset = ss;
        nextSunrise = nss;

        hoursBegins = new Date[24];
        hoursEnds = new Date[24];

        planetHourList = new ArrayList<PlanetHour>();

        int dayIndex = getDayIndex();
        if (dayIndex == -1) {
            Toast.makeText(c, "Не правильный день", Toast.LENGTH_LONG).show();
            return;
        }

        dayPlanetResource = dayPlanetResources[dayIndex];

        int hourIndex = getHourPlanetStartIndex(dayIndex);
        if (hourIndex == -1) {
            Toast.makeText(c, "Не правильный час", Toast.LENGTH_LONG).show();
            return;
        }

        calculateHours();

        for(int i = 0; i < 24; i++) {
            planetHourList.add(new PlanetHour(c, i + 1, hourPlanetResources[hourIndex % 7], hoursBegins[i], hoursEnds[i]));
            hourIndex = hourIndex + 1;
        }

    }

    /**
     * Names the sunrise's weekday in English in the default time zone, so the day follows the
     * local date of its sunrise; -1 when no name matches.
     */
    public int getDayIndex() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        String dayOfTheWeek = sdf.format(sunrise);
        switch (dayOfTheWeek) {
            case "Monday":
                return 0;
            case "Tuesday":
                return 1;
            case "Wednesday":
                return 2;
            case "Thursday":
                return 3;
            case "Friday":
                return 4;
            case "Saturday":
                return 5;
            case "Sunday":
                return 6;
        }
        return -1;
    }

    public void calculateHours() {

        // Integer division drops up to 11 ms per span, so the twelfth day hour can end just before
        // sunset, and the night hours chain on from there rather than from sunset. Example:
        // sunrise 06:00 and sunset 18:00 give 3,600,000 ms per day hour.
        long dayHourLength = (sunset - sunrise)/(12);
        long nightHourLength = (nextSunrise - sunset)/(12);

        long startTime = sunrise;
        for(int i = 0; i < 12; i++) {
            hoursBegins[i] = new Date(startTime);
            hoursEnds[i] = new Date(startTime + dayHourLength);
            startTime = startTime + dayHourLength;
        }
        for (int i = 12; i < 24; i++) {
            hoursBegins[i] = new Date(startTime);
            hoursEnds[i] = new Date(startTime + nightHourLength);
            startTime = startTime + nightHourLength;
        }

    }

    public String getDayPlanetString() {
        return context.getResources().getString(dayPlanetResource);
    }
    public int getDayPlanetResource() {
        return dayPlanetResource;
    }

    public List<PlanetHour> getPlanetHourList() {
        return planetHourList;
    }

    public String getMainSunriseDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return sdf.format(this.sunrise);
    }

    public Calendar getMainSunriseDate() {
        Calendar res = Calendar.getInstance();
        res.setTimeInMillis(sunrise);
        return res;
    }

    public Calendar getMainSunsetDate() {
        Calendar res = Calendar.getInstance();
        res.setTimeInMillis(sunset);
        return res;
    }

    public Calendar getNextSunriseDate() {
        Calendar res = Calendar.getInstance();
        res.setTimeInMillis(nextSunrise);
        return res;
    }

    public String getDayLengthString() {
        long dayLength = sunset - sunrise;
        return parseLength(dayLength);
    }

    public String getDayHourLengthString() {
        long dayLength = (sunset - sunrise) / 12;
        return parseLength(dayLength);
    }

    public String getNightLengthString() {
        long nightLength = nextSunrise - sunset;
        return parseLength(nightLength);
    }

    public String getNightHourLengthString() {
        long nightHourLength = (nextSunrise - sunset) / 12;
        return parseLength(nightHourLength);
    }

    /**
     * Turns milliseconds into HH:mm:ss, dropping the milliseconds and padding each field to two
     * digits; hours do not wrap at 24. Example: 45,296,000 ms is 45,296 s, which gives 12 h, 34
     * min and 56 s, so "12:34:56".
     */
    public String parseLength(long dayLength) {
        long dayL = dayLength/1000;
        String dayLengthString;
        long dayLengthHours = dayL/60/60;
        dayLengthString = String.valueOf(dayLengthHours);
        if (dayLengthString.length() == 1)
            dayLengthString = "0" + dayLengthString;
        long dayLengthMinutes = (dayL/60) % 60;
        dayLengthString = dayLengthString + ":";
        String tempMinutesString = String.valueOf(dayLengthMinutes);
        if (tempMinutesString.length() == 1)
            tempMinutesString = "0" + tempMinutesString;
        dayLengthString += tempMinutesString;
        long dayLengthSeconds = dayL % 60;
        String tempSecondsString = String.valueOf(dayLengthSeconds);
        if (tempSecondsString.length() == 1)
            tempSecondsString = "0" + tempSecondsString;
        dayLengthString += ":" + tempSecondsString;
        return dayLengthString;
    }

    public boolean isValid() {
        if (sunrise == 0 && sunset == 0 && nextSunrise == 0)
            return false;

        return true;
    }

    @Nullable
    public PlanetHour getCurrent(Calendar calendar) {
        // Returns the first of the 24 hours whose start is not after the moment and whose end is
        // after it. A moment in the same minute as an hour's start also counts, even a few seconds
        // early. Expects the full list; returns null when no hour matches.
        for(int i = 0; i < 24; i++) {
            PlanetHour hour = planetHourList.get(i);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);
            if (calendar.after(hour.getHourBeginCalendar()) || sdf.format(calendar.getTime()).equals(sdf.format(hour.getHourBegin()))) {
                if(calendar.before(hour.getHourEndCalendar())) return hour;
            }
        }
        return null;
    }

    public ArrayAdapter getHourListArrayAdapter() {
        return null;
    }


    /**
     * Offsets into hourPlanetResources for Monday 0 to Sunday 6; for example, Thursday 3 gives 2,
     * Jupiter.
     */
    public int getHourPlanetStartIndex(int dayIndex) {
        switch (dayIndex) {
            case 0:
                return 0;
            case 1:
                return 3;
            case 2:
                return 6;
            case 3:
                return 2;
            case 4:
                return 5;
            case 5:
                return 1;
            case 6:
                return 4;
        }
        return -1;
    }
}
