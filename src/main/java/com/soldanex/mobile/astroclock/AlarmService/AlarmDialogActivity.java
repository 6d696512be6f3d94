/*
 * Runs the alarm screen for one fired alarm, which turns the screen on and shows over the lock
 * screen. It posts an ongoing notification, plays a looping ringtone and vibrates according to the
 * ringer mode, then builds its text from string resources chosen by the intent extras. On creation
 * it deletes the fired alarm through AlarmSetter and broadcasts UPLOAD_ACTION to AlarmReceiver,
 * which looks up the next alarms on a background thread. The close button and onDestroy both stop
 * sound and vibration, give up audio focus, cancel the notification and reschedule all alarms and
 * reminders. The static isActive flag tells AlarmReceiver that a dialog is already showing.
 */
package com.soldanex.mobile.astroclock.AlarmService;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.soldanex.mobile.astroclock.R;
import com.soldanex.mobile.astroclock.ReminderService.ReminderSetter;
import com.soldanex.mobile.astroclock.Screens.AlarmScreen.AlarmSettingsActivity;

import java.io.IOException;

public class AlarmDialogActivity extends Activity {

    /**
     * These key strings equal AlarmReceiver's constants of the same names, so the extras it copies
     * into the launch intent are read back here.
     */
    public static String ALARM_MESSAGE = "ALARM_MESSAGE";
    public static String DB_ALARM_TITLE = "DB_ALARM_TITLE";
    public static String DB_ID = "DB_ID";
    public static String DB_ALARM_ID = "DB_ALARM_ID";
    public static String DB_ALARM_NUMBER = "DB_ALARM_NUMBER";
    public static String DB_ALARM_DAYTIME = "DB_ALARM_DAYTIME";
    public static String DB_ALARM_HOUR = "DB_ALARM_HOUR";
    public static String DB_ALARM_DAY = "DB_ALARM_DAY";

    /**
     * Used both as the preferences file name and as the key inside it that holds the chosen
     * ringtone URI.
     */
    private static final String KEY = "personalizing_ringtone";
    /**
     * Set true in onCreate and false on close or destroy; AlarmReceiver reads it to avoid starting
     * a second dialog.
     */
    public static boolean isActive = false;

    MediaPlayer mediaPlayer;
    Vibrator vibrator;
    NotificationManager notificationManager;
    Notification notification;
    AlarmSetter alarmSetter;
    ReminderSetter reminderSetter;
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener afcListener;

    int id;
    int alarmId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isActive = true;

        reminderSetter = new ReminderSetter(this);
        alarmSetter = new AlarmSetter(this);

        setContentView(R.layout.activity_alarm_dialog);
        Intent intent = getIntent();

        // Missing extras default to 0; both ids are later passed to deleteOneAlarm, so a launch
        // without them deletes with id 0.
        id = intent.getIntExtra(DB_ID, 0);
        alarmId = intent.getIntExtra(DB_ALARM_ID, 0);

        String title = intent.getStringExtra(DB_ALARM_TITLE);
        String message = intent.getStringExtra(ALARM_MESSAGE);
        int number = intent.getIntExtra(DB_ALARM_NUMBER, 0);
        int daytime = intent.getIntExtra(DB_ALARM_DAYTIME, 0);
        int hour = intent.getIntExtra(DB_ALARM_HOUR, 0);
        int day = intent.getIntExtra(DB_ALARM_DAY, 0);

        // Create a notification shown while the alarm dialog is open
        // Set the info for the views that show in the items
        // the large icon to show in the item
        // and the time at when the item is created
        Notification.Builder statusBuilder = new Notification.Builder(
                this);
        statusBuilder.setSmallIcon(R.mipmap.ic_launcher);
        statusBuilder.setLargeIcon(BitmapFactory.decodeResource(this
                .getResources(), R.mipmap.ic_launcher));
        statusBuilder.setTicker(title);
        statusBuilder.setWhen(System.currentTimeMillis());
        statusBuilder.setContentTitle(title);
        statusBuilder.setContentText(message);

        Intent dialogIntent = new Intent(this,
                AlarmDialogActivity.class);
        // CLEAR_TOP with SINGLE_TOP makes a tap on the notification return to the running dialog
        // instead of stacking a new one.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                dialogIntent, 0);

        // Set the intent to launch when selected from the dropdown
        statusBuilder.setContentIntent(pendingIntent);

        // Build the notification from the builder
        notification = statusBuilder.build();
        // Plain assignment leaves FLAG_NO_CLEAR as the only flag, so clearing notifications does
        // not remove it; only cancel(4) does.
        notification.flags = Notification.FLAG_NO_CLEAR;

        // Show the built notification through the notification service
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 4 must match the notificationManager.cancel(4) calls on close and in onDestroy.
        notificationManager.notify(4, notification);

        mediaPlayer = new MediaPlayer();

