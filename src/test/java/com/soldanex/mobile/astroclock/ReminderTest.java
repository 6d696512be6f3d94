/*
 * Robolectric tests drive the reminder feature through the main screen's search tab for Prague, as
 * a user would. Each test launches the app with hours built and moves to the same hour tomorrow,
 * so that reminders lie in the future. It then sets reminders through the dialog and reads back
 * the toast, the reminder list dialog and the alarms scheduled for ReminderReceiver. Firing an
 * alarm by hand makes its time come, after which the tests check the dialog activity it starts,
 * the sound it plays, the silent range that keeps it quiet and the boot receiver that schedules
 * stored reminders again. The controller field lets tearDown close whichever main activity a test
 * opened.
 */
package com.soldanex.mobile.astroclock;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.soldanex.mobile.astroclock.Preference.SilentModeData;
import com.soldanex.mobile.astroclock.ReminderService.ReminderDialogActivity;
import com.soldanex.mobile.astroclock.ReminderService.ReminderReceiver;
import com.soldanex.mobile.astroclock.ReminderService.ReminderSetter;
import com.soldanex.mobile.astroclock.UpdateService.BootReceiver;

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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        AppHost.close(controller);
    }

    private void openSearch() throws Exception {
        controller = AppHost.launchWithHours(50.08, 14.42);
        activity = controller.get();
        AppHost.openSearchTab(activity);
    }

    /** The search tab moves to the same hour tomorrow. */
    private void showTomorrow() {
        String before = AppHost.text(activity, R.id.search_main_date);
        activity.findViewById(R.id.search_button_next_day_combination).performClick();
        // Waiting for both a new date and no running search threads keeps the next step from
        // acting on an unfinished search; the wait gives up after 60000 ms.
        AppHost.idleUntil(() -> !AppHost.text(activity, R.id.search_main_date).equals(before) && activity.searchScreen.noThreads(), 60000);
    }

    /** Sets a reminder in the dialog as a user does; returns the toast. */
    private String setReminder(String minutes, String message) {
        activity.findViewById(R.id.search_button_set_alarm).performClick();
        // The set-alarm button opens an AlertDialog, taken as the latest dialog Robolectric
        // recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.reminder_before_minutes)).setText(minutes);
        ((TextView) dialog.findViewById(R.id.reminder_message)).setText(message);
        // The positive button saves the reminder; idling the main looper then runs the posted work
        // and the toast before its text is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> reminderAlarms() {
        // Only alarms for ReminderReceiver are counted, so other alarms the app schedules do not
        // change the sizes the tests assert.
        return AppHost.alarmsFor(ReminderReceiver.class, null);
    }

    private ListView openReminderList() {
        activity.findViewById(R.id.search_button_lookup_alarms).performClick();
        // The lookup button opens the list dialog, and its ListView is returned so rows can be
        // read and clicked.
        return ShadowDialog.getLatestDialog().findViewById(R.id.reminder_list);
    }

    /**
     * The AppHost.DeletedFiles shadow is active for this test only.
     */
    @Test
    @Config(shadows = AppHost.DeletedFiles.class)
    public void aReminderSetInTheDialogFiresItsDialogAtItsTime() throws Exception {
        openSearch();
        showTomorrow();
        String planet = AppHost.text(activity, R.id.search_hour_planet);
        // five minutes before the hour, in Prague's time wherever the phone is
        String at = java.time.LocalTime.parse(AppHost.text(activity, R.id.search_main_interval).substring(0, 5)).minusMinutes(5).toString();
        String toast = setReminder("5", "tea");
        // The toast must hold the computed time followed by a line break, so a time off by one
        // minute fails; the message shows both values when the check fails.
        assertTrue(at + " " + toast, toast.startsWith("Reminder is set on") && toast.contains(" " + at + "\n"));
        ListView list = openReminderList();
        // The first row of the reminder list must end its time-and-date text with the same time.
        assertTrue(AppHost.text(list.getAdapter().getView(0, null, list), R.id.reminder_list_time_date).endsWith(at));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = reminderAlarms();
        assertEquals(1, alarms.size());
        // A future trigger shows that tomorrow's hour was used and not a past one.
        assertTrue(alarms.get(0).triggerAtTime > System.currentTimeMillis());

        // its time comes
        AppHost.fire(alarms.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver answers the fired alarm by starting an activity, read here from the
        // application shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReminderDialogActivity.class.getName(), started.getComponent().getClassName());
        // the chosen ringtone's file was deleted: the bundled sound rings, on the alarm stream
        activity.getSharedPreferences("personalizing_ringtone", 0).edit()
                .putString("personalizing_ringtone", "file:///sdcard/Music/deleted.ogg").commit();
        List<ShadowMediaPlayer> players = AppHost.players();
        // Building the activity with the started intent gives it the reminder's extras, from which
        // the title and message below come.
        ReminderDialogActivity dialog = Robolectric.buildActivity(ReminderDialogActivity.class, started).setup().get();
        assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.over_the_horison,
                players.get(0).getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(AudioManager.STREAM_ALARM, players.get(0).getTheAudioStreamType());
        String title = AppHost.text(dialog.getWindow().getDecorView(), R.id.title);
        // The title starts with the hour's planet read earlier and holds the reminder time
        // followed by a line break.
        assertTrue(title, title.startsWith(planet) && title.contains(" " + at + "\n"));
        assertTrue(AppHost.text(dialog.getWindow().getDecorView(), R.id.message).contains("tea"));
        dialog.findViewById(R.id.close_button).performClick();
        // The close button finishes the dialog activity.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void refusesBadOrPastTimesListsAndDeletes() throws Exception {
        openSearch();
        // the place's name is shorter than six letters
        activity.getSharedPreferences("MAP_SHARED_PREFERENCES", 0).edit()
                .putString("SP_SAVED_LOCATION_CITY", "Praha").putString("SP_SAVED_LOCATION_TIME_FLAG", "Praha").commit();
        // A minute count that is not a number is refused with wrong_minute_quantity, and nothing
        // is scheduled.
        assertEquals(activity.getString(R.string.wrong_minute_quantity), setReminder("ten", "x"));
        // the current hour has begun already
        assertEquals(activity.getString(R.string.past_time_reminder), setReminder("0", "x"));
        // Moving to tomorrow puts both of the later reminders in the future.
        showTomorrow();
        // empty means at the start of the hour
        assertTrue(setReminder("", "first").startsWith("Reminder is set on"));
        assertTrue(setReminder("30", "second").startsWith("Reminder is set on"));
        // The two refused attempts scheduled nothing, so only the two accepted reminders are
        // counted.
        assertEquals(2, reminderAlarms().size());
        // The gap between the two trigger times is compared with 30 minutes, 30 × 60000 ms: one
        // reminder is at the start of the hour and the other 30 minutes before it.
        assertEquals(30 * 60000, reminderAlarms().get(0).triggerAtTime - reminderAlarms().get(1).triggerAtTime, 60000 * 30);

        ListView list = openReminderList();
        assertEquals(2, list.getAdapter().getCount());
        // The stored city is shown with a full stop after it.
        assertEquals("Praha.", AppHost.text(list.getAdapter().getView(0, null, list), R.id.reminder_list_city));
        // Clicking a row asks for confirmation first; the positive button then removes that
        // reminder from both the list adapter and the alarm manager.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, reminderAlarms().size());
    }

    @Test
    public void insideTheSilentRangeNoDialogAndBootArmsAgain() throws Exception {
        openSearch();
        showTomorrow();
        setReminder("5", "quiet");
        // The alarm is kept so that the same one can be fired after the silent range changes.
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarms().get(0);
        // the whole day is silent
        SilentModeData.putValues(activity, 0, 144);
        // Clearing the recorded starts lets the null check below see only what the fired alarm
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AppHost.fire(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Inside the silent range, no dialog activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The fired reminder is still removed from the stored reminders, even though it stayed
        // silent.
        assertEquals(0, new ReminderSetter(activity).getAllAlarmsCursor().getCount());

        SilentModeData.putValues(activity, 72, 72);
        setReminder("5", "after boot");
        // a restart forgets every alarm
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Cancelling each pending intent empties the shadow's schedule, as a reboot loses alarms,
        // while the stored reminders remain.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : reminderAlarms()) {
            alarmManager.cancel(scheduled.operation);
        }
        assertEquals(0, reminderAlarms().size());
        // The boot broadcast goes straight to BootReceiver; only "after boot" is still stored, so
        // exactly one alarm must come back within 10 seconds.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(activity, BootReceiver.class));
        AppHost.idleUntil(() -> reminderAlarms().size() == 1, 10000);
    }
}
