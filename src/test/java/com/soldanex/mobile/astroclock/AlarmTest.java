/*
 * Robolectric tests that use the alarm tab the way a user does. A rule is added through
 * AlarmSettingsActivity's dialogs, the list rows and the alarms held for AlarmReceiver are
 * checked, and an alarm is fired. The tests then follow the started AlarmDialogActivity, its media
 * player and the next occurrence it schedules. controller and activity are shared by the helpers
 * and set by openAlarms(). tearDown() stops the app after each test. ringAndCloseAt() rewrites the
 * rule's stored date in the alarm database before closing the dialog, standing in for the clock
 * moving on.
 */
package com.soldanex.mobile.astroclock;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.soldanex.mobile.astroclock.AlarmService.AlarmDialogActivity;
import com.soldanex.mobile.astroclock.AlarmService.AlarmReceiver;
import com.soldanex.mobile.astroclock.Preference.SilentModeData;
import com.soldanex.mobile.astroclock.Screens.AlarmScreen.AlarmSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Stays null when a test fails before launching, and AppHost.close() returns at once on null.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        // Stops the activity and waits up to 30 s for its hour-list thread, so the next test does
        // not share it.
        AppHost.close(controller);
    }

    private void openAlarms() throws Exception {
        openAlarms(50.08, 14.42);
    }

    private void openAlarms(double lat, double lng) throws Exception {
        // Returns only once the clock tab shows 24 hours and the current hour is not about to
        // change. Tab 2 is the alarm tab.
        controller = AppHost.launchWithHours(lat, lng);
        activity = controller.get();
        AppHost.openTab(activity, 2);
    }

    /** Picks option `option` in the dialog that the row opens, and saves. */
    private void choose(AlarmSettingsActivity settings, int row, int option) {
        settings.findViewById(row).performClick();
        // The latest dialog is the one the click just opened. The option is the resource id that
        // its radio button carries as its view id.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(option)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted before the caller looks at the screen again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The add button, the rule's dialogs and the message, as a user goes through them. */
    private void addRule(int number, int hourPlanet, String message) {
        activity.findViewById(R.id.alarm_settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AlarmSettingsActivity settings = Robolectric.buildActivity(AlarmSettingsActivity.class, intent).setup().get();
        // 0 leaves the number row at its default.
        if (number != 0) {
            choose(settings, R.id.settings_list_number_choose_button, number);
        }
        choose(settings, R.id.settings_list_hour_choose_button, hourPlanet);
        settings.findViewById(R.id.settings_list_add).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.alarm_message)).setText(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving the message dialog finishes the settings screen.
        assertTrue(settings.isFinishing());
    }

    private ListView list() {
        return activity.findViewById(R.id.alarm_list);
    }

    private View row(int i) {
        // Builds a new row view on every call, so each assertion reads the adapter's current data.
        return list().getAdapter().getView(i, null, list());
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // A null action matches every alarm aimed at AlarmReceiver.
        return AppHost.alarmsFor(AlarmReceiver.class, null);
    }

    /** An occurrence after the one that fired is scheduled. */
    private boolean laterAlarm(long firedTime) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            // The one-minute margin keeps the occurrence that just fired, or one set again in the
            // same minute, from counting.
            if (alarm.triggerAtTime > firedTime + 60000) {
                return true;
            }
        }
        return false;
    }

    @Test
    @Config(shadows = AppHost.DeletedFiles.class)
    public void aSavedRuleIsListedAndFiresItsDialog() throws Exception {
        openAlarms();
        addRule(0, R.string.settings_hour_5, "sun walk");
        // The row appears asynchronously, once the rule's first hour has been found and saved.
        AppHost.idleUntil(() -> list().getAdapter().getCount() == 1, 30000);
        assertEquals("sun walk", AppHost.text(row(0), R.id.alarm_list_message));
        assertTrue(AppHost.text(row(0), R.id.alarm_list_remaining).matches("\\d+:\\d\\d"));
        assertEquals(1, alarms().size());
        long firstTime = alarms().get(0).triggerAtTime;
        assertTrue(firstTime > System.currentTimeMillis());

        // The alarm manager delivers the alarm to AlarmReceiver and drops it from the schedule.
        // The receiver is expected to start AlarmDialogActivity.
        AppHost.fire(alarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmDialogActivity.class.getName(), started.getComponent().getClassName());
        // the chosen ringtone's file was deleted: the bundled sound rings, on the alarm stream
        activity.getSharedPreferences("personalizing_ringtone", 0).edit()
                .putString("personalizing_ringtone", "file:///sdcard/Music/deleted.ogg").commit();
        // The create listener must be registered before the dialog activity is built, so
        // players.get(0) is the player it makes.
        List<ShadowMediaPlayer> players = AppHost.players();
        // With the DeletedFiles shadow, preparing the file URI throws, so the bundled raw sound is
        // expected in its place.
        AlarmDialogActivity dialog = Robolectric.buildActivity(AlarmDialogActivity.class, started).setup().get();
        // The rule was made with settings_hour_5, and the dialog's message is checked for "Sun".
        assertTrue(AppHost.text(dialog.getWindow().getDecorView(), R.id.message).contains("Sun"));
        assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.over_the_horison,
                players.get(0).getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(AudioManager.STREAM_ALARM, players.get(0).getTheAudioStreamType());
        // the next occurrence is set as this one is shown
        AppHost.idleUntil(() -> laterAlarm(firstTime), 30000);
        dialog.findViewById(R.id.close_button).performClick();
        assertTrue(dialog.isFinishing());
    }

    /**
     * A rule's first alarm rings and its dialog shows; as the phone's clock goes on, its
     * occurrence lies `fromNow` ms away; then the user closes the dialog. Returns that time.
     */
    private long ringAndCloseAt(double lat, double lng, long fromNow) throws Exception {
        openAlarms(lat, lng);
        addRule(0, R.string.settings_hour_5, "sun walk");
        AppHost.idleUntil(() -> alarms().size() == 1, 30000);
        // Kept in a local because firing removes it from the scheduled list.
        ShadowAlarmManager.ScheduledAlarm rung = alarms().get(0);
        AppHost.fire(rung);
        shadowOf(Looper.getMainLooper()).idle();
        AlarmDialogActivity dialog = Robolectric.buildActivity(AlarmDialogActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Waits for the dialog to schedule the next occurrence before the stored date is
        // rewritten.
        AppHost.idleUntil(() -> laterAlarm(rung.triggerAtTime), 30000);
        // fromNow may be negative, which puts the occurrence in the past. For example, -128000
        // means it rang 128 s ago.
        long at = System.currentTimeMillis() + fromNow;
        // The row is found by the database id carried in the fired intent. The date is formatted
        // to the minute in the JVM's default zone, so closing the dialog sees the occurrence at
        // `at`.
        activity.openOrCreateDatabase("ASTRO_CLOCK_DATA_BASE_ALARMS", 0, null).execSQL("update alarm set date = ? where _id = ?",
                new Object[]{new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(new java.util.Date(at)),
                        shadowOf(rung.operation).getSavedIntent().getIntExtra(AlarmReceiver.DB_ID, 0)});
        dialog.findViewById(R.id.close_button).performClick();
        return at;
    }

    @Test
    public void aRungAlarmIsNotArmedAgainWestOfThePhonesZone() throws Exception {
        // near Chicago, hours behind the phone's UTC: rung 128 s ago, only the next one is armed
        ringAndCloseAt(42.28, -87.03, -128000);
        // Exactly one alarm remains: the next occurrence, with the rung one not set again.
        assertEquals(1, alarms().size());
        assertTrue(alarms().get(0).triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void anAlarmStillAheadStaysArmedEastOfThePhonesZone() throws Exception {
        // Prague, an hour ahead of the phone's UTC: half an hour ahead, it stays at its time
        long at = ringAndCloseAt(50.08, 14.42, 30 * 60000);
        // Compared in whole minutes because the stored date drops seconds. A time of 10:30:45
        // matches a trigger at 10:30:00.
        assertTrue(alarms().stream().anyMatch(a -> a.triggerAtTime / 60000 == at / 60000));
    }

    @Test
    public void switchDeleteLockedWeekdayAndSilence() throws Exception {
        openAlarms();
        // the place's name is shorter than six letters
        activity.getSharedPreferences("MAP_SHARED_PREFERENCES", 0).edit()
                .putString("SP_SAVED_LOCATION_CITY", "Praha").putString("SP_SAVED_LOCATION_TIME_FLAG", "Praha").commit();
        // the weekday row is locked while both the number and the hour planet are chosen
        activity.findViewById(R.id.alarm_settings).performClick();
        AlarmSettingsActivity settings = Robolectric.buildActivity(AlarmSettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        choose(settings, R.id.settings_list_number_choose_button, R.string.settings_number_3);
        // With only the number chosen, the weekday row can still be clicked.
        assertTrue(settings.findViewById(R.id.settings_list_day_choose_button).isClickable());
        choose(settings, R.id.settings_list_hour_choose_button, R.string.settings_hour_1);
        assertFalse(settings.findViewById(R.id.settings_list_day_choose_button).isClickable());
        // The unsaved settings screen is discarded.
        settings.finish();

        addRule(0, R.string.settings_hour_1, "moon");
        addRule(0, R.string.settings_hour_4, "mars");
        // Waits for both rows and both alarms, because each rule is saved asynchronously.
        AppHost.idleUntil(() -> list().getAdapter().getCount() == 2 && alarms().size() == 2, 30000);

        assertEquals("Praha", AppHost.text(row(0), R.id.alarm_list_city));
        // off: no alarm for it; its row shown again for the other rule leaves it off; on again:
        // scheduled again
        View firstRow = row(0);
        String firstId = AppHost.text(firstRow, R.id.alarm_list_alarm_id);
        ((SwitchCompat) firstRow.findViewById(R.id.alarm_switch)).setChecked(false);
        // Turning the switch off cancels that rule's alarm.
        AppHost.idleUntil(() -> alarms().size() == 1, 10000);
        // firstRow is passed as the recycled view for row 1, so rebinding must leave rule 0's
        // stored flag false. getBoolean defaults to true, so a missing key also fails.
        list().getAdapter().getView(1, firstRow, list());
        assertFalse(activity.getSharedPreferences("ALARM_ID", 0).getBoolean(firstId, true));
        ((SwitchCompat) row(0).findViewById(R.id.alarm_switch)).setChecked(true);
        AppHost.idleUntil(() -> alarms().size() == 2, 10000);
        // each occurrence carries its rule's message
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("moon", "mars")), alarms().stream()
                .map(a -> shadowOf(a.operation).getSavedIntent().getStringExtra(AlarmReceiver.ALARM_MESSAGE)).collect(java.util.stream.Collectors.toSet()));

        // delete the second (each rule is saved once its first hour is found, so in either order)
        String kept = AppHost.text(row(0), R.id.alarm_list_message);
        // The x view opens a confirmation dialog, and its positive button deletes the rule.
        row(1).findViewById(R.id.x).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.idleUntil(() -> list().getAdapter().getCount() == 1 && alarms().size() == 1, 10000);
        assertEquals(kept, AppHost.text(row(0), R.id.alarm_list_message));

        // inside the silent range it fires without a dialog, and the next one is set
        SilentModeData.putValues(activity, 0, 144);
        long firstTime = alarms().get(0).triggerAtTime;
        // Cleared so that the null check below sees only what this firing starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AppHost.fire(alarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // No activity was started, so no dialog was shown for this alarm.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppHost.idleUntil(() -> laterAlarm(firstTime), 30000);
    }
}
