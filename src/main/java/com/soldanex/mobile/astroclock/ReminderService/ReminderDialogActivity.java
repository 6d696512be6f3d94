/*
 * Shows the full-screen reminder when its alarm fires. It posts a persistent notification, and it
 * plays a looping ringtone, vibrates, or does both, depending on the ringer mode. It also wakes
 * the screen over the lock screen and shows text built from the title's planet and the lead
 * minutes. It deletes the reminder's database row while it is being created. Closing the dialog or
 * destroying the activity stops sound, vibration and the notification, then rearms every stored
 * reminder and alarm. The static isActive flag lets ReminderReceiver see that a dialog is already
 * on screen.
 */
package com.soldanex.mobile.astroclock.ReminderService;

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

import com.soldanex.mobile.astroclock.AlarmService.AlarmSetter;
import com.soldanex.mobile.astroclock.R;
import com.soldanex.mobile.astroclock.Screens.AlarmScreen.AlarmSettingsActivity;

import java.io.IOException;

public class ReminderDialogActivity extends Activity {
    /**
     * Set at the start of onCreate and cleared by the close button and in onDestroy;
     * ReminderReceiver reads it to reschedule instead of opening a second dialog.
     */
    public static boolean isActive;
    Vibrator vibrator;
    MediaPlayer mediaPlayer;
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener afcListener;
    int id;
    ReminderSetter reminderSetter;
    private static final String KEY = "personalizing_ringtone";
    NotificationManager notificationManager;
    AlarmSetter alarmSetter;
    Notification notification;

    /**
     * Extra keys with the same values ReminderReceiver puts on the launching intent.
     */
    public static String REMINDER_MESSAGE = "REMINDER_MESSAGE";
    public static String DB_REMINDER_ID = "DB_REMINDER_ID";
    public static String DB_REMINDER_TITLE = "DB_REMINDER_TITLE";
    public static String DB_REMINDER_MIN = "DB_REMINDER_MIN";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        setContentView(R.layout.activity_alarm_dialog);
        reminderSetter = new ReminderSetter(this);
        alarmSetter = new AlarmSetter(this);


        Intent intent = getIntent();
        // This id names the database row deleted at the end of onCreate; 1 is used if the extra is
        // absent.
        id = intent.getIntExtra(DB_REMINDER_ID, 1);
        final String title = intent.getStringExtra(DB_REMINDER_TITLE);
        final String message = intent.getStringExtra(REMINDER_MESSAGE);
        int min = intent.getIntExtra(DB_REMINDER_MIN, 0);


        // make notification
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setTicker(title);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        Intent fullscreenIntent = new Intent(this, ReminderDialogActivity.class);
        // CLEAR_TOP with SINGLE_TOP makes a tap reuse a running instance at the top of its task
        // rather than stack another dialog.
        fullscreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                fullscreenIntent, 0));
        notification = notificationBuilder.build();
        // Assigning the flag leaves FLAG_NO_CLEAR as the only flag, so clear-all does not remove
        // the notification; the close button and onDestroy cancel it by the same id 3.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
        notificationManager.notify(3, notification);

        mediaPlayer = new MediaPlayer();

        // fall back to the bundled default ringtone resource
        SharedPreferences sharedPreferences = getSharedPreferences(KEY, Activity.MODE_PRIVATE);
        String path = sharedPreferences.getString(KEY, "");
        if ( path.equals("") ) path = "android.resource://" + this.getPackageName() + "/" + R.raw.over_the_horison;

        try {
            final Uri uri = Uri.parse(path);
            mediaPlayer.setDataSource(this, uri);
            // Uses the alarm stream and its volume rather than media volume; the stream type must
            // be set before prepare to take effect.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.prepare();
        } catch (Exception e) {
            // the player is reset before the bundled sound is tried
            mediaPlayer.reset();
            final Uri uri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.over_the_horison);
            try { mediaPlayer.setDataSource(this, uri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                // If even the bundled sound fails, only the stack trace is printed.
                mediaPlayer.prepare(); } catch (IOException e1) { e1.printStackTrace(); }
        }

        mediaPlayer.setLooping(true);

        // init Vibrator
        long[] pattern = {2000, 500, 2000, 500};

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        afcListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {

            }
        };
        // Transient focus asks other players to pause or duck while the reminder sounds; the
        // listener ignores focus changes, and focus is given back on close and in onDestroy.
        audioManager.requestAudioFocus(afcListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // Silent mode gives neither sound nor vibration, vibrate mode only vibrates, and normal
        // mode does both.
        switch( audioManager.getRingerMode() ) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator.vibrate(pattern,2);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                mediaPlayer.start();
                vibrator.vibrate(pattern,2);
                break;
        }






        // Shows the dialog over the lock screen, turns the display on and keeps it on while the
        // dialog is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        ((TextView)findViewById(R.id.title)).setText(title);
        // Takes the title's first word minus its last letter, e.g. "Venus 07.03..." gives "Venu".
        // The first of the seven getIdFromParameter(HOUR, i) strings containing it replaces it. The
        // title needs a space with at least one character before it.
        String hourPlanet = title.substring(0, title.indexOf(" ")-1);
        for ( int i = 1; i <=7; i++) {
            if (getString(AlarmSettingsActivity.getIdFromParameter(AlarmSettingsActivity.HOUR, i)).contains(hourPlanet)) {
                hourPlanet = getString(AlarmSettingsActivity.getIdFromParameter(AlarmSettingsActivity.HOUR, i));
                break;
            }
        }
        // For example, min 15 gives the reminder string, 15, the min string, the until string and
        // the planet name, joined by spaces and ending in a newline.
        String text = getString(R.string.reminder)  +
                " " + min +
                " " + getString(R.string.min) +
                " " + getString(R.string.until) +
                " " + hourPlanet + "\n";

        // The comment line is added only for a non-empty message.
        if ( message.length() >= 1 ) text += getString(R.string.comment) + " " + message;
        ((TextView)findViewById(R.id.message)).setText(text);


        Button button = (Button)findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayer.stop();
                audioManager.abandonAudioFocus(afcListener);
                vibrator.cancel();
                notificationManager.cancel(3);
                // Rearms all stored reminders and alarms; the one that fired is not among them,
                // because its row was deleted in onCreate.
                reminderSetter.setAllAlarms();
                alarmSetter.setAllAlarms();
                isActive = false;
                finish();
            }
        });
        button.setBackgroundResource(R.color.colorPrimary);
        button.setTextColor(Color.WHITE);
        button.setShadowLayer(20, 0, 0, Color.WHITE);
        // Deleting the row once the dialog is built keeps any later rescheduling from rearming
        // this reminder.
        reminderSetter.deleteAlarm(id);

   }


    @Override
    public void onDestroy () {
        // Repeats the cleanup for exits other than the close button and releases the player, which
        // must not be used after this.
        isActive = false;
        mediaPlayer.stop();
        mediaPlayer.release();
        vibrator.cancel();
        audioManager.abandonAudioFocus(afcListener);
        notificationManager.cancel(3);

        alarmSetter.setAllAlarms();
        reminderSetter.setAllAlarms();
        super.onDestroy();
    }
}
