/*
 * Keeps the clock screen in step with the current time, using a SimpleAdapter whose first 24 items
 * are maps describing consecutive planetary hours by interval, begin and end date, planet, planet
 * id and number. Most queries clone the given time into the default zone, walk those 24 maps and
 * test each with checkParsableInterval, which rebuilds the hour's begin and end as Calendars from
 * the map strings. setUpdateTasks runs one refresh pass on the UI thread; it updates the activity
 * header, the fragment's list and its scroll, and records in nextHour and nextHourNumber when the
 * current hour ends. The constructor and reset both end with such a pass, and once the last of the
 * 24 hours has run out the pass broadcasts ACTION_NEW_CITY instead.
 */
package com.soldanex.mobile.astroclock.Screens.ClockScreen;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.soldanex.mobile.astroclock.Core.AstroDay;
import com.soldanex.mobile.astroclock.Core.LocalTime;
import com.soldanex.mobile.astroclock.Core.PlanetStandardization;
import com.soldanex.mobile.astroclock.Core.TimeStandardization;
import com.soldanex.mobile.astroclock.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;

public class UpdateClockData {

    /**
     * Broadcast action sent when the 24th hour is over, that is, when the loaded hours hold
     * nothing for the current time.
     */
    public static final String ACTION_NEW_CITY = "com.soldanex.mobile.astroclock.ACTION_NEW_CITY";

    /**
     * Map keys; they must match the keys of the maps inside the adapter, and HOUR_PLANET_ID must
     * hold an Integer because updatePlanetAndNumber casts it to int.
     */
    public String HOUR_NUMBER = "HOUR_NUMBER";
    public String HOUR_PLANET = "HOUR_PLANET";
    public String HOUR_INTERVAL = "HOUR_INTERVAL";
    public String HOUR_BEGIN_DATE = "HOUR_BEGIN_DATE";
    public String HOUR_END_DATE = "HOUR_END_DATE";
    public String HOUR_PLANET_ID = "HOUR_PLANET_ID";
    /**
     * 1-based number of the hour that held the time last checked by updateTimeToNextHour or
     * getCurrentHourNumber; it keeps its old value when no row matches, and no method sets it back
     * to 0.
     */
    int nextHourNumber = 0;
    public static final String LOG_TAG = "My_logs_error";

    NotificationManager notificationManager;
    Notification notification;

    Activity activity;
    SimpleAdapter simpleAdapter;
    AstroDay astroDay;
    View clockView;
    ClockFragment clockFragment;

    /**
     * End of the current hour as found by findNextHour; the update pass compares it with the clock
     * to detect that the day is used up.
     */
    Calendar nextHour;

    Timer updateTimer = new Timer();


    /**
     * The references are stored first because setUpdateTasks at once runs a pass that reads all of
     * them.
     */
    public UpdateClockData(Activity activity, SimpleAdapter simpleAdapter, AstroDay astroDay, View clockView, ClockFragment clockFragment){
        this.activity = activity;
        this.simpleAdapter = simpleAdapter;
        this.astroDay = astroDay;
        this.clockView = clockView;
        this.clockFragment = clockFragment;

        setUpdateTasks();
    }

    public void updatePlanetAndNumber(Calendar updateTime){

        // Working on a clone leaves the caller's Calendar unchanged; setting the default zone
        // keeps the same instant and changes only how its fields read.
        Calendar realTime = (Calendar) updateTime.clone();
        realTime.setTimeZone(TimeZone.getDefault());

        TextView dayNameView = (TextView) activity.findViewById(R.id.day_name_text);
        TextView dayPlanetView = (TextView) activity.findViewById(R.id.day_planet_text);

        // EEE gives the abbreviated weekday name in the device locale.
        String dayOfWeek = new SimpleDateFormat("EEE", Locale.getDefault()).format(realTime.getTime());

        TextView hourPlanetView = (TextView) activity.findViewById(R.id.hour_planet_text);
        TextView hourNumberView = (TextView) activity.findViewById(R.id.hour_number_text);



        // The loop has no break, so if several rows match, the last one's planet and number stay
        // on screen; with no match the views keep their previous text.
        for (int i=0; i<24; i++){

            Map hourMap =(Map) simpleAdapter.getItem(i);

            //check time interval

            if (checkParsableInterval(realTime, hourMap)){

                //create instance of class PlanetStandardization to parse and set planet for Planet Text View
                PlanetStandardization planetStandardization = new PlanetStandardization(activity);
                //send to class planet string, planet id and get standardized string as result
                String standardizedPlanetString = planetStandardization.standardize(hourMap.get(HOUR_PLANET).toString(),(int) hourMap.get(HOUR_PLANET_ID));
                //set standardized values for view
                hourPlanetView.setText(standardizedPlanetString);
                planetStandardization.standardizeTypeface(hourPlanetView, 14, 18);

                hourNumberView.setText(hourMap.get(HOUR_NUMBER).toString());
            }

        }


        dayNameView.setText(dayOfWeek);

        //Null check prevents an error while the day data is being reset

        PlanetStandardization dayPlanetStandardization = new PlanetStandardization(activity);
        if (astroDay != null){
            dayPlanetView.setText(dayPlanetStandardization.standardize(astroDay.getDayPlanetString(), astroDay.getDayPlanetResource()));
            dayPlanetStandardization.standardizeTypeface(dayPlanetView, 14, 18);
        }

    }

