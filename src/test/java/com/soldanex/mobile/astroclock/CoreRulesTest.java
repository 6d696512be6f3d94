/*
 * Checks the core time rules one unit at a time: planetary hours of a day built from three sun
 * times, the provider that fetches those times over HTTP, parsing of the service's AM/PM strings
 * into the saved zone, zone conversion, display formats, the month cache in LocalStorage and the
 * silent-hours range. Shared state is the app's SharedPreferences: saveZone writes the saved city,
 * flag and zone read by LocalTime and the parser, and the format test writes the default
 * preferences. setUp starts AppHost's web server before every test, and the provider test swaps
 * the static AstroDayProvider.sunQuery and restores it in a finally block.
 */
package com.soldanex.mobile.astroclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.soldanex.mobile.astroclock.Core.AstroDay;
import com.soldanex.mobile.astroclock.Core.AstroDayProvider;
import com.soldanex.mobile.astroclock.Core.DateStandardization;
import com.soldanex.mobile.astroclock.Core.LocalTime;
import com.soldanex.mobile.astroclock.Core.PlanetHour;
import com.soldanex.mobile.astroclock.Core.TimeStandardization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /**
     * Robolectric gives each test a fresh application, so preferences written by one test do not
     * reach the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void setUp() throws Exception {
        // the app's classes read the web stand-in's address once, when they load
        AppHost.startWebStandIn();
    }

    /**
     * City and flag are written separately because LocalTime applies the zone only while the flag
     * equals the city, as the local-time test shows.
     */
    private void saveZone(String city, String flag, String zone) {
        context.getSharedPreferences("MAP_SHARED_PREFERENCES", 0).edit()
                .putString("SP_SAVED_LOCATION_CITY", city)
                .putString("SP_SAVED_LOCATION_TIME_FLAG", flag)
                .putString("SP_SAVED_LOCATION_TIME_ZONE", zone).commit();
    }

    /**
     * Builds a time in the JVM's default zone; clear() zeroes seconds and milliseconds so exact
     * millisecond comparisons hold, and the 1-based month is turned into Calendar's 0-based one.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void eachWeekdayStartsWithItsPlanetAndHoursSplitDayAndNight() {
        // Listed from Monday, since day i of the loop is Monday plus i days.
        String[] dayPlanets = {"Moon", "Mars", "Mercury", "Jupiter", "Venus", "Saturn", "Sun"};
        String[] chaldean = {"Saturn", "Jupiter", "Mars", "Sun", "Venus", "Mercury", "Moon"};
        for (int i = 0; i < 7; i++) {
            // 2026-12-14 is a Monday
            long sunrise = at(2026, 12, 14 + i, 8, 0), sunset = at(2026, 12, 14 + i, 16, 0);
            long nextSunrise = at(2026, 12, 15 + i, 8, 0);
            // Daylight from 08:00 to 16:00 is 8 hours in 12 parts, 40 minutes each; the night
            // until 08:00 next day is 16 hours in 12 parts, 80 minutes each.
            AstroDay day = new AstroDay(context, sunrise, sunset, nextSunrise);
            assertEquals(dayPlanets[i], day.getDayPlanetString());
            List<PlanetHour> hours = day.getPlanetHourList();
            assertEquals(24, hours.size());
            // Hour h is ruled by the planet h steps after the day planet in the Chaldean order,
            // wrapping every 7; Monday starts at Moon, index 6, so hour 1 is Saturn, index 0.
            int start = java.util.Arrays.asList(chaldean).indexOf(dayPlanets[i]);
            for (int h = 0; h < 24; h++) {
                assertEquals(chaldean[(start + h) % 7], hours.get(h).getHourPlanetString());
            }
            assertEquals(sunrise + 40 * 60000, hours.get(1).getHourBegin().getTime());
            // Index 12 is the first night hour and begins exactly at sunset.
            assertEquals(sunset, hours.get(12).getHourBegin().getTime());
            assertEquals(sunset + 80 * 60000, hours.get(13).getHourBegin().getTime());
            assertEquals("08:00:00", day.getDayLengthString());
            assertEquals("01:20:00", day.getNightHourLengthString());
            Calendar inFifteenth = Calendar.getInstance();
            // Three 80-minute night hours after sunset, less one second, falls in the third night
            // hour, number 15 when counted from 1: 12 day hours plus 3.
            inFifteenth.setTimeInMillis(sunset + 3 * 80 * 60000 - 1000);
            assertEquals(15, day.getCurrent(inFifteenth).getHourNumber());
        }
    }

    /** The sun service's calls, sent to a server on this machine at the given port. */
    static RetrofitQuery sunServiceAt(int port) {
        // A Gson-backed client aimed at loopback on the given port; on a port where nothing
        // listens, every call fails to connect.
        return new retrofit2.Retrofit.Builder().baseUrl("http://127.0.0.1:" + port + "/")
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build().create(RetrofitQuery.class);
    }

    /** A port on this machine where nothing listens. */
    static int closedPort() throws java.io.IOException {
        // Port 0 makes the system choose a free port, and try-with-resources closes the socket on
        // return, so nothing listens there afterwards.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Prague's day from the provider, which must answer within 20 s. */
    private AstroDay provideWithin(Calendar day) throws InterruptedException {
        // The one-element array lets the lambda hand back its result, since captured locals must
        // be effectively final.
        AstroDay[] result = new AstroDay[1];
        // The calendar is cloned so the provider can move it without changing the caller's day;
        // running on a thread lets a stuck network call fail the test after 20 s instead of
        // hanging it.
        Thread thread = new Thread(() -> result[0] = AstroDayProvider.provide((Calendar) day.clone(), 50.08f, 14.42f, context, false));
        thread.start();
        thread.join(20000);
        assertFalse("the provider still waits for the service", thread.isAlive());
        return result[0];
    }

    @Test
    public void aFetchedDayEndsAtTheNextSunriseAndAFailingServiceGivesNoDay() throws Exception {
        saveZone("Prague", "Prague", "Europe/Prague");
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(at(2026, 3, 20, 12, 0));
        AstroDay first = provideWithin(day);
        // The following day, fetched separately, must begin where the first one ended.
        day.add(Calendar.DATE, 1);
        AstroDay second = provideWithin(day);
        // to the second (the milliseconds are the clock's at the moment of parsing)
        assertEquals(second.getMainSunriseDate().getTimeInMillis() / 1000, first.getNextSunriseDate().getTimeInMillis() / 1000);

        // a service that answers without the sunset, then one that cannot be reached
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers status OK without a sunset field, so the provider cannot build a day
        // and must return null.
        server.createContext("/", exchange -> {
            byte[] body = "{\"results\":{\"sunrise\":\"5:00:00 AM\"},\"status\":\"OK\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // sunQuery is static, so the swapped client would outlive this test unless it is restored
        // in finally.
        RetrofitQuery sunService = AstroDayProvider.sunQuery;
        try {
            AstroDayProvider.sunQuery = sunServiceAt(server.getAddress().getPort());
            assertNull(provideWithin(day));
            AstroDayProvider.sunQuery = sunServiceAt(closedPort());
            assertNull(provideWithin(day));
        } finally {
            AstroDayProvider.sunQuery = sunService;
            server.stop(0);
        }
    }

    @Test
    public void sunTimesParseOneAndTwoDigitHoursAndTheTwelves() {
        saveZone("Zero", "Zero", "UTC");
        // The activity is created without running its lifecycle, and MainActivity.mainActivity is
        // assigned directly before the parser is called.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        MainActivity.mainActivity = activity;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(at(2026, 6, 1, 12, 0));
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
        // Pairs of service string and expected time in UTC; 12 AM maps to hour 00 and 12 PM to
        // hour 12, the two cases where simply adding 12 for PM would be wrong.
        String[][] cases = {{"7:27:02 AM", "01.06.2026 07:27:02"}, {"5:16:38 PM", "01.06.2026 17:16:38"},
                {"11:05:33 AM", "01.06.2026 11:05:33"}, {"10:59:09 PM", "01.06.2026 22:59:09"},
                {"12:05:33 AM", "01.06.2026 00:05:33"}, {"12:05:33 PM", "01.06.2026 12:05:33"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], format.format(activity.parseGreenwichStringToLocalCalendar(c[0], day).getTime()));
        }
        // in the saved zone's time: Prague is UTC+2 in summer
        saveZone("Prague", "Prague", "Europe/Prague");
        // 07:27:02 UTC plus Prague's summer offset of two hours gives 09:27:02.
        assertEquals("01.06.2026 09:27:02", format.format(activity.parseGreenwichStringToLocalCalendar("7:27:02 AM", day).getTime()));
    }

    @Test
    public void localTimeFollowsTheSavedZoneOnlyWhileItsFlagMatchesTheCity() {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);
        Calendar greenwich = Calendar.getInstance();
        greenwich.setTimeInMillis(at(2026, 12, 17, 23, 30));
        saveZone("Sydney", "Sydney", "Australia/Sydney");
        LocalTime localTime = new LocalTime(context);
        // The calendar's fields, 23:30, are read as Greenwich time and moved into Sydney's
        // December offset of +11 h, giving 10:30 on the next day.
        assertEquals("18.12.2026 10:30", format.format(localTime.convertGreenwichToLocal(greenwich).getTime()));
        // Converting phone time to local and back must return the same wall time.
        assertEquals("17.12.2026 23:30", format.format(localTime.convertLocalToPhone(localTime.convertPhoneToLocalTime(greenwich)).getTime()));
        // The expected local clock is now shifted by the gap between Sydney's offset and the
        // default zone's, compared within 5 s to allow for time passing.
        long expected = System.currentTimeMillis() + java.util.TimeZone.getTimeZone("Australia/Sydney").getOffset(System.currentTimeMillis())
                - java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis());
        assertTrue(Math.abs(localTime.getLocalTime().getTimeInMillis() - expected) < 5000);
        // With the flag no longer equal to the city, the saved zone is ignored: local time equals
        // the phone's clock and conversion returns an equal calendar.
        saveZone("Sydney", "elsewhere", "Australia/Sydney");
        assertTrue(Math.abs(localTime.getLocalTime().getTimeInMillis() - System.currentTimeMillis()) < 5000);
        assertEquals(greenwich, localTime.convertPhoneToLocalTime(greenwich));
    }

    @Test
    public void timeAndDateFormatsFollowTheSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        TimeStandardization time = new TimeStandardization(context);
        assertEquals("18:05 - 19:10", time.deStandardizeInterval("18:05 - 19:10"));
        // The same TimeStandardization object follows the new setting, so the format is not fixed
        // when the object is built.
        prefs.edit().putString("time_format", "hh:mm a").commit();
        assertEquals("06:05 PM - 07:10 PM", time.deStandardizeInterval("18:05 - 19:10"));
        // standardizeInterval goes the other way, 12-hour to 24-hour: 12:30 AM becomes 00:30 and
        // 12:15 PM stays 12:15.
        assertEquals("00:30 - 12:15", time.standardizeInterval("12:30 AM - 12:15 PM"));
        assertEquals("12:05 AM", time.deStandardize("00:05"));
        // The end time is moved to its own line and the spaces around the dash are dropped.
        assertEquals("06:05 PM-\n07:10 PM", TimeStandardization.additionalIntervalUpgrade("06:05 PM - 07:10 PM"));

        DateStandardization date = new DateStandardization(context);
        // With no date_format set, a dd.MM.yyyy date comes back unchanged.
        assertEquals("17.12.2026", date.standardize("17.12.2026"));
        prefs.edit().putString("date_format", "MM.dd.yyyy").commit();
        assertEquals("12.17.2026", date.standardize("17.12.2026"));
    }

    @Test
    public void monthCacheAnswersWhatIsStoredAndWhetherMoreIsNeeded() {
        LocalStorage storage = new LocalStorage(context);
        assertFalse(storage.isThereAstroDay("2026-12-17"));
        assertTrue(storage.hasNotEnoughAstroDays("2026-12-17", "2026-12-15"));
        // getAstroDayInfo returns the three values in the order given, so index 1 yields the 1L
        // passed second.
        storage.insertAstroDayInfo("2026-12-17", 3L, 1L, 5L);
        assertTrue(storage.isThereAstroDay("2026-12-17"));
        assertEquals(1L, storage.getAstroDayInfo("2026-12-17")[1]);
        // more days are loaded while the marker is older than the day asked for, or missing
        assertTrue(storage.hasNotEnoughAstroDays("2026-12-17", "2026-12-15"));
        assertFalse(storage.hasNotEnoughAstroDays("2026-12-17", "2026-12-20"));
        assertTrue(storage.hasNotEnoughAstroDays("2026-12-17", null));
        // Deleting by key makes the day unknown again.
        storage.deleteUselessAstroDay("2026-12-17");
        assertFalse(storage.isThereAstroDay("2026-12-17"));
    }

    @Test
    public void silentRangeAcrossMidnightEqualEndsAndEdges() {
        Calendar now = Calendar.getInstance();
        // 22:00 to 06:00
        com.soldanex.mobile.astroclock.Preference.SilentModeData.putValues(context, 60, 108);
        // Each case is hour, minute and whether silence is expected; with seconds at 30 the cases
        // sit just inside and outside each end of the overnight range, plus midday.
        int[][] cases = {{23, 30, 1}, {2, 0, 1}, {5, 59, 1}, {6, 1, 0}, {21, 59, 0}, {12, 0, 0}};
        for (int[] c : cases) {
            now.set(2026, Calendar.DECEMBER, 17, c[0], c[1], 30);
            assertEquals(c[0] + ":" + c[1], c[2] == 1, com.soldanex.mobile.astroclock.Preference.SilentModeData.isSilent(context, now));
        }
        // 01:00 to 03:00, both after midnight
        com.soldanex.mobile.astroclock.Preference.SilentModeData.putValues(context, 78, 90);
        now.set(2026, Calendar.DECEMBER, 17, 2, 0, 0);
        assertTrue(com.soldanex.mobile.astroclock.Preference.SilentModeData.isSilent(context, now));
        now.set(2026, Calendar.DECEMBER, 17, 3, 30, 0);
        assertFalse(com.soldanex.mobile.astroclock.Preference.SilentModeData.isSilent(context, now));
        // equal ends: never silent
        com.soldanex.mobile.astroclock.Preference.SilentModeData.putValues(context, 90, 90);
        // A time on the shared end value is still not silent.
        now.set(2026, Calendar.DECEMBER, 17, 3, 0, 0);
        assertFalse(com.soldanex.mobile.astroclock.Preference.SilentModeData.isSilent(context, now));
    }
}
