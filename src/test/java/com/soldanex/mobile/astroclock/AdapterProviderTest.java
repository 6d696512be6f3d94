package com.soldanex.mobile.astroclock;

import android.widget.SimpleAdapter;

import com.soldanex.mobile.astroclock.Core.AdapterProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The branches of the find-between search, over Sunday 13 and Monday 14 December 2026 in Prague. */
@RunWith(RobolectricTestRunner.class)
public class AdapterProviderTest {
    private MainActivity activity;
    private final Map<Integer, Boolean> moon = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        AppHost.startWebStandIn();
        activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.getSharedPreferences("MAP_SHARED_PREFERENCES", 0).edit()
                .putFloat("SP_SAVED_LOCATION_LATITUDE", 50.08f).putFloat("SP_SAVED_LOCATION_LONGITUDE", 14.42f)
                .putString("SP_SAVED_LOCATION_CITY", "Prague").putString("SP_SAVED_LOCATION_TIME_FLAG", "Prague")
                .putString("SP_SAVED_LOCATION_TIME_ZONE", "Europe/Prague").commit();
        moon.put(R.string.moon, true);
    }

    private SimpleAdapter search(int criterion, int subFilter) {
        return search(criterion, subFilter, 1);
    }

    private SimpleAdapter search(int criterion, int subFilter, int days) {
        Calendar begin = Calendar.getInstance();
        begin.set(2026, Calendar.DECEMBER, 13, 12, 0);
        Calendar end = (Calendar) begin.clone();
        end.add(Calendar.DAY_OF_YEAR, days);
        return new AdapterProvider(activity, 0xFFFFFFFF).buildFromBetween(begin, end, moon, criterion, subFilter);
    }

    private static String rows(SimpleAdapter adapter) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
            out.append(row.get("HOUR_PLANET")).append('/').append(row.get("HOUR_DAY_PLANET")).append(' ');
        }
        return out.toString();
    }

    @Test
    public void eachCriterionKeepsItsHours() {
        // hours: the Moon's hours of both days (Sunday's hours 5, 12, 19; Monday's 1, 8, 15, 22)
        String hours = rows(search(0, 2));
        assertEquals(hours, 7, hours.split("Moon/").length - 1);
        assertEquals(hours, 7, search(0, 2).getCount());
        // days: every hour of the Moon's day
        SimpleAdapter days = search(1, 2);
        assertEquals(24, days.getCount());
        assertTrue(rows(days).replace("/Moon ", "").replaceAll("[A-Za-z]", "").isEmpty());
        // days and hours: the Moon's hours, and all of the Moon's day
        assertEquals(3 + 24, search(2, 2).getCount());
        // days or hours: the Moon's hours on the Moon's day
        assertEquals("Moon/Moon Moon/Moon Moon/Moon Moon/Moon ", rows(search(3, 2)));
        // a day's hours show their interval in the chosen time format, as the hours' rows do
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("time_format", "hh:mm a").commit();
        String interval = ((Map<?, ?>) search(1, 2).getItem(0)).get("HOUR_INTERVAL").toString();
        assertTrue(interval, interval.matches("\\d\\d:\\d\\d [AP]M - \\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void subFiltersDropPastHoursAndHoursPastTheEnd() {
        // 1: every hour here has ended already
        assertEquals(0, search(0, 1).getCount());
        // 0: Monday's night hours that begin on Tuesday are left out
        SimpleAdapter sameDates = search(0, 0);
        assertEquals(6, sameDates.getCount());
        assertEquals("Moon", ((Map<?, ?>) sameDates.getItem(5)).get("HOUR_PLANET"));
        // a one-day range: Sunday's Moon hours alone
        assertEquals(3, search(0, 2, 0).getCount());
    }
}