    /**
     * Matching goes through findNextHour, and the result is the stored field, so a time that
     * matches no row returns whatever an earlier call left, or 1 if nothing has matched yet; a
     * match at index 4 makes the result 5.
     */
    public int getCurrentHourNumber(Calendar realTime) {

        Calendar currentTime = (Calendar) realTime.clone();
        currentTime.setTimeZone(TimeZone.getDefault());

        for (int i = 0; i < 24; i++) {

            Map hourMap = (Map) simpleAdapter.getItem(i);
            Calendar nextHour = findNextHour(currentTime, hourMap);
            if (nextHour != null) {
                nextHourNumber = i + 1;
            }
        }
        return (nextHourNumber == 0 ? 1 : nextHourNumber);
    }

    public String getCurrentHourDate(Calendar realTime) {
        Calendar defaultZoneTime = (Calendar) realTime.clone();
        defaultZoneTime.setTimeZone(TimeZone.getDefault());

        // Fallback when no row matches: the given time's own date as dd.MM.yyyy, formatted in the
        // default zone like the map dates.
        String currentHourString = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(realTime.getTime());

        for (int i=0; i<24; i++){

            Map hourMap = (Map) simpleAdapter.getItem(i);

            /*Here I check simpleAdapter for value which I can parse and compare with Calendar realTime in checkParsableInterval method*/
            if (checkParsableInterval(defaultZoneTime, hourMap)){
                currentHourString = hourMap.get(HOUR_BEGIN_DATE).toString();
                break;
            }

        }

        return currentHourString;
    }

    public String getDayPlanet() {

        return astroDay.getDayPlanetString();

    }

    public String getHourPlanet(Calendar realTime) {

        Calendar defaultZoneTime = (Calendar) realTime.clone();
        defaultZoneTime.setTimeZone(TimeZone.getDefault());

        // Stays empty when no row covers the time; otherwise the first matching row supplies the
        // planet.
        String currentHourPlanetString = "";

        for (int i=0; i<24; i++){

            Map hourMap = (Map) simpleAdapter.getItem(i);

            /*Here I check simpleAdapter for value which I can parse and compare with Calendar realTime in checkParsableInterval method*/
            if (checkParsableInterval(defaultZoneTime, hourMap)){
                currentHourPlanetString = hourMap.get(HOUR_PLANET).toString();
                break;
            }

        }

        return currentHourPlanetString;
    }

    public String getMainSunriseDate() {
        return astroDay.getMainSunriseDateString();
    }

    public String getHourInterval(Calendar realTime) {

        Calendar defaultZoneTime = (Calendar) realTime.clone();
        defaultZoneTime.setTimeZone(TimeZone.getDefault());

        String currentHourString = "";

        for (int i=0; i<24; i++){

            Map hourMap = (Map) simpleAdapter.getItem(i);

            /*Here I check simpleAdapter for value which I can parse and compare with Calendar realTime in checkParsableInterval method*/
            if (checkParsableInterval(defaultZoneTime, hourMap)){
                currentHourString = hourMap.get(HOUR_INTERVAL).toString();
                break;
            }

        }

        return currentHourString;
    }

