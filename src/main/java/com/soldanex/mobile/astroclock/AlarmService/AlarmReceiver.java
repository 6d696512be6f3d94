/*
 * Dispatches alarm broadcasts. An intent with an action starts AlarmSetter work on a new thread:
 * UPLOAD_ACTION finds the next alarms for an alarm id, UPDATE_ACTION updates enabled then disabled
 * alarms, and any other action reschedules all alarms. An intent with no action is a fired alarm:
 * if neither the alarm nor the reminder dialog is showing, it either consumes the alarm silently
 * when silent mode covers the current local time, or starts AlarmDialogActivity with the alarm's
 * extras copied over. While a dialog is showing, the fired alarm only triggers a full reschedule.
 */
package com.soldanex.mobile.astroclock.AlarmService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.soldanex.mobile.astroclock.Core.LocalTime;
import com.soldanex.mobile.astroclock.Preference.SilentModeData;
import com.soldanex.mobile.astroclock.ReminderService.ReminderDialogActivity;

public class AlarmReceiver extends BroadcastReceiver {
    final String LOG_TAG = "My_logs_service";

    /**
     * These keys equal AlarmDialogActivity's constants of the same names, which lets the copied
     * extras be read there.
     */
    public static String EXTRA_ALARM_ID = "EXTRA_ALARM_ID";
    public static String ALARM_MESSAGE = "ALARM_MESSAGE";
    public static String DB_ALARM_TITLE = "DB_ALARM_TITLE";
    public static String DB_ID = "DB_ID";
    public static String DB_ALARM_ID = "DB_ALARM_ID";
    public static String DB_ALARM_NUMBER = "DB_ALARM_NUMBER";
    public static String DB_ALARM_DAYTIME = "DB_ALARM_DAYTIME";
    public static String DB_ALARM_HOUR = "DB_ALARM_HOUR";
    public static String DB_ALARM_DAY = "DB_ALARM_DAY";
    public static String UPDATE_ACTION = "com.soldanex.mobile.astroclock.AlarmService.UPDATE_ACTION";
    public static String UPLOAD_ACTION = "com.soldanex.mobile.astroclock.AlarmService.UPLOAD_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(LOG_TAG, "In alarm receiver");
        if(intent != null && intent.getAction() != null) {
            if(intent.getAction().equals(UPLOAD_ACTION)) {
                // A missing id extra becomes alarm id 0.
                new Thread(new UploadTask(context, intent.getIntExtra(EXTRA_ALARM_ID, 0))).start();
            } else if(intent.getAction().equals(UPDATE_ACTION)) {
                new Thread(new UpdateAllAlarms(context)).start();
            } else {
                new Thread (new SetAllAlarmsTask(context)).start();
            }
        } else if(!AlarmDialogActivity.isActive && !ReminderDialogActivity.isActive) {
            String message = intent.getStringExtra(ALARM_MESSAGE);
            String title = intent.getStringExtra(DB_ALARM_TITLE);
            int id = intent.getIntExtra(DB_ID, 0);
            int alarmId = intent.getIntExtra(DB_ALARM_ID, 0);
            int number = intent.getIntExtra(DB_ALARM_NUMBER, 0);
            int daytime = intent.getIntExtra(DB_ALARM_DAYTIME, 0);
            int hour = intent.getIntExtra(DB_ALARM_HOUR, 0);
            int day = intent.getIntExtra(DB_ALARM_DAY, 0);

            LocalTime localTime = new LocalTime(context);
            // The silent branch does what the dialog does on a fired alarm (delete it, find the
            // next alarms, reschedule) without sound or UI; deletion comes first so setAllAlarms
            // runs after the fired alarm is removed.
            if(SilentModeData.isSilent(context, localTime.getLocalTime())) {
                AlarmSetter alarmSetter = new AlarmSetter(context);
                alarmSetter.deleteOneAlarm(id, alarmId);
                new Thread(new UploadTask(context, alarmId)).start();
                alarmSetter.setAllAlarms();

            } else {
                Intent alarmIntent = new Intent(context, AlarmDialogActivity.class);
                // NEW_TASK is needed because the activity is started from a receiver context
                // rather than an activity.
                alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alarmIntent.putExtra(ALARM_MESSAGE, message);
                alarmIntent.putExtra(DB_ALARM_TITLE, title);
                alarmIntent.putExtra(DB_ID, id);
                alarmIntent.putExtra(DB_ALARM_ID, alarmId);
                alarmIntent.putExtra(DB_ALARM_NUMBER, number);
                alarmIntent.putExtra(DB_ALARM_DAYTIME, daytime);
                alarmIntent.putExtra(DB_ALARM_HOUR, hour);
                alarmIntent.putExtra(DB_ALARM_DAY, day);
                context.startActivity(alarmIntent);
            }
        } else {
            // The fired alarm is not shown; rescheduling all alarms stands in for it.
            new Thread (new SetAllAlarmsTask(context)).start();
        }
    };

    /**
     * Each task is an inner Runnable that builds its own AlarmSetter from the captured context, so
     * the work runs off the receiver's thread.
     */
    public class SetAllAlarmsTask implements Runnable {

        public Context context;

        public SetAllAlarmsTask(Context context) {
            this.context = context;
        }

        public void run() {
            AlarmSetter alarmSetter = new AlarmSetter(context);
            alarmSetter.setAllAlarms();
        }
    }

    public class UpdateAllAlarms implements Runnable {
        public Context context;

        public UpdateAllAlarms(Context context) {
            this.context = context;
        }

        public void run() {
            AlarmSetter alarmSetter = new AlarmSetter(context);
            // Enabled alarms are updated before disabled ones.
            alarmSetter.updateEnabledAlarms();
            alarmSetter.updateDisabledAlarms();
        }
    }

    public class UploadTask implements Runnable {
        Context context;
        int alarmId;

        public UploadTask(Context context, int alarmId) {
            this.context = context;
            this.alarmId = alarmId;
        }

        public void run() {
          AlarmSetter alarmSetter = new AlarmSetter(context);
          // Called with the alarm id from the upload broadcast or from the silent-mode branch of
          // onReceive.
          alarmSetter.findNextAlarms(alarmId);
        }
    }

}