        // Use the user's chosen ringtone, falling back to the bundled one
        SharedPreferences prefs = getSharedPreferences(KEY, MODE_PRIVATE);
        // An empty default means no ringtone was ever saved, which selects the bundled sound.
        String ringtoneUriString = prefs.getString(KEY, "");
        if (ringtoneUriString.equals("")) {
            ringtoneUriString = "android.resource://" + this.getPackageName() + "/" + R.raw.over_the_horison;
        }
        try {
            Uri ringtoneUri = Uri.parse(ringtoneUriString);
            mediaPlayer.setDataSource(this, ringtoneUri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.prepare();
        } catch (Exception e) {
            // If the chosen URI cannot be set or prepared, the bundled sound is tried once on the
            // reset player; a second failure is only logged.
            mediaPlayer.reset();
            Uri uri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.over_the_horison);
            try {
                mediaPlayer.setDataSource(this, uri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.prepare();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // Looping keeps the ringtone playing until stop() on close or in onDestroy.
        mediaPlayer.setLooping(true);

        // Off 2000 ms, on 500 ms, off 2000 ms, on 500 ms; repeat index 2 makes the vibrator loop
        // the last off/on pair until cancel().
        long[] pattern = {2000, 500, 2000, 500};
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The listener ignores focus changes; the same object must be passed to abandonAudioFocus
        // so the request can be released.
        afcListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {}
        };
        audioManager.requestAudioFocus(afcListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // Silent mode gives neither sound nor vibration, vibrate mode only vibration, normal mode
        // both; the player is prepared in every case but started only in normal mode.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator.vibrate(pattern, 2);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                mediaPlayer.start();
                vibrator.vibrate(pattern, 2);
                break;
                default:
                    break;

        }

        // These flags let the alarm wake the device and stay visible over the lock screen while
        // the dialog is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);

        // Expand the abbreviated hour planet from the title to its full name
        String hourPlanet = title.substring(0, title.indexOf(" ") - 1);
        // The prefix drops the character before the first space, so the title needs a space at
        // index 1 or later. For "Venus 07.03", indexOf is 5 and the prefix is "Venu". The first of
        // the seven strings containing it replaces it; with no match the prefix stays.
        for(int i = 1; i <= 7; i++) {
            // getIdFromParameter(HOUR, i) for i from 1 to 7 gives the resource ids of the
            // candidate names compared with the prefix.
            if(this.getString(AlarmSettingsActivity.getIdFromParameter(AlarmSettingsActivity.HOUR, i)).contains(hourPlanet)) {
                hourPlanet = this.getString(AlarmSettingsActivity.getIdFromParameter(AlarmSettingsActivity.HOUR, i));
                break;
            }
        }

        // First line is the alarm label and hourPlanet; second line is the alarm type label
        // followed by four strings chosen from number, daytime, hour and day through
        // getIdFromParameter.
        String text = this.getString (R.string.alarm) + ": " + hourPlanet + "\n" + this.getString(R.string.alarm_type) + " " + this.getString(AlarmSettingsActivity.getIdFromParameter(AlarmSettingsActivity.NUMBER, number)) + ", " + this.getString(AlarmSettingsActivity.getIdFromParameter(AlarmSettingsActivity.DAY_TIME, daytime)) + ", " + this.getString(AlarmSettingsActivity.getIdFromParameter(AlarmSettingsActivity.HOUR, hour)) + ", " + this.getString(AlarmSettingsActivity.getIdFromParameter(AlarmSettingsActivity.DAY, day)) + "\n";
        // The comment line is appended only when the message has at least one character.
        if(message.length() >= 1)
            text += this.getString(R.string.comment) + " " + message;
        TextView messageView = (TextView) findViewById(R.id.message);
        messageView.setText(text);

        Button button = (Button) findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player is stopped here but released only in onDestroy, which finish() leads
                // to and which repeats these steps.
                mediaPlayer.stop();
                audioManager.abandonAudioFocus(afcListener);
                vibrator.cancel();
                notificationManager.cancel(4);
                // Rescheduling after the fired alarm was deleted in onCreate lets the following
                // alarms and reminders be set again.
                alarmSetter.setAllAlarms();
                reminderSetter.setAllAlarms();
                isActive = false;
                AlarmDialogActivity.this.finish();
            }
        });
        button.setBackgroundResource(R.color.colorPrimary);
        button.setTextColor(Color.WHITE);
        button.setShadowLayer(20, 0, 0, Color.WHITE);

        // Runs on every creation, before the user closes the dialog, so the fired alarm is
        // consumed even if the dialog is dismissed another way.
        alarmSetter.deleteOneAlarm(id, alarmId);
        Intent uploadIntent = new Intent(this, AlarmReceiver.class);
        // AlarmReceiver handles this action by running findNextAlarms(alarmId) on a new thread.
        uploadIntent.setAction(AlarmReceiver.UPLOAD_ACTION);
        uploadIntent.putExtra(AlarmReceiver.EXTRA_ALARM_ID, alarmId);
        sendBroadcast(uploadIntent);
    }

    @Override
    public void onDestroy() {
        // Mirrors the close button so sound, vibration, focus and the notification end even when
        // the activity is destroyed without the button; after release() the player cannot be
        // reused.
        isActive = false;
        mediaPlayer.stop();
        mediaPlayer.release();
        vibrator.cancel();
        audioManager.abandonAudioFocus(afcListener);
        notificationManager.cancel(4);
        alarmSetter.setAllAlarms();
        reminderSetter.setAllAlarms();
        super.onDestroy();
    }
}
