/*
 * Robolectric tests change settings through the real preferences screen and check the effects on
 * the main screen built for Prague. Each test starts MainActivity with hours and waits for the
 * hour-list thread to end. It then opens MainPreferencesActivity by building it from the intent
 * that the settings menu item started, and taps preference rows found by key in the list adapter.
 * The effects are read from the default shared preferences, from the broadcasts the application
 * sent and from a main screen that is rebuilt or newly built after the change. The language test
 * restores the default locale, which is process-wide, when it ends.
 */
package com.soldanex.mobile.astroclock;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.soldanex.mobile.astroclock.Preference.MainPreferencesActivity;
import com.soldanex.mobile.astroclock.Preference.RangeSeekBar;
import com.soldanex.mobile.astroclock.Preference.SilentModeData;
import com.soldanex.mobile.astroclock.UpdateService.ChangeReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        AppHost.close(controller);
    }

    private void start() throws Exception {
        controller = AppHost.launchWithHours(50.08, 14.42);
        activity = controller.get();
        // the month of sun times is loaded
        AppHost.idleUntil(() -> !activity.createHourList.isAlive(), 60000);
    }

    private MainPreferencesActivity openSettings() {
        // The menu item starts an intent, and building MainPreferencesActivity from that intent
        // matches the start the app asked for.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(MainPreferencesActivity.class, intent).setup().get();
    }

    /** A tap on the preference's row. */
    private void tap(MainPreferencesActivity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        // Rows are matched by preference key and not by position; adapter items that are not
        // Preferences are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The adapter's own item id is passed along, so the click reaches the preference's
                // handler as a real tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing key fails the test here, before any dialog lookup is tried.
        fail("no preference " + key);
    }

    /** Chooses entry `index` of a list preference. */
    private void pick(MainPreferencesActivity settings, String key, int index) {
        tap(settings, key);
        // The list preference shows an AlertDialog whose list view holds the entries; index counts
        // from zero.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back(MainPreferencesActivity settings) {
        // Calling onKeyDown with a back key runs the activity's own back handling, which the
        // formats test relies on to send broadcasts.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point and the same time make a tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private String firstInterval() {
        ListView list = AppHost.hourList(activity);
        return AppHost.text(list.getAdapter().getView(0, null, list), R.id.list_interval_time_text);
    }

    @Test
    public void formatsChangeTheListsAndBackTellsTheApp() throws Exception {
        start();
        MainPreferencesActivity settings = openSettings();
        // Entry 1 is chosen in each list; for the time format it is stored as the pattern "hh:mm
        // a".
        pick(settings, "time_format", 1);
        pick(settings, "date_format", 1);
        pick(settings, "planet_format", 1);
        assertEquals("hh:mm a", PreferenceManager.getDefaultSharedPreferences(activity).getString("time_format", ""));
        back(settings);
        // a copy: the app's worker threads go on broadcasting while the test reads
        List<Intent> sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        // Back must send MAP_QUIT with its boolean extra set to true, and also a ChangeReceiver
        // CHANGE_ACTION broadcast.
        assertTrue(sent.stream().anyMatch(i -> MainActivity.MAP_QUIT.equals(i.getAction()) && i.getBooleanExtra(MainActivity.MAP_QUIT, false)));
        assertTrue(sent.stream().anyMatch(i -> ChangeReceiver.CHANGE_ACTION.equals(i.getAction())));

        // the main screen rebuilds its hours in the new formats
        AppHost.idleUntil(() -> AppHost.hoursShown(activity) && firstInterval().contains("M - "), 60000);
        ListView list = AppHost.hourList(activity);
        String planet = AppHost.text(list.getAdapter().getView(0, null, list), R.id.list_hour_planet_text);
        // With planet format 1, each planet is shown as a single character.
        assertEquals(planet, 1, planet.length());
        // The local time text must match the 12-hour pattern, for example "09:15 PM".
        AppHost.idleUntil(() -> AppHost.text(activity, R.id.local_time_text).matches("\\d\\d:\\d\\d [AP]M"), 5000);
        // the day's date, stored as dd.MM.yyyy, is shown month first
        String day = AppHost.text(list.getAdapter().getView(0, null, list), R.id.list_hour_begin_date);
        AppHost.openSearchTab(activity);
        // The date is rebuilt month first from "dd.MM.yyyy": characters 3 to 5, then 0 to 2, then
        // everything from 5 on.
        assertEquals(day.substring(3, 5) + "." + day.substring(0, 2) + day.substring(5), AppHost.text(activity, R.id.search_main_date));
    }

    @Test
    public void theColourPickedColoursTheMainScreen() throws Exception {
        start();
        MainPreferencesActivity settings = openSettings();
        tap(settings, "personalizing_color");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView picker = dialog.findViewById(R.id.color_picker_view);
        // Laying the picker out at 240 by 240 gives the touch at (5, 5) real coordinates to pick a
        // colour from.
        picker.layout(0, 0, 240, 240);
        touch(picker, 5, 5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The colour is stored as a string that Color.parseColor reads; it must equal the picker's
        // selection and must not be white.
        int colour = Color.parseColor(PreferenceManager.getDefaultSharedPreferences(activity).getString("personalizing_color", ""));
        assertEquals(picker.getSelectedColor(), colour);
        assertNotEquals(Color.WHITE, colour);
        // a new main screen takes it
        AppHost.close(controller);
        // Only a newly built main screen is checked, so the colour has to be applied when the
        // screen is created.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals(colour, ((TextView) activity.findViewById(R.id.city_text)).getCurrentTextColor());
    }

    @Test
    public void theSilentRangeBarOffsetAndRingtones() throws Exception {
        start();
        MainPreferencesActivity settings = openSettings();
        tap(settings, "personalizing_alarms");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RangeSeekBar<?> bar = SearchTest.find(dialog.getWindow().getDecorView(), RangeSeekBar.class);
        TextView text = (TextView) ((android.view.ViewGroup) bar.getParent()).getChildAt(0);
        // A layout 1000 pixels wide gives the thumbs positions that touches can hit.
        bar.layout(0, 0, 1000, 100);
        // from 22:00 (value 60) to 06:00 (value 108): drag the two thumbs
        float perUnit = (1000 - 2 * 12 * activity.getResources().getDisplayMetrics().density) / 144f;
        float left = 12 * activity.getResources().getDisplayMetrics().density;
        touch(bar, left + 60 * perUnit, 50);
        touch(bar, left + 108 * perUnit, 50);
        assertEquals("Silent from 22:00 to 06:00", text.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button stores the bar's raw values in SilentModeData.
        assertEquals(60, SilentModeData.getMinInt(activity));
        assertEquals(108, SilentModeData.getMaxInt(activity));

        tap(settings, "offset");
        AlertDialog offset = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar seekBar = SearchTest.find(offset.getWindow().getDecorView(), SeekBar.class);
        TextView shown = (TextView) ((android.view.ViewGroup) seekBar.getParent()).getChildAt(1);
        // nothing stored yet: it opens at the place's zone, Prague's UTC+1
        assertEquals("Offset +1.0", shown.getText().toString());
        // Each pair gives a progress and the label it must show. The pairs fit offset = progress /
        // 2 − 24 in half-hour steps: 48 → 0.0, 50 → 1.0, 40 → −4.0 and 57 → 4.5.
        for (Object[] value : new Object[][]{{48, "Offset +0.0"}, {50, "Offset +1.0"}, {40, "Offset -4.0"}, {57, "Offset +4.5"}}) {
            seekBar.setProgress((Integer) value[0]);
            assertEquals(value[1], shown.getText().toString());
        }
        offset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // What is stored under "offset" is the raw progress 57, not the 4.5 hours the label shows.
        assertEquals(57, PreferenceManager.getDefaultSharedPreferences(activity).getInt("offset", 0));

        // the alarm ringtone: another file is picked from the device's audio
        pick(settings, "personalizing_ringtone", 1);
        // The chooser is a pick intent over external audio media.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, chooser.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, chooser.getData());
        // it comes back without a file: the bundled sound stays, under its name
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The empty result intent carries no data, so the preference keeps the bundled sound and
        // its summary shows the default name.
        fragment.onActivityResult(0, android.app.Activity.RESULT_OK, new Intent());
        assertEquals(activity.getString(R.string.alarm_ringtone_default), fragment.findPreference("personalizing_ringtone").getSummary().toString());
        // the hour ringtone: the notification channel's own settings
        tap(settings, "personalizing_hour_ringtone");
        assertEquals(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void theLanguageAppliesToANewMainScreen() throws Exception {
        // The default locale is process-wide, so it is saved here and restored in finally so that
        // later tests keep their own locale.
        Locale before = Locale.getDefault();
        try {
            start();
            MainPreferencesActivity settings = openSettings();
            // Entry 2 of the language list is expected to switch the app to Czech.
            pick(settings, "lang", 2);
            back(settings);
            // Closing and rebuilding the main screen lets the new language apply to a fresh
            // activity.
            AppHost.close(controller);
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            assertEquals("cs", Locale.getDefault().getLanguage());
            // A FULL_UPDATE broadcast must have been sent; the check reads a copy of the broadcast
            // list.
            assertTrue(new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                    .anyMatch(i -> "FULL_UPDATE".equals(i.getAction())));
            // The first tab's Czech title shows that the resources now follow the new locale.
            assertEquals("Hodiny", ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).getText().toString());
        } finally {
            Locale.setDefault(before);
        }
    }
}