    /**
     * Setting the adapter again makes the ListView rebuild every row from the adapter's current
     * data; without a clock view the call only writes a Crashlytics log entry.
     */
    public void updateMarkedField() {
        if (clockView != null) {
            ListView hourList = (ListView) clockView.findViewById(R.id.hours_list_view);
            hourList.setAdapter(simpleAdapter);
        } else
            Crashlytics.log("UpdateClockData: updateMarkedFiled(): clockView = null");

    }

    /**
     * scrollTo runs for every matching row, so the last match decides; with no match the
     * fragment's scroll stays as it was.
     */
    public void updateListPosition(Calendar realTime) {

        Calendar defaultZoneTime = (Calendar) realTime.clone();
        defaultZoneTime.setTimeZone(TimeZone.getDefault());

        //Fetch data from SimpleAdapter
        for (int i=0; i<24; i++){

            Map hourMap =(Map) simpleAdapter.getItem(i);

            //Check time interval
            if (checkParsableInterval(defaultZoneTime, hourMap))
                clockFragment.scrollTo(i);

        }
    }

    /**
     * Only a time strictly between an hour's begin and end updates nextHour and nextHourNumber;
     * otherwise both keep their earlier values.
     */
    public void updateTimeToNextHour(Calendar realTime) {
        Calendar defaultZoneTime = (Calendar) realTime.clone();
        defaultZoneTime.setTimeZone(TimeZone.getDefault());

        for (int i = 0; i < 24; i++) {

            Map hourMap = (Map) simpleAdapter.getItem(i);
            Calendar nextTime = findNextHour(defaultZoneTime, hourMap);
            if (nextTime != null) {

                //save next hour beginning time
                nextHourNumber = i + 1;
                nextHour = nextTime;
                String formatedTime = new SimpleDateFormat("HH:mm").format(nextHour.getTime());

                Log.e(LOG_TAG, "nextHour = " + formatedTime);

            }
        }
    }

    public Calendar getNextHourTime() {
        return nextHour;
    }

    /**
     * The test includes the whole begin minute and excludes the end, so a time in an hour's
     * starting minute counts as inside even if it falls just before the rebuilt begin time, and
     * the end instant already belongs to the next hour. The map's clock strings are read as
     * default-zone times, because Calendar.getInstance uses the default zone.
     */
    public boolean checkParsableInterval(Calendar realTime, Map<String, Object> map) {

        //use class TimeStandardization to parse and standardize planet hours
        String mapInterval = map.get(HOUR_INTERVAL).toString();
        TimeStandardization timeStandardization = new TimeStandardization(activity);
        String standardizedInterval = timeStandardization.standardizeInterval(mapInterval);

        // The standardized interval must hold the begin time in characters 0 to 4 and the end time
        // in 8 to 12, with three characters between them; a shorter string throws
        // StringIndexOutOfBoundsException.
        String beginHour = standardizedInterval.substring(0, 5);
        String endHour = standardizedInterval.substring(8, 13);

        String beginDate = map.get(HOUR_BEGIN_DATE).toString();
        String endDate = map.get(HOUR_END_DATE).toString();
        // Only year through second are set below, so both Calendars keep the milliseconds of the
        // moment getInstance ran.
        Calendar beginTime = Calendar.getInstance(Locale.ENGLISH);
        Calendar endTime = Calendar.getInstance(Locale.ENGLISH);

        //dates are dd.MM.yyyy, hours are HH:mm
        beginTime.set(
                Integer.parseInt(beginDate.substring(6, 10)),
                Integer.parseInt(beginDate.substring(3, 5)) - 1,
                Integer.parseInt(beginDate.substring(0, 2)),
                Integer.parseInt(beginHour.substring(0, 2)),
                Integer.parseInt(beginHour.substring(3, 5)),
                0);
        // Calendar months are zero-based, hence the minus one: a month part of 03 becomes month
        // index 2, as for beginTime above.
        endTime.set(
                Integer.parseInt(endDate.substring(6, 10)),
                Integer.parseInt(endDate.substring(3, 5)) - 1,
                Integer.parseInt(endDate.substring(0, 2)),
                Integer.parseInt(endHour.substring(0, 2)),
                Integer.parseInt(endHour.substring(3, 5)),
                0);

        DateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        // With a begin of 06:12 and an end of 07:05 on the same date, 06:12 matches through the
        // string comparison, 06:40 through after, and 07:05 fails before.
        return (realTime.after(beginTime) || format.format(beginTime.getTime()).equals(format.format(realTime.getTime()))) && realTime.before(endTime);

    }

