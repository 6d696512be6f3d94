/*
 * Robolectric tests drive the search tab for Prague: stepping by day, hour and planet combination,
 * swiping the date, picking a date and an hour from dialogs, searching a date range for chosen
 * planets' hours and finding hours by keyword. Each action starts work on the search screen's
 * threads. Every step therefore records the shown date, interval and planets, acts, and then idles
 * the main looper until that text changes and no search thread is running. Views inside dialogs
 * are reached through Robolectric's latest dialog and through the find helper, which walks a view
 * tree. Two shadows replace Robolectric's TabHost handling so that the keyword dialog builds real
 * tabs.
 */
package com.soldanex.mobile.astroclock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SearchTest.RealTabHost.class, SearchTest.RealTabSpec.class})
public class SearchTest {
    /** Robolectric's own TabHost shadows add no tab views; these let the real TabHost run. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Extending ShadowViewGroup keeps the usual ViewGroup shadow behaviour for TabHost while
    // adding no TabHost-specific overrides.
    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    // The planet order that the next-hour step follows; Saturn appears again at the end so that
    // Moon followed by Saturn is also a pair found in the string.
    private static final String CHALDEAN = "Saturn Jupiter Mars Sun Venus Mercury Moon Saturn";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        AppHost.close(controller);
    }

    /** Prague's hours are built, then the user opens the search tab. */
    private void openSearch() throws Exception {
        controller = AppHost.launchWithHours(50.08, 14.42);
        activity = controller.get();
        AppHost.openSearchTab(activity);
    }

    private String text(int id) {
        return AppHost.text(activity, id);
    }

    private String shown() {
        // The four texts are joined, so a change in the date, the interval, the day planet or the
        // hour planet counts as a change for the waits.
        return text(R.id.search_main_date) + " " + text(R.id.search_main_interval) + " " + text(R.id.search_day_planet) + " " + text(R.id.search_hour_planet);
    }

    /** A tap while a search still runs is ignored, so each step waits for its search to end. */
    private void clickAndWaitForChange(int id) {
        String before = shown();
        activity.findViewById(id).performClick();
        // Both conditions matter: the text can change before the last search thread ends, and a
        // click during that time would be dropped. The wait gives up after 60000 ms.
        AppHost.idleUntil(() -> !shown().equals(before) && activity.searchScreen.noThreads(), 60000);
    }

    private void swipe(int id, float deltaY) {
        String before = shown();
        // This is the same wait as clickAndWaitForChange, but the change comes from a drag and not
        // a tap.
        drag(activity.findViewById(id), deltaY);
        AppHost.idleUntil(() -> !shown().equals(before) && activity.searchScreen.noThreads(), 60000);
    }

    /** A finger goes down on the view and comes up deltaY lower. */
    private static void drag(View view, float deltaY) {
        long now = android.os.SystemClock.uptimeMillis();
        // The finger goes down at x 10, y 200 and comes up 100 ms later at the same x with y moved
        // by deltaY, so a positive deltaY is a downward move.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 200, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 10, 200 + deltaY, 0));
        // Idling runs any work the touch posted before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextDay(String date, int days) throws Exception {
        // This is the dd.MM.yyyy pattern the search tab shows by default; the English locale keeps
        // the default locale from affecting parsing.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(date));
        // Adding to DAY_OF_YEAR lets Calendar carry over into the next month or year, and a
        // negative days value goes back.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return format.format(calendar.getTime());
    }

    /** The first view of a class in a tree. */
    static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first and preorder: the root is checked first, then each child's
        // subtree in index order, so the first match in that order wins. It returns null when the
        // tree holds no view of the type.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void browsesDaysHoursAndCombinations() throws Exception {
        openSearch();
        String date = text(R.id.search_main_date);
        String hourPlanet = text(R.id.search_hour_planet);

        // The next-day combination keeps the hour planet and moves the date forward exactly one
        // day.
        clickAndWaitForChange(R.id.search_button_next_day_combination);
        assertEquals(nextDay(date, 1), text(R.id.search_main_date));
        assertEquals(hourPlanet, text(R.id.search_hour_planet));
        // an upward swipe on the date goes back a day, a downward one forward
        swipe(R.id.search_main_date, -100);
        assertEquals(date, text(R.id.search_main_date));
        swipe(R.id.search_main_date, 100);
        assertEquals(nextDay(date, 1), text(R.id.search_main_date));
        // a swipe is no tap: the date chooser stays closed
        assertNull(activity.getFragmentManager().findFragmentByTag("sd"));

