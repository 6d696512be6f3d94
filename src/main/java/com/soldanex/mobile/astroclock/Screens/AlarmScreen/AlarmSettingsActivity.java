/*
 * Collects four alarm parameters through radio-button dialogs, plus a message, then hands them to
 * AlarmSetter on a worker thread. Each row tap reaches onClick and opens one dialog. Its Save
 * handler reads the checked button with findSelected, stores that index in a field and writes the
 * matching string from getIdFromParameter into the row label. The fields number, dayTime, hour,
 * day and message hold the selections that the dialogs write and the SetAlarm runnable later
 * reads. The day row is enabled or disabled from the product of number and hour, and disabling it
 * resets day to 0. The add button opens the message dialog, whose Save starts SetAlarm and
 * finishes the activity.
 */
package com.soldanex.mobile.astroclock.Screens.AlarmScreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.soldanex.mobile.astroclock.AlarmService.AlarmSetter;
import com.soldanex.mobile.astroclock.Core.LocalTime;
import com.soldanex.mobile.astroclock.MainActivity;
import com.soldanex.mobile.astroclock.R;

/**
 * Every clickable row and both bottom buttons route through the single onClick below, so a new row
 * needs both a listener registration in onCreate and a case there.
 */
public class AlarmSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Current option indices for each selector: number 0 to 12, dayTime 0 to 2, hour and day 0 to
     * 7, the ranges findSelected probes. They start at 0, so the first opening of each dialog
     * pre-checks option 0 and SetAlarm receives 0 for any row never touched.
     */
    int number = 0,
        dayTime =  0,
        hour = 0,
        day = 0;
    /**
     * Colour applied to text, separators, radio tints and dialog buttons. It is read from the
     * launching intent and falls back to -1, which as an ARGB int is opaque white.
     */
    private int bodyTextColor = -1;

    /**
     * Text from the message dialog. It stays empty until Save is pressed there, and SetAlarm
     * passes it to AlarmSetter as it is.
     */
    private String message = "";

    /**
     * Selector values passed as the choice argument to findSelected and getIdFromParameter to pick
     * which option table to use. They must stay distinct, since both methods test them with a
     * chain of ifs.
     */
    public static int NUMBER = 0,
            DAY_TIME = 1,
            HOUR = 2,
            DAY = 3;

    /**
     * Inflates the layout and registers this activity as the click listener for the four choice
     * rows and the two buttons. It then tints the static labels, separators and buttons with
     * bodyTextColor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);
        // The colour must be read before any of the tinting below, which all uses it.
        bodyTextColor = getIntent().getIntExtra("bodyTextColor", -1);

        setTheme(R.style.CheckingTheme);

        findViewById(R.id.settings_list_number_choose_button).setOnClickListener(this);
        findViewById(R.id.settings_list_day_time_choose_button).setOnClickListener(this);
        findViewById(R.id.settings_list_hour_choose_button).setOnClickListener(this);
        findViewById(R.id.settings_list_day_choose_button).setOnClickListener(this);
        findViewById(R.id.settings_list_cancel).setOnClickListener(this);
        findViewById(R.id.settings_list_add).setOnClickListener(this);

        ((Button)findViewById(R.id.settings_list_cancel)).setTextColor(bodyTextColor);
        ((Button)findViewById(R.id.settings_list_add)).setTextColor(bodyTextColor);

        findViewById(R.id.activity_alarm_settings_first_separator).setBackgroundColor(bodyTextColor);
        findViewById(R.id.activity_alarm_settings_second_separator).setBackgroundColor(bodyTextColor);
        findViewById(R.id.activity_alarm_settings_third_separator).setBackgroundColor(bodyTextColor);
        findViewById(R.id.activity_alarm_settings_fourth_separator).setBackgroundColor(bodyTextColor);
        findViewById(R.id.activity_alarm_settings_fifth_separator).setBackgroundColor(bodyTextColor);

        ((TextView)findViewById(R.id.perform_alarm)).setTextColor(bodyTextColor);
        ((TextView)findViewById(R.id.perform_alarm_for)).setTextColor(bodyTextColor);
        ((TextView)findViewById(R.id.perform_alarm_for_another)).setTextColor(bodyTextColor);
        ((TextView)findViewById(R.id.perform_alarm_during)).setTextColor(bodyTextColor);

        ((TextView)findViewById(R.id.settings_list_number)).setTextColor(bodyTextColor);
        ((TextView)findViewById(R.id.settings_list_day_time)).setTextColor(bodyTextColor);
        ((TextView)findViewById(R.id.settings_list_hour)).setTextColor(bodyTextColor);
        ((TextView)findViewById(R.id.settings_list_day)).setTextColor(bodyTextColor);
    }

    /**
     * Opens the count dialog: it tints the radio buttons and separator and pre-checks the option
     * for the current number. On Save it stores the new index, recomputes whether the day row is
     * enabled and updates the row label. Cancel keeps the old value.
     */
    public void showNumberDialog() {
        AlertDialog.Builder numberDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        // Cancelable, so back or an outside tap dismisses the dialog without changing number.
        numberDialogBuilder.setCancelable(true);

        // A fresh view is inflated on each call, so no checked state survives between openings;
        // the pre-check at the end restores it from the field.
        View content = View.inflate(this, R.layout.settings_number_dialog, null);

        RadioGroup radioGroup = content.findViewById(R.id.number_dialog_radio_group);

        // Tint list with a single checked state; AppCompat applies it to the button drawable of
        // each radio button in the group.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked}
        };

        int[] colors = new int[] {
                bodyTextColor,
                bodyTextColor
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        // Every child of the radio group is cast to AppCompatRadioButton, so the group in the
        // layout must hold only such buttons.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            ((AppCompatRadioButton) radioGroup.getChildAt(i)).setTextColor(bodyTextColor);
            ((AppCompatRadioButton) radioGroup.getChildAt(i)).setSupportButtonTintList(colorStateList);
        }

        ((TextView) content.findViewById(R.id.hour_number_choice)).setTextColor(bodyTextColor);

        content.findViewById(R.id.number_dialog_first_separator).setBackgroundColor(bodyTextColor);

        numberDialogBuilder.setView(content);

        // A null listener means Cancel only dismisses the dialog.
        numberDialogBuilder.setNegativeButton(getString(R.string.cancel), null);

        numberDialogBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // content is captured from the enclosing method, so the handler reads the checks
                // of this dialog instance.
                number = findSelected(NUMBER, content);

                // The day choice is only available while number or hour is unset
                if (number * hour == 0) {
                    activeHour();
                } else {
                    // deActiveHour also resets day to 0, so a previously chosen day is dropped
                    // once both number and hour are non-zero.
                    deActiveHour();
                }

                ((TextView)findViewById(R.id.settings_list_number)).setText(getString(getIdFromParameter(NUMBER, number)));
            }
        });

        // The buttons are styled only after show(), because AlertDialog creates its buttons when
        // the dialog is shown and getButton returns null before that; the null checks below cover
        // that case.
        AlertDialog numberDialog = numberDialogBuilder.create();
        numberDialog.show();

        Button negativeButton = numberDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (negativeButton != null) {
            negativeButton.setBackgroundResource(R.color.dialogBackground);
            negativeButton.setTextColor(bodyTextColor);
            negativeButton.setShadowLayer(20f, 0f, 0f, bodyTextColor);
        }

        Button positiveButton = numberDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (positiveButton != null) {
            positiveButton.setBackgroundResource(R.color.dialogBackground);
            positiveButton.setTextColor(bodyTextColor);
            positiveButton.setShadowLayer(20f, 0f, 0f, bodyTextColor);
        }

        // Pre-checks the option for the stored number so the dialog opens on the current choice.
        // The layout must contain a RadioButton under the id getIdFromParameter returns for that
        // value.
        RadioButton checkedButton = content.findViewById(getIdFromParameter(NUMBER, number));
        checkedButton.setChecked(true);
        checkedButton.requestLayout();
    }

    /**
     * Same flow as showNumberDialog, for the time-of-day choice with options 0 to 2. Its Save only
     * stores dayTime and updates its label, without touching the day row.
     */
    public void showDayTimeDialog() {
        AlertDialog.Builder dayTimeDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        // Not cancelable: the dialog closes only through Save or Cancel.
        dayTimeDialogBuilder.setCancelable(false);

        View content = View.inflate(this, R.layout.settings_day_time_dialog, null);

        RadioGroup radioGroup = content.findViewById(R.id.day_time_dialog_radio_group);

        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked},
        };

        int[] colors = new int[] {
                bodyTextColor,
                bodyTextColor
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            ((AppCompatRadioButton) radioGroup.getChildAt(i)).setTextColor(bodyTextColor);
            ((AppCompatRadioButton) radioGroup.getChildAt(i)).setSupportButtonTintList(colorStateList);
        }

        ((TextView) content.findViewById(R.id.daytime_choice)).setTextColor(bodyTextColor);

        content.findViewById(R.id.day_time_dialog_separator).setBackgroundColor(bodyTextColor);

        dayTimeDialogBuilder.setView(content);

        dayTimeDialogBuilder.setNegativeButton(getString(R.string.cancel), null);

        dayTimeDialogBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dayTime = findSelected(DAY_TIME, content);
                ((TextView)findViewById(R.id.settings_list_day_time)).setText(getString(getIdFromParameter(DAY_TIME, dayTime)));
            }
        });

        AlertDialog dayTimeDialog = dayTimeDialogBuilder.create();
        dayTimeDialog.show();

        Button negativeButton = dayTimeDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(negativeButton!=null) {
            negativeButton.setBackgroundResource(R.color.dialogBackground);
            negativeButton.setTextColor(bodyTextColor);
            negativeButton.setShadowLayer(20f, 0f, 0f, bodyTextColor);
        }

        Button positiveButton = dayTimeDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setBackgroundResource(R.color.dialogBackground);
            positiveButton.setTextColor(bodyTextColor);
            positiveButton.setShadowLayer(20f, 0f, 0f, bodyTextColor);
        }

        RadioButton checkedButton = content.findViewById(getIdFromParameter(DAY_TIME, dayTime));
        checkedButton.setChecked(true);
        checkedButton.requestLayout();
    }

    /**
     * Same flow for the hour choice, with options 0 to 7. Like the count dialog, its Save
     * re-evaluates the day row, because that rule depends on both number and hour.
     */
    public void showHourDialog() {
        AlertDialog.Builder hourDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        // Not cancelable, unlike the count and day dialogs.
        hourDialogBuilder.setCancelable(false);

        View content = View.inflate(this, R.layout.settings_hour_dialog, null);

        RadioGroup radioGroup = content.findViewById(R.id.hour_dialog_radio_group);

        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked},
        };

        int[] colors = new int[] {
                bodyTextColor
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            ((AppCompatRadioButton) radioGroup.getChildAt(i)).setTextColor(bodyTextColor);
            ((AppCompatRadioButton) radioGroup.getChildAt(i)).setSupportButtonTintList(colorStateList);
        }

        ((TextView) content.findViewById(R.id.astro_hour_choice)).setTextColor(bodyTextColor);

        content.findViewById(R.id.hour_dialog_separator).setBackgroundColor(bodyTextColor);

        hourDialogBuilder.setView(content);

        hourDialogBuilder.setNegativeButton(getString(R.string.cancel), null);

        hourDialogBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hour = findSelected(HOUR, content);

                // Worked cases: number 3 with hour 0 gives 0, so the day row stays active. Number
                // 3 with hour 2 gives 6, so the row is disabled and day is reset. The product is
                // at most 12 * 7 = 84.
                if (number * hour == 0) {
                    activeHour();
                } else {
                    deActiveHour();
                }

                ((TextView)findViewById(R.id.settings_list_hour)).setText(getString(getIdFromParameter(HOUR, hour)));
            }
        });

        AlertDialog hourDialog = hourDialogBuilder.create();
        hourDialog.show();

        Button negativeButton = hourDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(negativeButton!=null) {
            negativeButton.setBackgroundResource(R.color.dialogBackground);
            negativeButton.setTextColor(bodyTextColor);
            negativeButton.setShadowLayer(20f, 0f, 0f, bodyTextColor);
        }

        Button positiveButton = hourDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(positiveButton!=null) {
            positiveButton.setBackgroundResource(R.color.dialogBackground);
            positiveButton.setTextColor(bodyTextColor);
            positiveButton.setShadowLayer(20f, 0f, 0f, bodyTextColor);
        }

        RadioButton checkedButton = content.findViewById(getIdFromParameter(HOUR, hour));
        checkedButton.setChecked(true);
        checkedButton.requestLayout();
    }

    /**
     * Same flow for the day choice, with options 0 to 7. It opens only while the day row is
     * clickable, which is while number or hour is 0.
     */
    public void showDayDialog() {
        AlertDialog.Builder dayDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dayDialogBuilder.setCancelable(true);

        View content = View.inflate(this, R.layout.settings_day_dialog, null);

        RadioGroup radioGroup = content.findViewById(R.id.day_dialog_radio_group);

        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked},
        };

        int[] colors = new int[] {
                bodyTextColor
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            ((AppCompatRadioButton) radioGroup.getChildAt(i)).setTextColor(bodyTextColor);
            ((AppCompatRadioButton) radioGroup.getChildAt(i)).setSupportButtonTintList(colorStateList);
        }

        ((TextView) content.findViewById(R.id.astro_day_choice_another)).setTextColor(bodyTextColor);

        content.findViewById(R.id.day_dialog_separator).setBackgroundColor(bodyTextColor);

        dayDialogBuilder.setView(content);

        dayDialogBuilder.setNegativeButton(getString(R.string.cancel), null);

        dayDialogBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                day = findSelected(DAY, content);
                ((TextView)findViewById(R.id.settings_list_day)).setText(getString(getIdFromParameter(DAY, day)));
            }
        });

        AlertDialog dayDialog = dayDialogBuilder.create();
        dayDialog.show();

        Button negativeButton = dayDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(negativeButton!=null) {
            negativeButton.setBackgroundResource(R.color.dialogBackground);
            negativeButton.setTextColor(bodyTextColor);
            negativeButton.setShadowLayer(20f, 0f, 0f, bodyTextColor);
        }

        Button positiveButton = dayDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(positiveButton!=null) {
            positiveButton.setBackgroundResource(R.color.dialogBackground);
            positiveButton.setTextColor(bodyTextColor);
            positiveButton.setShadowLayer(20f, 0f, 0f, bodyTextColor);
        }

        RadioButton checkedButton = content.findViewById(getIdFromParameter(DAY, day));
        checkedButton.setChecked(true);
        checkedButton.requestLayout();
    }

    /**
     * Last step of adding an alarm: it shows the message editor styled with bodyTextColor. Save
     * copies the text into message and calls confirmAlarm. Cancel or dismissal leaves the activity
     * open with all selections kept.
     */
    public void showMessageDialog() {
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        messageDialogBuilder.setCancelable(true);

        View content = View.inflate(this, R.layout.alarm_message, null);

        ((TextView)content.findViewById(R.id.alarm_setting)).setTextColor(bodyTextColor);

        content.findViewById(R.id.alarm_message_dialog_separator).setBackgroundColor(bodyTextColor);

        ((TextView)content.findViewById(R.id.alarm_notification_text)).setTextColor(bodyTextColor);

        ((TextView)content.findViewById(R.id.alarm_message)).setTextColor(bodyTextColor);

        // Converts 1 dp to pixels for the message field border. With density 2.0 this gives 2.0,
        // which the cast turns into 2 px; with density 1.5 it gives 1.5, truncated to 1 px. The
        // field's background must be a GradientDrawable for the stroke call that follows.
        int borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        ((GradientDrawable)content.findViewById(R.id.alarm_message).getBackground()).setStroke(borderWidth, bodyTextColor);

        messageDialogBuilder.setView(content);

        messageDialogBuilder.setNegativeButton(getString(R.string.cancel), null);

        messageDialogBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // message must be set before confirmAlarm, because the worker thread reads the
                // field when it runs.
                message = ((TextView)content.findViewById(R.id.alarm_message)).getText().toString();
                confirmAlarm();
            }
        });

        AlertDialog messageDialog = messageDialogBuilder.create();
        messageDialog.show();

        Button negativeButton = messageDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(negativeButton!=null) {
            negativeButton.setBackgroundResource(R.color.dialogBackground);
            negativeButton.setTextColor(bodyTextColor);
            negativeButton.setShadowLayer(20f, 0f, 0f, bodyTextColor);
        }

        Button positiveButton = messageDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(positiveButton!=null) {
            positiveButton.setBackgroundResource(R.color.dialogBackground);
            positiveButton.setTextColor(bodyTextColor);
            positiveButton.setShadowLayer(20f, 0f, 0f, bodyTextColor);
        }
    }

    /**
     * Returns the index of the first checked radio button among the options of the given selector.
     * It probes the ids from getIdFromParameter in ascending order: 0 to 12 for NUMBER, 0 to 2 for
     * DAY_TIME, and 0 to 7 for HOUR and DAY.
     */
    public int findSelected(int choice, View content) {
        if (choice == NUMBER) {
            for (int i = 0; i <= 12; i++) {
                if ( ((RadioButton)content.findViewById(getIdFromParameter(NUMBER, i)) ).isChecked() ) {
                    return i;
                }
            }
        }

        if(choice == DAY_TIME){
            for (int i = 0; i <= 2; i++){
                if ( ((RadioButton)content.findViewById(getIdFromParameter(DAY_TIME, i)) ).isChecked() ) {
                    return i;
                }
            }
        }

        if(choice == HOUR){
            for (int i = 0; i <= 7; i++){
                if ( ((RadioButton)content.findViewById(getIdFromParameter(HOUR, i)) ).isChecked() ) {
                    return i;
                }
            }
        }

        if(choice == DAY){
            for (int i = 0; i <= 7; i++){
                if ( ((RadioButton)content.findViewById(getIdFromParameter(DAY, i)) ).isChecked() ) {
                    return i;
                }
            }
        }
        // Falls back to 0 when nothing is checked or the selector is unknown, so an empty
        // selection is stored as option 0.
        return 0;
    }

    /**
     * Maps a selector and an option index to an R.string resource id. The same value serves as
     * label text in getString and as the id the dialog code looks up with findViewById, so the
     * layouts and this table must stay in step. Example: (HOUR, 3) gives R.string.settings_hour_3.
     */
    public static int getIdFromParameter(int choice, int parameter) {
        if (choice == NUMBER) {
            switch (parameter) {
                case 0:
                    return R.string.settings_number_0;
                case 1:
                    return R.string.settings_number_1;
                case 2:
                    return R.string.settings_number_2;
                case 3:
                    return R.string.settings_number_3;
                case 4:
                    return R.string.settings_number_4;
                case 5:
                    return R.string.settings_number_5;
                case 6:
                    return R.string.settings_number_6;
                case 7:
                    return R.string.settings_number_7;
                case 8:
                    return R.string.settings_number_8;
                case 9:
                    return R.string.settings_number_9;
                case 10:
                    return R.string.settings_number_10;
                case 11:
                    return R.string.settings_number_11;
                case 12:
                    return R.string.settings_number_12;
            }
        }

        if (choice == DAY_TIME) {
            switch (parameter) {
                case 0:
                    return R.string.settings_day_time_0;
                case 1:
                    return R.string.settings_day_time_1;
                case 2:
                    return R.string.settings_day_time_2;
            }
        }

        if (choice == HOUR) {
            switch (parameter) {
                case 0:
                    return R.string.settings_hour_0;
                case 1:
                    return R.string.settings_hour_1;
                case 2:
                    return R.string.settings_hour_2;
                case 3:
                    return R.string.settings_hour_3;
                case 4:
                    return R.string.settings_hour_4;
                case 5:
                    return R.string.settings_hour_5;
                case 6:
                    return R.string.settings_hour_6;
                case 7:
                    return R.string.settings_hour_7;
            }
        }

        if (choice == DAY) {
            switch (parameter) {
                case 0:
                    return R.string.settings_day_0;
                case 1:
                    return R.string.settings_day_1;
                case 2:
                    return R.string.settings_day_2;
                case 3:
                    return R.string.settings_day_3;
                case 4:
                    return R.string.settings_day_4;
                case 5:
                    return R.string.settings_day_5;
                case 6:
                    return R.string.settings_day_6;
                case 7:
                    return R.string.settings_day_7;
            }
        }
        // An out-of-range index or an unknown selector yields -1, which is not a valid resource
        // id.
        return -1;
    }

    /**
     * Dispatches by view id: the four choice rows open their dialogs, cancel closes the screen
     * without saving, and add opens the message dialog, the only route to confirmAlarm.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.settings_list_number_choose_button:
                showNumberDialog();
                break;
            case R.id.settings_list_day_time_choose_button:
                showDayTimeDialog();
                break;
            case R.id.settings_list_hour_choose_button:
                showHourDialog();
                break;
            case R.id.settings_list_day_choose_button:
                showDayDialog();
                break;
            case R.id.settings_list_cancel:
                finish();
                break;
            case R.id.settings_list_add:
                showMessageDialog();
                break;
        }
    }

    /**
     * Starts SetAlarm on a new thread and finishes immediately, so the screen closes while the
     * alarms are computed. The runnable keeps a reference to this activity and reads its selection
     * fields after finish().
     */
    private void confirmAlarm(){
        SetAlarm setAlarm = new SetAlarm(this);
        Thread thread = new Thread(setAlarm);
        thread.start();
        finish();
    }

    // Computes and registers the alarms off the UI thread, then notifies the alarm list
    public class SetAlarm implements Runnable{

        /**
         * Activity used for UI-thread posts, for AlarmSetter and LocalTime, for the toast and for
         * the broadcast.
         */
        Activity mActivity;

        public SetAlarm(Activity activity) {
            mActivity = activity;
        }

        /**
         * Runs on the worker thread. It posts WaitUploading, then computes alarms from the current
         * local time and the outer fields. On failure it posts StopWaitUploading and a failure
         * toast and returns; on success it broadcasts LIST_MAKER_ACTION and then posts
         * StopWaitUploading.
         */
        @Override
        public void run() {
            // UI work must go through runOnUiThread, because this code does not run on the main
            // thread.
            mActivity.runOnUiThread(new MainActivity.WaitUploading());

            AlarmSetter alarmSetter = new AlarmSetter(mActivity);
            LocalTime localTime = new LocalTime(mActivity);

            // findAlarms runs here, off the main thread, and its boolean result chooses between
            // the failure and success paths.
            boolean isSuccess = alarmSetter.findAlarms(localTime.getLocalTime(), number, dayTime,
                    hour, day, message);

            // On failure, StopWaitUploading is posted as on the success path, so the wait state
            // ends either way. No broadcast is sent.
            if (!isSuccess) {
                mActivity.runOnUiThread(new MainActivity.StopWaitUploading());
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetAlarm.this.mActivity, R.string.alarm_set_failed, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            Log.d("my_logs_alarm", "SendBroadcast");
            // Broadcast with the action AlarmFragment defines, sent only after findAlarms
            // succeeded.
            Intent intent = new Intent(AlarmFragment.LIST_MAKER_ACTION);
            mActivity.sendBroadcast(intent);

            mActivity.runOnUiThread(new MainActivity.StopWaitUploading());
        }
    }

    /**
     * Disables the day row: a non-clickable row no longer reaches onClick on taps, and its
     * background switches to the inactive colour. day is reset to 0 and its label updated, so the
     * day chosen earlier is not kept.
     */
    public void deActiveHour(){
        LinearLayout chooseDay = findViewById(R.id.settings_list_day_choose_button);
        chooseDay.setClickable(false);
        chooseDay.setBackgroundResource(R.color.noActiveField);
        day = 0;
        ((TextView)findViewById(R.id.settings_list_day)).setText(getString(getIdFromParameter(DAY, day)));
    }

    /**
     * Re-enables the day row; day keeps its current value, which deActiveHour may have reset to 0.
     */
    public void activeHour(){
        LinearLayout chooseDay = findViewById(R.id.settings_list_day_choose_button);
        chooseDay.setClickable(true);
        chooseDay.setBackgroundResource(R.drawable.settings_list_item);
    }
}
