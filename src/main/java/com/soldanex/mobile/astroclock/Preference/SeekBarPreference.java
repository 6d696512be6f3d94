/*
 * Dialog preference for choosing a time-zone offset in half-hour steps with a seek bar. Progress
 * 48 stands for zero offset, each step adds or removes half an hour, and the value is persisted as
 * the raw progress int. The dialog loads the persisted value, or one derived from the configured
 * zone's raw offset when none is saved. It updates a label while the bar moves and writes the
 * value back only when the dialog is confirmed with a changed value.
 */
package com.soldanex.mobile.astroclock.Preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldanex.mobile.astroclock.Core.SharedParameters;

import java.text.DecimalFormat;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Třída pro nastaveni Preference objektu(zde volba offsetu od GMT času)
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    /**
     * namespace
     */
    private static final String androidns = "http://schemas.android.com/apk/res/android";
    /**
     * displays text
     */
    private TextView mSplashText;
    /**
     * SeekBar
     */
    private SeekBar mSeekBar;
    /**
     * actual progress displays text
     */
    private TextView mValueText;
    /**
     * context, in which my Preference used
     */
    private final Context mContext;
    /**
     * actual value
     */
    private int mValue;
    /**
     * text for dialog
     */
    private final String mDialogMessage;
    /**
     * string which will be added to the beginning of mValueText
     */
    private final String mSuffix;
    /**
     * default value derived from the time zone offset
     */
    private final int mDefault;
    /**
     * maximum position
     */
    private int mMax;


    /**
     * Hours per progress step and the progress that means zero offset; with 48 at zero, progress 0
     * stands for -24:00.
     */
    private float step = 0.5f;
    private int dayWithHalfHours = 48;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mValue = 0;
        mContext = context;

        // dialogMessage may be absent from the XML, in which case the dialog header text stays
        // empty.
        mDialogMessage = attrs.getAttributeValue(androidns, "dialogMessage");
        mSuffix = context.getString(attrs.getAttributeResourceValue(androidns, "text", 0));

        SharedParameters sharedParameters = new SharedParameters(context);

        // The position of the raw zone offset (daylight saving is not counted) on the seek bar's
        // scale. E.g. +3:00 gives 54 (+3.0), and +5:30 gives 59 (+5.5).
        mDefault = dayWithHalfHours + (int) (TimeZone.getTimeZone(sharedParameters.timeZoneId).getRawOffset() / (step * TimeUnit.HOURS.toMillis(1)));
    }

    /**
     * Positive offsets get a plus sign and one decimal, e.g. 3.5 gives "+3.5". The negative
     * subpattern only supplies the minus prefix, so -3.5 gives "-3.5".
     */
    DecimalFormat decimalFormat = new DecimalFormat("+#,#0.0;-#");

    @Override
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);

        mSplashText = new TextView(mContext);
        if (mDialogMessage != null) {
            mSplashText.setText(mDialogMessage);
        }
        layout.addView(mSplashText);

        mValueText = new TextView(mContext);
        mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
        mValueText.setTextSize(32);

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(mValueText, params);

        mSeekBar = new SeekBar(mContext);
        mSeekBar.setOnSeekBarChangeListener(this);
        layout.addView(mSeekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The persisted progress is reread on each dialog open, so dragging and then cancelling
        // does not carry over to the next open.
        if (shouldPersist()) {
            mValue = getPersistedInt(mDefault);
        }

        Log.e("my_logs", String.valueOf(mValue));
        mSeekBar.setProgress(mValue);

        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        // Maps progress back to hours, e.g. 59 gives (59 - 48) * 0.5 = +5.5 and 41 gives -3.5.
        float displayedValue = (newValue - dayWithHalfHours) * step;
        String displayValueText = decimalFormat.format(displayedValue);

        mValueText.setText(mSuffix != null ? mSuffix.concat(" " + displayValueText) : displayValueText);
        mValue = newValue;
        // The change listener is told of every step, but its return value is ignored here.
        callChangeListener(newValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (!positiveResult) {
            return;
        }

        // Only confirmed, changed values are written; comparing against the stored value skips a
        // needless write.
        if (shouldPersist() && getPersistedInt(mDefault) != mValue) {
            persistInt(mValue);
            Log.e("my_logs", "second = " + String.valueOf(mValue));
        }
    }
}