        String interval = text(R.id.search_main_interval);
        clickAndWaitForChange(R.id.search_button_next_hour_combination);
        // The new hour planet must follow the old one in CHALDEAN, for example Sun then Venus.
        assertTrue(CHALDEAN.contains(hourPlanet + " " + text(R.id.search_hour_planet)));
        // Intervals read "HH:MM - HH:MM": characters 8 to 13 are the end time and 0 to 5 the
        // start, so the next hour must begin where the previous one ended.
        assertEquals(interval.substring(8, 13), text(R.id.search_main_interval).substring(0, 5));

        String dayPlanet = text(R.id.search_day_planet);
        hourPlanet = text(R.id.search_hour_planet);
        interval = text(R.id.search_main_interval);
        // The next combination keeps the day and hour planets but must land on another interval;
        // the previous combination then returns to the same interval.
        clickAndWaitForChange(R.id.search_button_next_combination);
        assertEquals(dayPlanet, text(R.id.search_day_planet));
        assertEquals(hourPlanet, text(R.id.search_hour_planet));
        assertNotEquals(interval, text(R.id.search_main_interval));
        clickAndWaitForChange(R.id.search_button_prev_combination);
        assertEquals(interval, text(R.id.search_main_interval));

        // the keywords of the day planet
        activity.findViewById(R.id.search_day_planet).performClick();
        // The keywords dialog's text view is read, and it must begin with the day planet's name.
        assertTrue(AppHost.text(latestDialog().findViewById(R.id.text), R.id.text).startsWith(dayPlanet));
    }

    @Test
    public void aSwipeBeforeTheHoursAreBuiltChangesNothing() throws Exception {
        // no place has come yet, so no hours are built
        AppHost.startWebStandIn();
        AppHost.grantPermissions();
        // The activity is built directly and not through launchWithHours, so the search tab opens
        // with no hours.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppHost.openTab(activity, 1);
        drag(activity.findViewById(R.id.search_main_date), 100);
        drag(activity.findViewById(R.id.search_main_interval), -100);
        // Neither the forward drag on the date nor the backward drag on the interval fills in the
        // date; it stays empty.
        assertEquals("", text(R.id.search_main_date));
    }

    @Test
    public void choosesADateAndAnHour() throws Exception {
        openSearch();
        String date = text(R.id.search_main_date);
        // A tap on the date, unlike a swipe, opens the date picker fragment tagged "sd".
        activity.findViewById(R.id.search_main_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("sd");
        Calendar chosen = Calendar.getInstance();
        chosen.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(nextDay(date, 10)));
        // The day is selected and then the picker's OK button is pressed; the month is passed as
        // Calendar's zero-based value.
        picker.onDayOfMonthSelected(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        String tenDaysOn = nextDay(date, 10);
        // The wait ends when the shown date is ten days on and no search thread is running.
        AppHost.idleUntil(() -> text(R.id.search_main_date).equals(tenDaysOn) && activity.searchScreen.noThreads(), 60000);

        activity.findViewById(R.id.search_main_interval).performClick();
        ListView hours = (ListView) ((AlertDialog) latestDialog()).getListView();
        // When the AlertDialog gives no list view, the view with id 0 in the dialog is used.
        if (hours == null) {
            hours = latestDialog().findViewById(0);
        }
        // Index 2 is the third hour in the list; its interval text is read before the click so the
        // shown interval can be compared with it.
        View third = hours.getAdapter().getView(2, null, hours);
        String interval = AppHost.text(third, R.id.list_interval_time_text);
        hours.performItemClick(third, 2, 2);
        AppHost.idleUntil(() -> text(R.id.search_main_interval).equals(interval), 60000);
    }

    @Test
    public void findsTwoPlanetsHoursBetweenDatesAndPicksOne() throws Exception {
        openSearch();
        String date = text(R.id.search_main_date);
        activity.findViewById(R.id.search_button_find_between).performClick();
        Dialog find = latestDialog();
        // the range: three days from the shown one, picked on the calendar
        find.findViewById(R.id.search_find_date).performClick();
        AlertDialog calendarDialog = (AlertDialog) latestDialog();
        // The calendar view is found by its class inside the calendar dialog.
        MaterialCalendarView calendar = find(calendarDialog.getWindow().getDecorView(), MaterialCalendarView.class);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        Calendar first = Calendar.getInstance();
        first.setTime(format.parse(date));
        Calendar last = (Calendar) first.clone();
        last.add(Calendar.DAY_OF_YEAR, 2);
        // Any dates already selected are cleared first, so only the two chosen ends make up the
        // range.
        for (CalendarDay day : calendar.getSelectedDates()) {
            calendar.setDateSelected(day, false);
        }
        // The month is passed one-based here, which is why 1 is added to Calendar's zero-based
        // month.
        calendar.setDateSelected(CalendarDay.from(first.get(Calendar.YEAR), first.get(Calendar.MONTH) + 1, first.get(Calendar.DAY_OF_MONTH)), true);
        calendar.setDateSelected(CalendarDay.from(last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1, last.get(Calendar.DAY_OF_MONTH)), true);
        calendarDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The end date field must show the last selected day, two days after the first.
        assertEquals(nextDay(date, 2), AppHost.text(find.findViewById(R.id.search_find_end_date), R.id.search_find_end_date));

        // with no planet checked the search is refused
        find.findViewById(R.id.start_search).performClick();
        AppHost.idleUntil(() -> activity.getString(R.string.search_button_searching_no_checks).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10000);
        ((android.widget.CheckBox) find.findViewById(R.id.search_checkbox_moon)).setChecked(true);
        ((android.widget.CheckBox) find.findViewById(R.id.search_checkbox_mars)).setChecked(true);
        find.findViewById(R.id.start_search).performClick();
        ListView results = find.findViewById(R.id.between_list);
        // The result list gets an adapter when the search is done, so the wait looks for that
        // adapter.
        AppHost.idleUntil(() -> results.getAdapter() != null, 60000);
        java.util.Set<String> days = new java.util.HashSet<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            View row = results.getAdapter().getView(i, null, results);
            String planet = AppHost.text(row, R.id.list_hour_planet_text);
            // Every row must be a Moon or a Mars hour, and the rows' dates are gathered to check
            // that all three days are covered.
            assertTrue(planet, planet.equals("Moon") || planet.equals("Mars"));
            days.add(AppHost.text(row, R.id.list_day_main_date));
        }
        assertEquals(3, days.size());
        // The 24 hours of a day cycle through 7 planets, so each planet rules at least 3 hours a
        // day (24 = 3 × 7 + 3). Two planets over three days therefore give at least 18 rows.
        assertTrue(results.getAdapter().getCount() >= 18);

        View picked = results.getAdapter().getView(5, null, results);
        // Clicking a result moves the search tab to that row's date, interval and planet.
        results.performItemClick(picked, 5, 5);
        assertEquals(AppHost.text(picked, R.id.list_hour_planet_text), text(R.id.search_hour_planet));
        assertEquals(AppHost.text(picked, R.id.list_interval_time_text), text(R.id.search_main_interval));
        assertEquals(AppHost.text(picked, R.id.list_day_main_date), text(R.id.search_main_date));
    }

    @Test
    public void aKeywordFindsItsPlanetsHoursAndMovesTheSearchThere() throws Exception {
        openSearch();
        activity.findViewById(R.id.search_button_action_choose).performClick();
        Dialog choose = latestDialog();
        TabHost tabs = choose.findViewById(R.id.tabhost);
        // The choose dialog must build five tabs, which the real TabHost shadows make possible.
        assertEquals(5, tabs.getTabWidget().getTabCount());
        // Tab index 2 is the one that holds the keyword list action_list_tab3.
        tabs.setCurrentTab(2);
        ListView keywords = choose.findViewById(R.id.action_list_tab3);
        int index = -1;
        // The loop keeps the last row whose text is "study".
        for (int i = 0; i < keywords.getAdapter().getCount(); i++) {
            if (AppHost.text(keywords.getAdapter().getView(i, null, keywords), R.id.keyword_list_text).equals("study")) {
                index = i;
            }
        }
        keywords.performItemClick(keywords.getAdapter().getView(index, null, keywords), index, index);
        ListView hours = choose.findViewById(R.id.hours_action_list_view);
        // The hours list gets an adapter when the keyword's search is done.
        AppHost.idleUntil(() -> hours.getAdapter() != null, 60000);
        assertTrue(hours.getAdapter().getCount() >= 30);
        for (int i = 0; i < hours.getAdapter().getCount(); i++) {
            // Every row found for "study" must be a Mercury hour.
            assertEquals("Mercury", AppHost.text(hours.getAdapter().getView(i, null, hours), R.id.list_hour_planet_text));
        }
        View picked = hours.getAdapter().getView(3, null, hours);
        // Picking row 3 moves the search tab to that Mercury hour and its interval.
        hours.performItemClick(picked, 3, 3);
        assertEquals("Mercury", text(R.id.search_hour_planet));
        assertEquals(AppHost.text(picked, R.id.list_interval_time_text), text(R.id.search_main_interval));
    }
}