    /**
     * Returns the hour's end, the moment the following hour starts, or null; the parsing mirrors
     * checkParsableInterval, so any change to the map string layout must be made in both.
     */
    public Calendar findNextHour(Calendar realTime, Map<String, Object> map) {

        String mapInterval = map.get(HOUR_INTERVAL).toString();

        TimeStandardization timeStandardization = new TimeStandardization(activity);
        String standardizedInterval = timeStandardization.standardizeInterval(mapInterval);

        String beginHour = standardizedInterval.substring(0, 5);
        String endHour = standardizedInterval.substring(8, 13);

        String beginDate = map.get(HOUR_BEGIN_DATE).toString();
        String endDate = map.get(HOUR_END_DATE).toString();



        Calendar beginTime = Calendar.getInstance(Locale.ENGLISH);
        Calendar endTime = Calendar.getInstance(Locale.ENGLISH);



        //dates are dd.MM.yyyy, hours are HH:mm
        beginTime.set(
                Integer.parseInt(beginDate.substring(6, 10)),
                Integer.parseInt(beginDate.substring(3, 5)) - 1,
                Integer.parseInt(beginDate.substring(0, 2)),
                Integer.parseInt(beginHour.substring(0, 2)),
                Integer.parseInt(beginHour.substring(3, 5)),
                0);
        endTime.set(
                Integer.parseInt(endDate.substring(6, 10)),
                Integer.parseInt(endDate.substring(3, 5)) - 1,
                Integer.parseInt(endDate.substring(0, 2)),
                Integer.parseInt(endHour.substring(0, 2)),
                Integer.parseInt(endHour.substring(3, 5)),
                0);

        // Strictly inside, unlike checkParsableInterval. The end stays in the default zone, like
        // the local time it is compared with.
        if (realTime.after(beginTime) && realTime.before(endTime)) {
            return endTime;
        } else
            return null;
    }

    //Reset references and next hour time
    public void reset(Activity activity, SimpleAdapter simpleAdapter, AstroDay astroDay, View clockView, ClockFragment clockFragment) {

        // References are replaced before updateTimeToNextHour reads the new adapter, and nextHour
        // is recomputed before setUpdateTasks, so the pass compares against the new day's end, not
        // the old one.
        this.activity = activity;
        this.simpleAdapter = simpleAdapter;
        this.astroDay = astroDay;
        this.clockView = clockView;
        this.clockFragment = clockFragment;

        LocalTime localTime = new LocalTime(activity);
        Calendar realTime = localTime.getLocalTime();
        updateTimeToNextHour(realTime);

        setUpdateTasks();

    }

    /**
     * Each call runs one pass; runOnUiThread runs it at once when already on the UI thread and
     * posts it otherwise, because the pass touches views.
     */
    public void setUpdateTasks(){

        class UpdateUi implements Runnable {

            @Override
            public void run() {

                LocalTime localTime = new LocalTime(activity);
                // The 2-second margin added next lets a pass that fires right at an hour boundary
                // be judged as inside the new hour.
                Calendar realTime = localTime.getLocalTime();

                //add a small time margin
                realTime.add(Calendar.SECOND, 2);

                //check if it need to change Astro Clock location
                if (nextHour != null && nextHourNumber == 24 && nextHour.before(realTime)){
                    // Once the end of hour 24 lies behind the clock, no adapter row can match, so
                    // the pass skips every view update and only sends this broadcast.
                    activity.sendBroadcast(new Intent(ACTION_NEW_CITY));
                } else {

                    // A fresh reading, with the same two-second margin, drives the refresh itself.
                    Calendar updateTime = localTime.getLocalTime();

                    //add a small time margin
                    updateTime.add(Calendar.SECOND, 2);

                    updatePlanetAndNumber(updateTime);

                    updateMarkedField();
                    // Recomputed on every pass so the check above sees the end of the hour that is
                    // current now.
                    updateTimeToNextHour(updateTime);

                    // The fragment gets the adapter before the scroll, because scrollTo only posts
                    // a selection once the fragment holds a list.
                    clockFragment.updateHourList(simpleAdapter);
                    updateListPosition(updateTime);

                }
            }
        }

        activity.runOnUiThread(new UpdateUi());

    }


}
