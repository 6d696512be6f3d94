/*
 * Handles the AlarmManager broadcast for one reminder. If an alarm or reminder dialog is already
 * showing, or the intent has an action, it only rearms all reminders on a background task. During
 * silent time it deletes the reminder's row and rearms the rest. Otherwise it opens
 * ReminderDialogActivity with the same extras.
 */
package com.soldanex.mobile.astroclock.ReminderService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.soldanex.mobile.astroclock.AlarmService.AlarmDialogActivity;
import com.soldanex.mobile.astroclock.Core.LocalTime;
import com.soldanex.mobile.astroclock.Preference.SilentModeData;

public class ReminderReceiver extends BroadcastReceiver {
    final String LOG_TAG = "My_logs_service";

    public static String REMINDER_MESSAGE = "REMINDER_MESSAGE";
    public static String DB_REMINDER_ID = "DB_REMINDER_ID";
    public static String DB_REMINDER_TITLE = "DB_REMINDER_TITLE";
    public static String DB_REMINDER_MIN = "DB_REMINDER_MIN";


    @Override
    public void onReceive (Context context, Intent intent) {
        Log.e(LOG_TAG, "In alarm receiver");
        int id = intent.getIntExtra(DB_REMINDER_ID, 1);
        // Intents built by ReminderSetter have no action, so an action marks some other broadcast;
        // here the row is kept and setAllAlarms arms it again at its stored date.
        if ( AlarmDialogActivity.isActive || ReminderDialogActivity.isActive || (intent.getAction() != null) ) {
            AsyncReminderSetter asyncReminderSetter = new AsyncReminderSetter();
            asyncReminderSetter.execute(context);
            return;
        }
        String message = intent.getStringExtra(REMINDER_MESSAGE);
        String title = intent.getStringExtra(DB_REMINDER_TITLE);
        int min = intent.getIntExtra(DB_REMINDER_MIN, 0);
        // check if it is necessary to create dialog
        LocalTime localTime = new LocalTime(context);

        if ( SilentModeData.isSilent(context, localTime.getLocalTime()) ) {
            // it is necessary to update alarms
            ReminderSetter reminderSetter = new ReminderSetter(context);
            reminderSetter.deleteAlarm(id);
            reminderSetter.setAllAlarms();
            return;
        }

        Intent i = new Intent(context, ReminderDialogActivity.class);
        // A receiver's context has no activity task to join, so starting an activity needs
        // NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(REMINDER_MESSAGE, message);
        i.putExtra(DB_REMINDER_TITLE, title);
        i.putExtra(DB_REMINDER_ID, id);
        i.putExtra(DB_REMINDER_MIN, min);
        context.startActivity(i);

    }


    /**
     * Runs setAllAlarms off the main thread, using the context passed to execute as params[0].
     */
    static class AsyncReminderSetter extends AsyncTask<Context,Void,Void> {

        @Override
        protected Void doInBackground(Context... params) {
            ReminderSetter reminderSetter = new ReminderSetter(params[0]);
            reminderSetter.setAllAlarms();
            return null;
        }

    }
}
