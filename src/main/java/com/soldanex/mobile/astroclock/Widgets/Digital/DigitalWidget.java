/*
 * Shows a home-screen widget with the current planetary hour, the next three hours, the weekday
 * planet, the saved city and a clock in the saved time zone. Any broadcast reaching the provider
 * ends in onUpdate, which forwards all of its widget ids to ChangeReceiver with ACTION_UPDATE
 * instead of drawing anything. updateWidget builds the views from the AstroDay that
 * AstroDayProvider supplies, then uses setAlarmManager to ask for the next refresh. That refresh
 * comes at the start of the next planetary hour, found by getNextHourDate, or two minutes later
 * when no day or hour is found.
 */
package com.soldanex.mobile.astroclock.Widgets.Digital;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.soldanex.mobile.astroclock.Core.AstroDay;
import com.soldanex.mobile.astroclock.Core.AstroDayProvider;
import com.soldanex.mobile.astroclock.Core.LocalTime;
import com.soldanex.mobile.astroclock.Core.PlanetHour;
import com.soldanex.mobile.astroclock.Core.SharedParameters;
import com.soldanex.mobile.astroclock.MainActivity;
import com.soldanex.mobile.astroclock.R;
import com.soldanex.mobile.astroclock.UpdateService.ChangeReceiver;
import com.soldanex.mobile.astroclock.UpdateService.Regular;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class DigitalWidget extends AppWidgetProvider {

    /**
     * Holds the day computed by the latest updateWidget call; each call overwrites it, while
     * getNextHourDate works on its own local copy.
     */
    private AstroDay astroDay = null;

    public static String LOG_TAG = "my_logs_digital_widget";

    /**
     * Every broadcast this provider receives, whatever its action, is turned into an onUpdate over
     * all of its widget ids once the base class has handled it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, DigitalWidget.class));
        onUpdate(context, manager, ids);
    }

    /**
     * Ignores the ids passed in and re-reads all ids of this provider, so one broadcast to
     * ChangeReceiver covers every placed widget; no views are drawn here.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
        Log.e(LOG_TAG, "onUpdate");
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, DigitalWidget.class));
        Intent intent = new Intent(context.getApplicationContext(), ChangeReceiver.class);
        intent.setAction(ChangeReceiver.ACTION_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.e(LOG_TAG, "updating start...");
        LocalTime localTimeObject = new LocalTime(context);
        Calendar localTime = localTimeObject.getLocalTime();
        SharedParameters parameters = new SharedParameters(context);
        // Built without a time zone, so hour begin times are printed in the device's default zone.
        DateFormat sdf = new SimpleDateFormat("HH:mm");

        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_digital);

        widgetView.setTextViewText(R.id.hours, context.getString(R.string.hours));
        widgetView.setTextViewText(R.id.w_now, context.getString(R.string.w_now));
        widgetView.setTextViewText(R.id.day, context.getString(R.string.day));

        // Calls the view's setTimeZone method through RemoteViews so the clock follows the saved
        // zone id rather than the device zone.
        widgetView.setString(R.id.textClock, "setTimeZone", parameters.timeZoneId);

        widgetView.setTextViewText(R.id.place, parameters.city);

        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the root view opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        widgetView.setOnClickPendingIntent(R.id.widget, pendingIntent);

        // A null result means no day could be computed; the labels, city and click target set
        // above are still published in that case.
        astroDay = AstroDayProvider.smartProvide(localTime, parameters.lat, parameters.lng, context, true);
        // Without data, a retry is scheduled 120000 ms (two minutes) ahead and the partly filled
        // view is pushed.
        if (astroDay == null) {

//            make alarm after 2 minutes
            setAlarmManager(context, appWidgetManager,
                    System.currentTimeMillis() + 120000L);

            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
            return;
        }
        // Reads the local time again after the provider call, so the hour lookup sees the time
        // after any delay that call caused.
        localTime = localTimeObject.getLocalTime();
        int currentHour = findCurHourI(astroDay, localTime);
        // -1 means no entry of the list covers now; the same two-minute retry applies.
        if (currentHour == -1) {

//            make alarm after 2 minutes
            setAlarmManager(context, appWidgetManager,
                    System.currentTimeMillis() + 120000L);

            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
            return;
        }

        List<PlanetHour> hours = astroDay.getPlanetHourList();
        Regular regular = new Regular(context);

        // The weekday shown is that of the day's main sunrise, not of the current moment, so it
        // can differ from the calendar date around midnight.
        widgetView.setTextViewText(R.id.weekday, new SimpleDateFormat("EEE", Locale.getDefault())
                .format(astroDay.getMainSunriseDate().getTime()));

        int planetRes = astroDay.getDayPlanetResource();
        widgetView.setImageViewResource(R.id.ivWeekday, regular.getBigIconResourceFromPlanetResource(planetRes));

        widgetView.setTextViewText(R.id.curHour, sdf.format(hours.get(currentHour).getHourBegin()));

        planetRes = hours.get(currentHour).getHourPlanetResource();
        widgetView.setImageViewResource(R.id.ivCurHour, regular.getBigIconResourceFromPlanetResource(planetRes));

        // The list holds 24 hours, so slots past the last index are blanked with a transparent
        // image and empty text; for example currentHour 22 fills nextHour1 from index 23 and
        // blanks nextHour2 and nextHour3.
        if (currentHour + 1 < 24) {
            String timeTxt = sdf.format(hours.get(currentHour + 1).getHourBegin());
            planetRes = hours.get(currentHour + 1).getHourPlanetResource();
            widgetView.setImageViewResource(R.id.ivNextHour1, regular.getBigIconResourceFromPlanetResource(planetRes));
            widgetView.setTextViewText(R.id.nextHour1, timeTxt);
        } else {
            widgetView.setImageViewResource(R.id.ivNextHour1, R.color.colorTransparent);
            widgetView.setTextViewText(R.id.nextHour1, "");
        }

        if (currentHour + 2 < 24) {
            String timeTxt = sdf.format(hours.get(currentHour + 2).getHourBegin());
            planetRes = hours.get(currentHour + 2).getHourPlanetResource();
            widgetView.setImageViewResource(R.id.ivNextHour2, regular.getBigIconResourceFromPlanetResource(planetRes));
            widgetView.setTextViewText(R.id.nextHour2, timeTxt);
        } else {
            widgetView.setImageViewResource(R.id.ivNextHour2, R.color.colorTransparent);
            widgetView.setTextViewText(R.id.nextHour2, "");
        }

        if (currentHour + 3 < 24) {
            String timeTxt = sdf.format(hours.get(currentHour + 3).getHourBegin());
            planetRes = hours.get(currentHour + 3).getHourPlanetResource();
            widgetView.setImageViewResource(R.id.ivNextHour3, regular.getBigIconResourceFromPlanetResource(planetRes));
            widgetView.setTextViewText(R.id.nextHour3, timeTxt);
        } else {
            widgetView.setImageViewResource(R.id.ivNextHour3, R.color.colorTransparent);
            widgetView.setTextViewText(R.id.nextHour3, "");
        }

        // Broadcasts CHANGE_ACTION with no extras before the alarm is set and the view is
        // published.
        context.sendBroadcast(new Intent(ChangeReceiver.CHANGE_ACTION));

//        Set alarm at first minute of next planet hour
        setAlarmManager(context, appWidgetManager, getNextHourDate(context).getTime());

        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    /**
     * Finds when the next planetary hour begins, as a Date in phone time; updateWidget uses its
     * millis as the alarm time.
     */
    public Date getNextHourDate(Context context) {
        LocalTime localTime = new LocalTime(context);
        Calendar localDateTime = localTime.getLocalTime();

        SharedParameters parameters = new SharedParameters(context);
        AstroDay astroDay = AstroDayProvider.smartProvide(localDateTime, parameters.lat, parameters.lng, context, true);

        localDateTime = localTime.getLocalTime();
        // getCurrent may return null, which is handled together with the last-hour case below.
        PlanetHour currentPH = astroDay.getCurrent(localDateTime);

        Date nextPHBegin;
        // Indexing the list by the current hour number picks the following entry when hour numbers
        // count from 1, so hour 5 yields the begin of index 5, the sixth hour.
        if (currentPH != null && currentPH.getHourNumber() != 24) {
            nextPHBegin = astroDay.getPlanetHourList().get(currentPH.getHourNumber()).getHourBegin();
        } else {
            // Asks the provider again with the same time and coordinates and takes the first hour
            // of the day it returns.
            AstroDay nextAstroDay = AstroDayProvider.smartProvide(localDateTime, parameters.lat, parameters.lng, context, true);
            nextPHBegin = nextAstroDay.getPlanetHourList().get(0).getHourBegin();

//            date of next day can't be earlier than date of this day
            if (astroDay.getPlanetHourList().get(23).getHourBegin().after(nextPHBegin)) {
                // Falls back to the end of this day's last hour when the other day's first hour
                // starts before that hour, so the result never points back inside the current day.
                nextPHBegin = astroDay.getPlanetHourList().get(23).getHourEnd();
            }
        }

        Calendar nextPhBeginLocalDate = localTime.getLocalTime();
        nextPhBeginLocalDate.setTime(nextPHBegin);
        // The local calendar receives the chosen instant and is then converted to the phone's
        // clock.
        Calendar date = localTime.convertLocalToPhone(nextPhBeginLocalDate);

        return date.getTime();
    }

    /**
     * Returns the index of the first of the 24 hours whose span contains now, or -1 if none does.
     */
    public int findCurHourI(AstroDay astroDay, Calendar now) {
        List<PlanetHour> hours = astroDay.getPlanetHourList();
        for (int i = 0; i < 24; i++) {
            //compare dates
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            Calendar firstDate = Calendar.getInstance();
            firstDate.setTime(hours.get(i).getHourBegin());
            Calendar secondDate = Calendar.getInstance();
            secondDate.setTime(hours.get(i).getHourEnd());
            // An hour also matches when now lies in the same minute as its begin, even a little
            // before it: with begin 06:12:40 and now 06:12:10 both format as 06:12, so index i is
            // chosen as long as now is before the end.
            if (now.after(firstDate) || sdf.format(now.getTime()).equals(sdf.format(firstDate.getTime()))) {
                if (now.before(secondDate)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Schedules a single ACTION_UPDATE broadcast to ChangeReceiver carrying all current widget ids
     * at the given wall-clock millis.
     */
    private void setAlarmManager(Context context, AppWidgetManager appWidgetManager, long inMillis) {
        //set alarm
        Intent intentToBeDone = new Intent(context, ChangeReceiver.class);
        intentToBeDone.setAction(ChangeReceiver.ACTION_UPDATE);
        intentToBeDone.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()))
        );

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, refreshing its extras
        // with the latest ids.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intentToBeDone, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm for the same PendingIntent replaces any earlier one, so only the latest
        // scheduled refresh stays; RTC does not wake a sleeping device.
        alarmManager.set(AlarmManager.RTC, inMillis, alarmIntent);
    }
}
