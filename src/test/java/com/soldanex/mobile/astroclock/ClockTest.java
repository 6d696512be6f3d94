package com.soldanex.mobile.astroclock;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    private static final String[] CHALDEAN = {"Saturn", "Jupiter", "Mars", "Sun", "Venus", "Mercury", "Moon"};
    private static final String[] DAY_PLANETS = {"Sun", "Moon", "Mars", "Mercury", "Jupiter", "Venus", "Saturn"};
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        AppHost.close(controller);
    }

    /** Sydney: the 24 hours of its day in its own time, the current one marked, lengths shown. */
    @Test
    public void showsThePlacesHoursWithTheCurrentOneMarked() throws Exception {
        controller = AppHost.launchWithHours(-33.87, 151.21);
        MainActivity activity = controller.get();
        AppHost.idleUntil(() -> !AppHost.text(activity, R.id.time_to_next_hour_text).equals("00:00:00"), 10000);
        String screen = AppHost.clockScreen(activity);

        assertEquals("Sydney, Australia", AppHost.text(activity, R.id.city_text));
        ListView list = AppHost.hourList(activity);
        assertTrue("the hour list has room on the screen", list.getHeight() > 0);
        ListAdapter adapter = list.getAdapter();
        View first = adapter.getView(0, null, list);
        // the day's planet rules its first hour, then the Chaldean order
        String beginDate = AppHost.text(first, R.id.list_hour_begin_date);
        int weekday = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(beginDate).getDay();
        String dayPlanet = DAY_PLANETS[weekday];
        assertEquals(dayPlanet, AppHost.text(activity, R.id.day_planet_text));
        int start = java.util.Arrays.asList(CHALDEAN).indexOf(dayPlanet);
        for (int i = 0; i < 24; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals(CHALDEAN[(start + i) % 7], AppHost.text(row, R.id.list_hour_planet_text));
        }
        // the first hour begins at sunrise in Sydney's time: the stand-in's sunrise there is
        // between 04:30 and 07:30 all year
        String sunrise = AppHost.text(first, R.id.list_interval_time_text).substring(0, 5);
        assertTrue(sunrise, sunrise.compareTo("04:30") > 0 && sunrise.compareTo("07:30") < 0);
        // exactly one row is marked, and it is the hour shown in the header
        int marked = screen.split("\n> ", -1).length - 1;
        assertEquals(screen, 1, marked);
        String markedRow = screen.substring(screen.indexOf("\n> ") + 3);
        assertTrue(screen, markedRow.contains(AppHost.text(activity, R.id.hour_planet_text)));
        assertTrue(screen, screen.contains("Day length: ") && screen.contains("Night hour length: "));

        // a tap on an hour shows its planet's keywords
        View third = adapter.getView(2, null, list);
        list.performItemClick(third, 2, 2);
        android.app.Dialog keywords = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(AppHost.text(keywords.findViewById(R.id.text), R.id.text).startsWith(AppHost.text(third, R.id.list_hour_planet_text) + ":"));

        // "now" builds the list again, once the month is loaded
        AppHost.idleUntil(() -> !activity.createHourList.isAlive(), 60000);
        activity.findViewById(R.id.now).performClick();
        AppHost.idleUntil(() -> AppHost.hourList(activity).getAdapter() != adapter && AppHost.hoursShown(activity), 60000);
    }

    /** A place saved on an earlier run, with its name and zone; permissions granted. */
    private static void savedPlace(float lat, float lng, String city, String zone) throws Exception {
        AppHost.startWebStandIn();
        AppHost.grantPermissions();
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("MAP_SHARED_PREFERENCES", 0).edit()
                .putFloat("SP_SAVED_LOCATION_LATITUDE", lat).putFloat("SP_SAVED_LOCATION_LONGITUDE", lng)
                .putString("SP_SAVED_LOCATION_CITY", city).putString("SP_SAVED_LOCATION_TIME_FLAG", city)
                .putString("SP_SAVED_LOCATION_TIME_ZONE", zone).commit();
    }

    /** With the sun service out of reach, the first build ends with an error and waits no more. */
    @Test
    public void withoutTheSunServiceTheBuildEndsWithAnError() throws Exception {
        savedPlace(50.08f, 14.42f, "Prague, Czechia", "Europe/Prague");
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        activity.sunQuery = CoreRulesTest.sunServiceAt(CoreRulesTest.closedPort());
        controller.setup();
        AppHost.idleUntil(() -> !activity.createHourList.isAlive(), 30000);
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(activity.getString(R.string.loading_data_error)));
        assertTrue(!MainActivity.waitUploading.isShowing());
    }

    /**
     * Built between the place's midnight and its sunrise, in a zone so far east that the sunrise
     * falls on the day before in UTC (as in Tokyo or Sydney): the day still ends at the next
     * sunrise. On the equator its day and night hours are each about an hour long.
     */
    @Test
    public void aDayBuiltBeforeAnEasternSunriseEndsAtTheNextSunrise() throws Exception {
        // UTC+14, the farthest east on Earth: from 10:00 UTC its clock has passed midnight, and
        // the place is put where the sun rises halfway between that clock and 14:00 (else at 06:00)
        int now = (int) (System.currentTimeMillis() / 60000 % 1440);
        int offset = 14 * 60, wall = (now + offset) % 1440;
        int sunrise = wall < offset ? (wall + offset) / 2 : 6 * 60;
        float lng = ((6 * 60 + offset - sunrise) / 4f + 540) % 360 - 180;
        savedPlace(0f, lng, "Equator", "GMT+14:00");
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppHost.openTab(activity, 0);
        AppHost.idleUntil(() -> AppHost.hoursShown(activity), 60000);
        for (int id : new int[]{R.id.day_hour_length_text, R.id.night_hour_length_text}) {
            String length = AppHost.text(activity, id);
            assertTrue(AppHost.clockScreen(activity), length.matches(".*(00:5\\d|01:0\\d):\\d\\d"));
        }
    }
}
