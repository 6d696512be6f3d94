/*
 * Checks how choosing a place changes the app: MainActivity's map label starts MapActivity,
 * coordinates typed there are saved to MAP_SHARED_PREFERENCES, and the clock, its city and the
 * saved zone follow. place() reads that same file throughout, so assertions see what the app
 * wrote. Invalid entries must leave the saved place and the city unchanged, and with both location
 * providers off the start-up dialog must lead to the system location settings.
 */
package com.soldanex.mobile.astroclock;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;

import com.soldanex.mobile.astroclock.AlarmService.AlarmSetter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        AppHost.close(controller);
    }

    /**
     * Reading the file the place code writes checks what was saved, independent of what the screen
     * shows.
     */
    private SharedPreferences place() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MAP_SHARED_PREFERENCES", 0);
    }

    /** The map label opens the place screen; what it saves is entered as a user types it. */
    private MapActivity openPlaceScreen(MainActivity activity, String lat, String lng) {
        activity.findViewById(R.id.map).performClick();
        // Robolectric only records the started intent, so the place screen is then built from it
        // by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        ((EditText) map.findViewById(R.id.map_latitude)).setText(lat);
        ((EditText) map.findViewById(R.id.map_longitude)).setText(lng);
        // Saving with the typed text; callers tell acceptance from refusal by whether the screen
        // finishes.
        map.findViewById(R.id.map_save).performClick();
        return map;
    }

    @Test
    public void choosingAnotherPlaceRebuildsTheClockForIt() throws Exception {
        controller = AppHost.launchWithHours(50.08, 14.42);
        MainActivity activity = controller.get();
        // the first fix filled the saved place
        assertEquals(50.08f, place().getFloat("SP_SAVED_LOCATION_LATITUDE", 999), 0.001);
        // Prague's first-hour interval is kept to tell when the list has been rebuilt for the new
        // place.
        String pragueFirstHour = AppHost.text(AppHost.hourList(activity).getAdapter().getView(0, null, AppHost.hourList(activity)), R.id.list_interval_time_text);

        // an alarm rule made in Prague (the Sun's hours)
        AlarmSetter alarms = new AlarmSetter(activity);
        alarms.findAlarms(new com.soldanex.mobile.astroclock.Core.LocalTime(activity).getLocalTime(), 0, 0, 5, 0, "sun");

        MapActivity map = openPlaceScreen(activity, "-33.87", "151.21");
        // Valid coordinates close the place screen.
        assertTrue(map.isFinishing());
        // All four conditions must hold together; the interval check keeps the wait from ending
        // while the old Prague list is still shown.
        AppHost.idleUntil(() -> AppHost.hoursShown(activity)
                && AppHost.text(activity, R.id.city_text).equals("Sydney, Australia")
                && "Australia/Sydney".equals(place().getString("SP_SAVED_LOCATION_TIME_ZONE", ""))
                && !pragueFirstHour.equals(AppHost.text(AppHost.hourList(activity).getAdapter().getView(0, null, AppHost.hourList(activity)), R.id.list_interval_time_text)), 60000);
        assertEquals(-33.87f, place().getFloat("SP_SAVED_LOCATION_LATITUDE", 999), 0.001);
        // the rule now belongs to the new place
        AppHost.idleUntil(() -> {
            // Column 6 of the rules cursor holds the place name; the rule is moved in the
            // background, hence the polling for up to 30 s.
            android.database.Cursor rules = alarms.getAllAlarmsCursor();
            return rules.moveToFirst() && rules.getString(6).equals("Sydney, Australia");
        }, 30000);
    }

    @Test
    public void refusedEntriesChangeNothing() throws Exception {
        controller = AppHost.launchWithHours(50.08, 14.42);
        MainActivity activity = controller.get();
        // Empty latitude, a non-numeric one, latitude below -90 and longitude above 180 must each
        // be refused with the wrong_coordinates toast, leaving the screen open.
        for (String[] entry : new String[][]{{"", "151.21"}, {"north", "151.21"}, {"-91", "151.21"}, {"-33.87", "181"}}) {
            MapActivity map = openPlaceScreen(activity, entry[0], entry[1]);
            assertEquals(activity.getString(R.string.wrong_coordinates), ShadowToast.getTextOfLatestToast());
            assertTrue(!map.isFinishing());
        }
        // After all four refusals the saved latitude is still Prague's.
        assertEquals(50.08f, place().getFloat("SP_SAVED_LOCATION_LATITUDE", 999), 0.001);
        assertEquals("Prague, Czechia", AppHost.text(activity, R.id.city_text));
    }

    @Test
    public void withLocationOffTheDialogOffersTheSettings() throws Exception {
        // Server and permissions are set up by hand because this test builds the activity itself,
        // not through AppHost.launch.
        AppHost.startWebStandIn();
        AppHost.grantPermissions();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // With both providers off no fix can arrive, so the app asks for location to be switched
        // on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            String switchOn = controller.get().getString(R.string.switch_on);
            // The dialog appears after start-up, so the test polls, matching the positive button's
            // switch_on text to pick this dialog out from any other.
            AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && switchOn.equals(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()), 10000);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The click must start an activity with the location source settings action.
            Intent settings = shadowOf(controller.get()).getNextStartedActivity();
            assertNotNull(settings);
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        } finally {
            // a place lets the app's waiting timer thread go on and end
            place().edit().putFloat("SP_SAVED_LOCATION_LATITUDE", 50.08f).putFloat("SP_SAVED_LOCATION_LONGITUDE", 14.42f).commit();
        }
    }
}
