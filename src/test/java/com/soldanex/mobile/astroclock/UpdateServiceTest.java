/*
 * Robolectric tests that launch the main activity at given coordinates through AppHost, then check
 * what the app shows outside its own screen: the status-bar notification with id 1, the digital
 * home-screen widget, and the alarms scheduled for ChangeReceiver and AlarmReceiver. Each test
 * reads the expected text from the activity's own views and compares it with the notification, the
 * widget or an alarm's trigger time. startAt fills the controller and activity fields, and
 * tearDown closes the controller. Preferences written to the default shared preferences are read
 * by the Regular update that a test calls directly. Background work is awaited with
 * AppHost.idleUntil and a time limit in milliseconds.
 */
package com.soldanex.mobile.astroclock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.soldanex.mobile.astroclock.AlarmService.AlarmReceiver;
import com.soldanex.mobile.astroclock.AlarmService.AlarmSetter;
import com.soldanex.mobile.astroclock.UpdateService.BootReceiver;
import com.soldanex.mobile.astroclock.UpdateService.ChangeReceiver;
import com.soldanex.mobile.astroclock.UpdateService.Regular;
import com.soldanex.mobile.astroclock.Widgets.Digital.DigitalWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    /**
     * Set by startAt and replaced in the first test by a rebuilt activity, so tearDown closes
     * whichever controller the field holds last.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The Robolectric application; the notification, alarm and widget services all come from it,
     * so every test and helper sees the same shadows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppHost.close(controller);
    }

    private void startAt(double lat, double lng) throws Exception {
        controller = AppHost.launchWithHours(lat, lng);
        activity = controller.get();
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Only the first matching alarm is looked at, and null means none is scheduled for that
     * receiver and action, which the null checks below rely on.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver, String action) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = AppHost.alarmsFor(receiver, action);
        return alarms.isEmpty() ? null : alarms.get(0);
    }

    @Test
    public void theNotificationShowsTheCurrentHourAndTheNextIsArmed() throws Exception {
        startAt(-33.87, 151.21);
        // Waits up to 30000 ms, because the notification appears only after the app has built the
        // day's hours.
        AppHost.idleUntil(() -> shadowOf(notifications()).getNotification(1) != null, 30000);
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals(AppHost.text(activity, R.id.hour_planet_text), notification.extras.getString(Notification.EXTRA_TITLE));
        String number = AppHost.text(activity, R.id.hour_number_text);
        String content = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The hour number must appear between a slash and a comma, so hour number 7 needs "/7, "
        // somewhere in the text.
        assertTrue(content, content.contains("/" + number + ", "));
        // the chain: the next CHANGE_ACTION comes at the end of this hour (the interval's end)
        ShadowAlarmManager.ScheduledAlarm next = alarmFor(ChangeReceiver.class, ChangeReceiver.CHANGE_ACTION);
        // The last five characters are read as an HH:mm end time, such as 18:42, and are formatted
        // in Sydney time to match the coordinates given to startAt.
        String end = content.substring(content.length() - 5);
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        clock.setTimeZone(java.util.TimeZone.getTimeZone("Australia/Sydney"));
        assertEquals(end, clock.format(new java.util.Date(next.triggerAtTime)));

        // a restart clears the notification; a new main screen brings it back at once
        notifications().cancelAll();
        AppHost.close(controller);
        // setup() creates, starts and resumes a fresh main activity; the wait below shows it posts
        // the notification again without any other call.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idleUntil(() -> shadowOf(notifications()).getNotification(1) != null, 20000);

        // switched off: the notification goes, the chain stays
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("status_bar", "off").commit();
        // Runs the update directly rather than through an alarm, so the assertions below see its
        // effect at once.
        new Regular(context).update(false);
        assertNull(shadowOf(notifications()).getNotification(1));
        // Turning the notification off must not break the chain: the ChangeReceiver alarm is still
        // scheduled.
        assertTrue(alarmFor(ChangeReceiver.class, ChangeReceiver.CHANGE_ACTION) != null);
    }

    @Test
    public void withNoPlaceYetAnUpdateArmsNothing() throws Exception {
        // No activity is launched, so the update runs before any place has been set through
        // startAt.
        AppHost.startWebStandIn();
        // with the status bar off too, no day can be built for a place not yet known
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("status_bar", "off").commit();
        new Regular(context).update(false);
        assertNull(alarmFor(ChangeReceiver.class, ChangeReceiver.CHANGE_ACTION));
    }

    @Test
    public void theWidgetShowsCityDayAndHours() throws Exception {
        startAt(50.08, 14.42);
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // Registers a widget instance so that the update broadcast below has a view to fill, which
        // is found again by this id.
        int id = shadowOf(widgets).createWidget(DigitalWidget.class, R.layout.widget_digital);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, DigitalWidget.class));
        // The current-hour text being non-empty marks the end of the widget's update.
        AppHost.idleUntil(() -> !AppHost.text(shadowOf(widgets).getViewFor(id), R.id.curHour).isEmpty(), 30000);
        View widget = shadowOf(widgets).getViewFor(id);
        // Matches the formatted address that WebApiStandIn's table gives for Prague, city name
        // then country.
        assertEquals("Prague, Czechia", AppHost.text(widget, R.id.place));
        // the weekday of the day's sunrise, which the clock tab's first hour begins with
        String sunrise = AppHost.text(AppHost.hourList(activity).getAdapter().getView(0, null, AppHost.hourList(activity)), R.id.list_hour_begin_date);
        // The sunrise date is parsed as dd.MM.yyyy and formatted as a short weekday in the default
        // locale, the same locale the widget is expected to use, for example Mon under English.
        assertEquals(new SimpleDateFormat("EEE", Locale.getDefault()).format(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(sunrise)),
                AppHost.text(widget, R.id.weekday));
        String current = AppHost.text(widget, R.id.curHour);
        String next = AppHost.text(widget, R.id.nextHour1);
        // The next hour may be blank, but when it is shown it must differ from the current one.
        assertTrue(current + " " + next, next.isEmpty() || next.compareTo(current) != 0);
        // it is renewed at the hour's end
        assertTrue(alarmFor(ChangeReceiver.class, ChangeReceiver.ACTION_UPDATE) != null);
    }

    @Test
    public void afterBootStoredAlarmsAreSetAgain() throws Exception {
        startAt(50.08, 14.42);
        // Schedules an AlarmReceiver alarm for the current local time; the numeric arguments and
        // "sun" are passed as they stand.
        new AlarmSetter(activity).findAlarms(new com.soldanex.mobile.astroclock.Core.LocalTime(activity).getLocalTime(), 0, 0, 5, 0, "sun");
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(AlarmReceiver.class, null);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        assertNull(alarmFor(AlarmReceiver.class, null));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, BootReceiver.class));
        AppHost.idleUntil(() -> alarmFor(AlarmReceiver.class, null) != null, 30000);
        // Trigger times are compared in whole minutes (ms divided by 60000), so a time the boot
        // receiver computes again may differ by seconds within the same minute.
        assertEquals(alarm.triggerAtTime / 60000, alarmFor(AlarmReceiver.class, null).triggerAtTime / 60000);
    }
}
