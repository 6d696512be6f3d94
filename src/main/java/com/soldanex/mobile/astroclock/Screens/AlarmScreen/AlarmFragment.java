/*
 * Shows the stored alarms as a list, one row per record from AlarmSetter's cursor, and keeps each
 * row's remaining-time text current. onCreateView builds a SimpleAdapter, registers a receiver
 * that rebuilds the list on LIST_MAKER_ACTION, and starts a one-second timer that refreshes the
 * remaining field in place; onDestroy unregisters the receiver and cancels the timer. Each row's
 * switch saves an on/off flag in shared preferences and starts enable or cancel work on a new
 * thread, while the row's two icons open delete and info dialogs. sendContext and sendActivity
 * must be called before the view is created, because context and activity are used there and in
 * every row.
 */
package com.soldanex.mobile.astroclock.Screens.AlarmScreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.soldanex.mobile.astroclock.AlarmService.AlarmSetter;
import com.soldanex.mobile.astroclock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmFragment extends Fragment implements View.OnClickListener {
    /**
     * Broadcast action that makes ListMakerReceiver rebuild the adapter from the database.
     */
    public static String LIST_MAKER_ACTION = "com.soldanex.mobile.astroclock.LIST_MAKER_ACTION";
    public static final String LOG_TAG = "my_logs_alarm";
    /**
     * Keys of each row map, also used as the SimpleAdapter "from" names; the value of ALARM_ID is
     * also the name of the preferences file that holds each alarm's on/off flag.
     */
    public static String ALARM_ID = "ALARM_ID";
    public static String ALARM_CITY = "ALARM_CITY";
    public static String ALARM_NUMBER = "ALARM_NUMBER";
    public static String ALARM_DAY = "ALARM_DAY";
    public static String ALARM_REMAINING = "ALARM_REMAINING";
    public static String ALARM_MESSAGE = "ALARM_MESSAGE";
    public static String ALARM_HOUR = "ALARM_HOUR";
    public static String ALARM_DAYTIME = "ALARM_DAYTIME";


    /**
     * Rows of enabled alarms are drawn in bodyTextColor and rows of disabled ones in
     * titleTextColor. The settings button takes its colour once in onCreateView, so the setters
     * must run before it to affect that button.
     */
    private int bodyTextColor = Color.WHITE;
    private int titleTextColor = Color.GRAY;


    /**
     * Order matters: the first spec matches unchecked and the second matches checked, so index 0
     * of each colour array applies when a switch is off and index 1 when it is on.
     */
    private int[][] switchStates = new int[][]{
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_checked},
    };


    public void setBodyTextColor(int bodyTextColor){
        this.bodyTextColor = bodyTextColor;
    }

    public void setTitleTextColor(int titleTextColor){
        this.titleTextColor = titleTextColor;
    }

    public void sendContext(Context context){
        this.context = context;
    }

    public void sendActivity(Activity activity){
        this.activity = activity;
    }

    ListView alarmList;
    SimpleAdapter alarmListAdapter;

    ListMakerReceiver listMakerReceiver;
    IntentFilter listMakerFilter;

    Context context;
    Activity activity;
    View view;
    Timer remainingTimer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.alarm_fragment, container, false);

        Button alarmSettingsButton = (Button) view.findViewById(R.id.alarm_settings);
        alarmSettingsButton.setTextColor(bodyTextColor);
        alarmSettingsButton.setOnClickListener(this);


        alarmList = (ListView) view.findViewById(R.id.alarm_list);
        alarmListAdapter = buildAdapter();
        alarmList.setAdapter(alarmListAdapter);


        listMakerReceiver = new ListMakerReceiver();
        listMakerFilter = new IntentFilter();
        listMakerFilter.addAction(LIST_MAKER_ACTION);
        // Registered on the supplied context and paired with the unregister call in onDestroy.
        context.registerReceiver(listMakerReceiver, listMakerFilter);

        // The Timer runs on its own thread, starting immediately and then every 1000 ms. The view
        // and adapter must be touched on the main thread, so each tick posts its work through
        // runOnUiThread.
        remainingTimer = new Timer();
        remainingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the alarmListAdapter field at each tick, so after a rebuild the
                        // timer updates the new adapter. The maps are changed in place, and
                        // notifyDataSetChanged rebinds the rows so the new text shows.
                        updateRemainingData(alarmListAdapter);
                        alarmListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }, 0, 1000);

        // getIdentifier returns 0 when no id named admob_banner exists, so the ad request is only
        // made when the layout provides that view.
        int adId = this.getResources().getIdentifier("admob_banner", "id", this.getContext().getPackageName());
        if(adId != 0){
            AdView adView = (AdView) view.findViewById(adId);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }


        return view;
    }


    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreateView before the fragment is torn down.
        context.unregisterReceiver(listMakerReceiver);
        remainingTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.alarm_settings){
            // The settings screen receives the body colour as an extra so that it can match this
            // screen.
            Intent settingsIntent = new Intent(context, AlarmSettingsActivity.class);
            settingsIntent.putExtra("bodyTextColor",bodyTextColor);
            startActivity(settingsIntent);
        }

    }

    /**
     * Builds one map per alarm row from the cursor. The columns used are 0 id, 1 number, 2 day
     * time, 3 hour, 4 day, 5 message and 6 city. The codes in columns 1 to 4 are turned into
     * display strings through getIdFromParameter and getString. An empty cursor gives an empty
     * list, and the cursor is closed in both cases.
     */
    public SimpleAdapter buildAdapter(){
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        Map<String, Object> alarm;
        AlarmSetter alarmSetter = new AlarmSetter(context);
        Cursor cursor = alarmSetter.getAllAlarmsCursor();
        // moveToFirst is called only after the count check, and the do-while then reads the first
        // row before advancing.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                alarm = new HashMap<String, Object>();

                alarm.put(ALARM_ID, cursor.getInt(0));
                alarm.put(ALARM_CITY, cursor.getString(6));
                alarm.put(ALARM_NUMBER, context.getString(AlarmSettingsActivity.getIdFromParameter(AlarmSettingsActivity.NUMBER, cursor.getInt(1))));
                alarm.put(ALARM_DAYTIME, context.getString(AlarmSettingsActivity.getIdFromParameter(AlarmSettingsActivity.DAY_TIME, cursor.getInt(2))));
                alarm.put(ALARM_HOUR, context.getString(AlarmSettingsActivity.getIdFromParameter(AlarmSettingsActivity.HOUR, cursor.getInt(3))));
                alarm.put(ALARM_DAY, context.getString(AlarmSettingsActivity.getIdFromParameter(AlarmSettingsActivity.DAY, cursor.getInt(4))));
                alarm.put(ALARM_MESSAGE, cursor.getString(5));
                // Remaining time is computed once here and then refreshed each second by
                // updateRemainingData.
                alarm.put(ALARM_REMAINING, alarmSetter.remainingToNextAlarm(cursor.getInt(0)));

                data.add(alarm);
            } while (cursor.moveToNext());
        }
        cursor.close();


        // from and to pair by position. ALARM_MESSAGE appears twice, so the same message binds
        // both to the row's short view and to the full view that the info dialog reads. ALARM_ID
        // is bound to a TextView so that getView can read the id back: id 7 is shown as "7" and
        // parsed back to 7.
        String[] from = {ALARM_ID, ALARM_CITY, ALARM_NUMBER, ALARM_DAYTIME, ALARM_HOUR, ALARM_DAY, ALARM_REMAINING, ALARM_MESSAGE, ALARM_MESSAGE};
        int[] to = {R.id.alarm_list_alarm_id, R.id.alarm_list_city, R.id.alarm_list_number, R.id.alarm_list_daytime, R.id.alarm_list_hour, R.id.alarm_list_day, R.id.alarm_list_remaining, R.id.alarm_list_message, R.id.alarm_list_message_full};

        return new SimpleAdapter(context, data, R.layout.alarm_list_item, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super binds the text fields; the remaining code restyles the switch and attaches
                // listeners for this position.
                final View row = super.getView(position, convertView, parent);




                // Track colours use alpha 150 out of 255. For example, a white body colour gives
                // argb(150, 255, 255, 255). With switchStates, an unchecked track takes the
                // translucent body colour and a checked track the translucent title colour.
                int[] colors = new int[]{
                        Color.argb(150,
                                Color.red(bodyTextColor),
                                Color.green(bodyTextColor),
                                Color.blue(bodyTextColor)),
                        Color.argb(150,
                                Color.red(titleTextColor),
                                Color.green(titleTextColor),
                                Color.blue(titleTextColor))
                };
                // Thumb is title-coloured when off and body-coloured when on.
                int[] thumbColors = new int[] {
                        titleTextColor,
                        bodyTextColor
                };



                SwitchCompat alarmSwitch = (SwitchCompat) row.findViewById(R.id.alarm_switch);
                final Drawable thumbDrawable = alarmSwitch.getThumbDrawable();
                DrawableCompat.setTintList(DrawableCompat.wrap(thumbDrawable),
                        new ColorStateList(switchStates, thumbColors));

                final Drawable trackDrawable = alarmSwitch.getTrackDrawable();
                DrawableCompat.setTintList(DrawableCompat.wrap(trackDrawable),
                        new ColorStateList(switchStates, colors));



                // The listeners below need the id of this row, so it is captured as a final string
                // from the bound text.
                final String alarmID = ((TextView) row.findViewById(R.id.alarm_list_alarm_id)).getText().toString();
                SharedPreferences sPref = context.getSharedPreferences(ALARM_ID, Context.MODE_PRIVATE);
                // A missing key reads as true, so an alarm with no saved flag is shown as enabled.
                final boolean alarmIsOn = sPref.getBoolean(alarmID, true);
                // A reused row still holds the listener of the alarm it showed before; it is taken
                // off so that restoring the checked state runs no listener.
                alarmSwitch.setOnCheckedChangeListener(null);
                alarmSwitch.setChecked(alarmIsOn);
                // Row colours follow the saved state: body colour when on, title colour when off.
                if(alarmIsOn){
                    setBodyColor(row);
                }
                else {
                    setTitleColor(row);
                }




                // The x icon asks for confirmation before deleting this row's alarm.
                row.findViewById(R.id.x).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                        View customLayout = View.inflate(activity, R.layout.delete_alarm_dialog, null);
                        ((TextView) customLayout.findViewById(R.id.delete_alarm_text)).setText(context.getString(R.string.delete_alarm) + '?');
                        ((TextView) customLayout.findViewById(R.id.delete_alarm_text)).setTextColor(bodyTextColor);
                        builder.setCancelable(true);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // On confirmation, deleteParam is called with the id,
                                        // CancelAlarmTask runs with isDisabled false on a new
                                        // thread, and the adapter is rebuilt at once on the UI
                                        // thread. The rebuild does not wait for the cancel thread.
                                        int id = Integer.parseInt(alarmID);
                                        AlarmSetter alarmSetter = new AlarmSetter(context);
                                        alarmSetter.deleteParam(id);
                                        new Thread(new CancelAlarmTask(context, id, false)).start();
                                        alarmListAdapter = buildAdapter();
                                        alarmList.setAdapter(alarmListAdapter);
                                    }
                                });
                        builder.setView(customLayout);
                        AlertDialog alert = builder.create();
                        alert.show();

                        // getButton is called after show(), and each result is null-checked before
                        // the button is styled.
                        Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (negativeButton != null) {
                            negativeButton.setBackgroundResource(R.color.dialogBackground);
                            negativeButton.setTextColor(bodyTextColor);
                            negativeButton.setShadowLayer(20, 0, 0, bodyTextColor);

                        }
                        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (positiveButton != null) {
                            positiveButton.setBackgroundResource(R.color.dialogBackground);
                            positiveButton.setTextColor(bodyTextColor);
                            positiveButton.setShadowLayer(20, 0, 0, bodyTextColor);
                        }
                    }
                });



                // The i icon opens an info dialog filled from the texts already bound in this row,
                // not from the database. For example, the info line reads "<alarm_type> number,
                // daytime, hour, day".
                row.findViewById(R.id.i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                        View customLayout = View.inflate(activity,R.layout.info_alarm_dialog, null);

                        ((TextView) customLayout.findViewById(R.id.alarm_list_city)).setText(((TextView) row.findViewById(R.id.alarm_list_city)).getText());

                        String alarmInfo = getString(R.string.alarm_type) + ' '
                                + ((TextView) row.findViewById(R.id.alarm_list_number)).getText() + ", "
                                + ((TextView) row.findViewById(R.id.alarm_list_daytime)).getText() + ", "
                                + ((TextView) row.findViewById(R.id.alarm_list_hour)).getText() + ", "
                                + ((TextView) row.findViewById(R.id.alarm_list_day)).getText();
                        ((TextView) customLayout.findViewById(R.id.alarm_list_info)).setText(alarmInfo);

                        String messageFull = getString(R.string.comment) + ' '
                                + ((TextView) row.findViewById(R.id.alarm_list_message_full)).getText();
                        ((TextView) customLayout.findViewById(R.id.alarm_list_message)).setText(messageFull);


                        builder.setCancelable(true);
                        builder.setNeutralButton(R.string.close, null);
                        builder.setView(customLayout);
                        AlertDialog alert = builder.create();
                        alert.show();

                        Button closeButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (closeButton != null) {
                            closeButton.setBackgroundResource(R.color.dialogBackground);
                            closeButton.setTextColor(bodyTextColor);
                            closeButton.setShadowLayer(20, 0, 0, bodyTextColor);
                        }
                    }
                });



                // Attached only after setChecked, so binding a row never runs it; only a user
                // toggle does. The flag is written with commit before the thread starts. Turning
                // the switch on calls findNextAlarms for the id, and turning it off cancels the
                // alarm with isDisabled true.
                alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if(isChecked){
                            setBodyColor(row);
                            SharedPreferences sPref = context.getSharedPreferences(ALARM_ID, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sPref.edit();
                            editor.putBoolean(alarmID, true);
                            editor.commit();

                            int id = Integer.parseInt(alarmID);
                            new Thread(new EnableDisabledAlarm(context, id)).start();

                        }
                        else{
                            setTitleColor(row);
                            SharedPreferences sPref = context.getSharedPreferences(ALARM_ID, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sPref.edit();
                            editor.putBoolean(alarmID, false);
                            editor.commit();

                            int id = Integer.parseInt(alarmID);
                            new Thread(new CancelAlarmTask(context, id, true)).start();
                        }
                    }
                });


                return row;
            }
        };
    }



    /**
     * Relies on SimpleAdapter.getItem returning the data map itself, so put replaces the remaining
     * text that the next bind shows. A new AlarmSetter is built for every row on each tick, using
     * activity as its context.
     */
    public void updateRemainingData(SimpleAdapter simpleAdapter) {

        for(int i = 0; i<simpleAdapter.getCount();i++){
                Map<String, Object> alarm = (Map<String, Object>) simpleAdapter.getItem(i);
                int alarmID = (int) alarm.get(ALARM_ID);
                AlarmSetter alarmSetter = new AlarmSetter(activity);
                String remaining = alarmSetter.remainingToNextAlarm(alarmID);
                alarm.put(ALARM_REMAINING, remaining);
        }
    }


    /**
     * Runnable that calls findNextAlarms for one alarm id on the thread that runs it; the switch
     * starts it when an alarm is turned back on.
     */
    public class EnableDisabledAlarm implements Runnable {
        private Context context;
        private int alarmId;

        public EnableDisabledAlarm(Context context, int alarmId) {
            this.context = context;
            this.alarmId = alarmId;
        }

        @Override
        public void run() {
            AlarmSetter alarmSetter = new AlarmSetter(context);
            alarmSetter.findNextAlarms(alarmId);
        }
    }


    /**
     * Runnable that passes its id and flag to cancelAlarm. isDisabled is true when the switch
     * turns an alarm off and false when the delete dialog removes it.
     */
    public class CancelAlarmTask implements Runnable {
        private boolean isDisabled;
        public Context context;
        public int alarmId;

        public CancelAlarmTask(Context context, int alarmId, boolean isDisabled) {
            this.context = context;
            this.alarmId = alarmId;
            this.isDisabled = isDisabled;

        }

        @Override
        public void run() {
            AlarmSetter alarmSetter = new AlarmSetter(context);
            alarmSetter.cancelAlarm(alarmId, isDisabled);
        }


    }


    /**
     * Rebuilds and reattaches the adapter when LIST_MAKER_ACTION arrives; other actions are
     * ignored.
     */
    class ListMakerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(LIST_MAKER_ACTION)) {
                alarmListAdapter = buildAdapter();
                alarmList.setAdapter(alarmListAdapter);
                Log.d(LOG_TAG, "OnReceive");
            }
        }
    }

    /**
     * Colours an enabled row. mutate() is called before each colour filter so the tint stays with
     * this row's icon and does not spread to other drawables loaded from the same resource.
     */
    private void setBodyColor(View row){
        ((TextView) row.findViewById(R.id.alarm_list_remaining)).setTextColor(bodyTextColor);
        ((TextView) row.findViewById(R.id.alarm_list_message)).setTextColor(bodyTextColor);
        Drawable bodyDrawable = ((ImageView) row.findViewById(R.id.i)).getDrawable();
        bodyDrawable.mutate();
        bodyDrawable.setColorFilter(bodyTextColor,PorterDuff.Mode.SRC_ATOP);
        bodyDrawable = ((ImageView) row.findViewById(R.id.x)).getDrawable();
        bodyDrawable.mutate();
        bodyDrawable.setColorFilter(bodyTextColor,PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * Same steps as setBodyColor, but with the title colour, used for disabled rows.
     */
    private void setTitleColor(View row){
        ((TextView) row.findViewById(R.id.alarm_list_remaining)).setTextColor(titleTextColor);
        ((TextView) row.findViewById(R.id.alarm_list_message)).setTextColor(titleTextColor);
        Drawable titleDrawable = ((ImageView) row.findViewById(R.id.i)).getDrawable();
        titleDrawable.mutate();
        titleDrawable.setColorFilter(titleTextColor,PorterDuff.Mode.SRC_ATOP);
        titleDrawable = ((ImageView) row.findViewById(R.id.x)).getDrawable();
        titleDrawable.mutate();
        titleDrawable.setColorFilter(titleTextColor,PorterDuff.Mode.SRC_ATOP);

    }


    }
