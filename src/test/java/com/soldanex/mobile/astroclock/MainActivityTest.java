/*
 * Launches the app at Prague through AppHost and checks the first screen and the stored month of
 * sun times. Tab count, titles and the selected book tab are asserted first; then the clock tab is
 * opened and the hour list awaited before the city is read. The test waits for the activity's
 * createHourList thread to end so LocalStorage holds the fetched days before they are walked.
 */
package com.soldanex.mobile.astroclock;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        AppHost.close(controller);
    }

    @Test
    public void startsWithFourTabsAndTheBookOnFirstLaunch() throws Exception {
        controller = AppHost.launch(50.08, 14.42);
        TabLayout tabs = controller.get().findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Clock", "Search", "Alarm", "Book"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        assertEquals(3, tabs.getSelectedTabPosition());
        AppHost.openTab(controller.get(), 0);
        AppHost.idleUntil(() -> AppHost.hoursShown(controller.get()), 60000);
        assertEquals("Prague, Czechia", AppHost.text(controller.get(), R.id.city_text));

        // the month of sun times is stored, each day ending at the next day's sunrise
        MainActivity activity = controller.get();
        AppHost.idleUntil(() -> !activity.createHourList.isAlive(), 60000);
        // A LocalStorage on the activity's context reads the store the build thread wrote.
        LocalStorage storage = new LocalStorage(activity);
        SimpleDateFormat key = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar date = Calendar.getInstance();
        date.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(AppHost.text(
                AppHost.hourList(activity).getAdapter().getView(0, null, AppHost.hourList(activity)), R.id.list_hour_begin_date)));
        // The walk starts two days before the shown day, and 34 steps span the month around it.
        date.add(Calendar.DATE, -2);
        int pairs = 0;
        for (int i = 0; i < 34; i++) {
            long[] day = storage.getAstroDayInfo(key.format(date.getTime()));
            date.add(Calendar.DATE, 1);
            long[] next = storage.getAstroDayInfo(key.format(date.getTime()));
            // Days absent from the store are skipped; only adjacent stored days are compared.
            if (day != null && next != null) {
                // A day's next sunrise, index 2, must equal the following day's sunrise, index 1,
                // to the second; the later day's key is the failure message.
                assertEquals(key.format(date.getTime()), next[1] / 1000, day[2] / 1000);
                pairs++;
            }
        }
        // At least 20 adjacent pairs must be found, so the check cannot pass on a nearly empty
        // store.
        assertTrue(String.valueOf(pairs), pairs >= 20);
    }
}
