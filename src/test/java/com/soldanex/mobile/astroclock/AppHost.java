package com.soldanex.mobile.astroclock;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import webapi.WebApiStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's and the user's part for the app under Robolectric: the web stand-in, the
 * granted permissions, the location fix, and waiting on the main looper.
 */
public class AppHost {

    /** Starts the web stand-in once per JVM and points the app's base URLs at it. */
    public static void startWebStandIn() throws IOException {
        // the device plays any sound it is given, for a second
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        if (System.getProperty("astroclock.sun_url") == null) {
            String url = "http://127.0.0.1:" + WebApiStandIn.start(0).getAddress().getPort() + "/";
            System.setProperty("astroclock.sun_url", url);
            System.setProperty("astroclock.maps_url", url);
        }
    }

    /** The device's player cannot prepare a file that was deleted, as on a phone. */
    @Implements(android.media.MediaPlayer.class)
    public static class DeletedFiles extends ShadowMediaPlayer {
        @Implementation
        protected void prepare() {
            if ("file".equals(getSourceUri().getScheme())) {
                AppHost.<RuntimeException>raise(new IOException("Prepare failed.: status=0x1"));
            }
            super.prepare();
        }
    }

    /** Throws a checked exception where the shadowed method may throw it. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> void raise(Exception e) throws E {
        throw (E) e;
    }

    /** Each player that the app creates from now on; as on a phone, a call in a wrong state throws. */
    public static List<ShadowMediaPlayer> players() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        return players;
    }

    /** The user grants what MainActivity asks for. */
    public static void grantPermissions() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.VIBRATE, Manifest.permission.GET_ACCOUNTS,
                "com.google.android.providers.gsf.permission.READ_GSERVICES");
        // MainActivity checks location with pid 0 and uid 0 (root), which a device always grants.
        shadowOf(application).grantPermissions(0, 0, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Grants what MainActivity asks for, starts it and gives it one location fix. */
    public static ActivityController<MainActivity> launch(double latitude, double longitude) throws IOException {
        startWebStandIn();
        grantPermissions();
        Application application = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) application.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        return controller;
    }

    /**
     * Launches at a place and waits, on the clock tab, until its hours are shown. Built near an
     * hour's change, they are built again once it has passed, so no test runs across one.
     */
    public static ActivityController<MainActivity> launchWithHours(double latitude, double longitude) throws IOException {
        ActivityController<MainActivity> controller = launch(latitude, longitude);
        MainActivity activity = controller.get();
        openTab(activity, 0);
        idleUntil(() -> hoursShown(activity), 60000);
        idleUntil(() -> !text(activity, R.id.time_to_next_hour_text).equals("00:00:00"), 10000);
        if (nearAnHourChange(activity)) {
            idleUntil(() -> !nearAnHourChange(activity) && !activity.createHourList.isAlive(), 200000);
            ListAdapter built = hourList(activity).getAdapter();
            activity.findViewById(R.id.now).performClick();
            idleUntil(() -> hourList(activity).getAdapter() != built && hoursShown(activity), 60000);
        }
        return controller;
    }

    /** The current hour ends within 90 s, or began in this minute. */
    private static boolean nearAnHourChange(MainActivity activity) {
        ListView list = hourList(activity);
        View current = list.getAdapter().getView(Integer.parseInt(text(activity, R.id.hour_number_text)) - 1, null, list);
        return text(activity, R.id.time_to_next_hour_text).compareTo("00:01:30") < 0
                || text(activity, R.id.local_time_text).equals(text(current, R.id.list_interval_time_text).substring(0, 5));
    }

    /** The user opens the search tab, which shows the current hour. */
    public static void openSearchTab(MainActivity activity) {
        openTab(activity, 1);
        idleUntil(() -> !text(activity, R.id.search_main_date).isEmpty(), 10000);
    }

    /** The alarms scheduled for a receiver, with the given action (any action when null). */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver, String action) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName()) && (action == null || action.equals(intent.getAction()))) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Its time comes: the alarm manager delivers it and drops it. */
    public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).fireAlarm(alarm);
    }

    /** Stops the app's timers and its month loading, so the next test starts clean. */
    public static void close(ActivityController<MainActivity> controller) throws InterruptedException {
        if (controller == null) {
            return;
        }
        MainActivity.isInterrupted = true;
        Thread builder = controller.get().createHourList;
        controller.pause().stop().destroy();
        if (builder != null) {
            builder.join(30000);
        }
    }

    /** Runs the main looper until the condition holds; the app's threads post to it. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static ListView hourList(MainActivity activity) {
        return activity.findViewById(R.id.hours_list_view);
    }

    /** The user opens a tab (0 clock, 1 search, 2 alarm, 3 book). */
    public static void openTab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True once the clock tab shows 24 hours for the saved city. */
    public static boolean hoursShown(MainActivity activity) {
        ListView list = hourList(activity);
        return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 24
                && text(activity, R.id.city_text).length() > 0;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The clock screen as text: header, lengths and the 24 rows, the current one marked. */
    public static String clockScreen(MainActivity activity) {
        StringBuilder out = new StringBuilder("Tabs:");
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append(tabs.getTabAt(i).isSelected() ? " [" : " ").append(tabs.getTabAt(i).getText()).append(tabs.getTabAt(i).isSelected() ? "]" : "");
        }
        out.append("\nCity: ").append(text(activity, R.id.city_text)).append('\n')
                .append("Day: ").append(text(activity, R.id.day_name_text)).append(", ").append(text(activity, R.id.day_planet_text)).append('\n')
                .append("Hour: ").append(text(activity, R.id.hour_number_text)).append(", ").append(text(activity, R.id.hour_planet_text)).append('\n')
                .append("Local time: ").append(text(activity, R.id.local_time_text))
                .append(", next hour in ").append(text(activity, R.id.time_to_next_hour_text)).append('\n');
        for (int id : new int[]{R.id.day_length_text, R.id.night_length_text, R.id.day_hour_length_text, R.id.night_hour_length_text}) {
            out.append(text(activity, id)).append('\n');
        }
        ListView list = hourList(activity);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            boolean current = row.getBackground() instanceof android.graphics.drawable.ColorDrawable
                    && ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor() == activity.getColor(R.color.selected_hour);
            out.append(current ? "> " : "  ").append(text(row, R.id.list_hour_number_text)).append("  ")
                    .append(text(row, R.id.list_hour_planet_text)).append("  ")
                    .append(text(row, R.id.list_interval_time_text)).append('\n');
        }
        return out.toString();
    }
}
