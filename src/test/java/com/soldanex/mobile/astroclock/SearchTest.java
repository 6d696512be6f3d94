package com.soldanex.mobile.astroclock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static final String CHALDEAN = "Saturn Jupiter Mars Sun Venus Mercury Moon Saturn";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        AppHost.close(controller);
    }

    /** Prague's hours are built, then the user opens the search tab. */
    private void openSearch() throws Exception {
        controller = AppHost.launch(50.08, 14.42);
        activity = controller.get();
        AppHost.openTab(activity, 0);
        AppHost.idleUntil(() -> AppHost.hoursShown(activity), 60000);
        AppHost.openTab(activity, 1);
        AppHost.idleUntil(() -> !text(R.id.search_main_date).isEmpty(), 10000);
    }

    private String text(int id) {
        return AppHost.text(activity, id);
    }

    private String shown() {
        return text(R.id.search_main_date) + " " + text(R.id.search_main_interval) + " " + text(R.id.search_day_planet) + " " + text(R.id.search_hour_planet);
    }

    private void clickAndWaitForChange(int id) {
        String before = shown();
        activity.findViewById(id).performClick();
        AppHost.idleUntil(() -> !shown().equals(before), 60000);
    }

    private static String nextDay(String date, int days) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(date));
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return format.format(calendar.getTime());
    }

    private Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void browsesDaysHoursAndCombinations() throws Exception {
        openSearch();
        String date = text(R.id.search_main_date);
        String hourPlanet = text(R.id.search_hour_planet);

        clickAndWaitForChange(R.id.search_button_next_day_combination);
        assertEquals(nextDay(date, 1), text(R.id.search_main_date));
        assertEquals(hourPlanet, text(R.id.search_hour_planet));

        String interval = text(R.id.search_main_interval);
        clickAndWaitForChange(R.id.search_button_next_hour_combination);
        assertTrue(CHALDEAN.contains(hourPlanet + " " + text(R.id.search_hour_planet)));
        assertEquals(interval.substring(8, 13), text(R.id.search_main_interval).substring(0, 5));

        String dayPlanet = text(R.id.search_day_planet);
        hourPlanet = text(R.id.search_hour_planet);
        interval = text(R.id.search_main_interval);
        clickAndWaitForChange(R.id.search_button_next_combination);
        assertEquals(dayPlanet, text(R.id.search_day_planet));
        assertEquals(hourPlanet, text(R.id.search_hour_planet));
        assertNotEquals(interval, text(R.id.search_main_interval));
        clickAndWaitForChange(R.id.search_button_prev_combination);
        assertEquals(interval, text(R.id.search_main_interval));

        // the keywords of the day planet
        activity.findViewById(R.id.search_day_planet).performClick();
        assertTrue(AppHost.text(latestDialog().findViewById(R.id.text), R.id.text).startsWith(dayPlanet));
    }

    @Test
    public void choosesADateAndAnHour() throws Exception {
        openSearch();
        String date = text(R.id.search_main_date);
        activity.findViewById(R.id.search_main_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("sd");
        Calendar chosen = Calendar.getInstance();
        chosen.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(nextDay(date, 10)));
        picker.onDayOfMonthSelected(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        String tenDaysOn = nextDay(date, 10);
        AppHost.idleUntil(() -> text(R.id.search_main_date).equals(tenDaysOn), 60000);

        activity.findViewById(R.id.search_main_interval).performClick();
        ListView hours = (ListView) ((AlertDialog) latestDialog()).getListView();
        if (hours == null) {
            hours = latestDialog().findViewById(0);
        }
        View third = hours.getAdapter().getView(2, null, hours);
        String interval = AppHost.text(third, R.id.list_interval_time_text);
        hours.performItemClick(third, 2, 2);
        AppHost.idleUntil(() -> text(R.id.search_main_interval).equals(interval), 60000);
    }
}
