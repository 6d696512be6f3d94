/*
 * Dialog preference for picking a quiet time window with a two-thumb range bar. Positions count
 * 10-minute steps, offset so that position p means (p + 72) × 10 minutes after midnight, the same
 * scale SilentModeData uses when it checks whether a moment falls in the window. The constructor
 * reads the saved bounds and the texts from XML attributes. The dialog shows the window as from/to
 * times, or the 'equal' text when both bounds meet. Confirming saves the bounds through
 * SilentModeData, and cancelling restores them.
 */
package com.soldanex.mobile.astroclock.Preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldanex.mobile.astroclock.Core.TimeStandardization;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Třída pro nastaveni Preference objektu(zde volba timeRange)
 */
public class SilentModePreference extends DialogPreference implements RangeSeekBar.OnRangeSeekBarChangeListener {
    /**
     * namespace
     */
    private static final String androidns = "http://schemas.android.com/apk/res/android";
    /**
     * dialog text
     */
    private final String dialogMessage;
    /**
     * prefix text preconfigured in xml
     */
    private final String suffix;

    /**
     * context, in which my Preference used
     */
    private final Context context;
    /**
     * minimum and maximum available values
     */
    private final int rangeMin;
    private final int rangeMax;
    /**
     * minimum and maximum actual values
     */
    private int currentMax;
    private int currentMin;
    /**
     * from/to/equal text preconfigured in xml
     */
    private final String from;
    private final String to;
    private final String equal;
    /**
     * changing text
     */
    private String info;

    private SimpleDateFormat simpleDateFormat;

    private TimeStandardization timeStandardization;

    /**
     * views of the dialog
     */
    private TextView splashText;

    private RangeSeekBar rangeSeekBar;


    public SilentModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        simpleDateFormat = new SimpleDateFormat("HH:mm");

        this.context = context;

        dialogMessage = context.getString(attrs.getAttributeResourceValue(androidns, "dialogTitle", 0));
        from = context.getString(attrs.getAttributeResourceValue(null, "textFrom", 0));
        to = context.getString(attrs.getAttributeResourceValue(null, "textTo", 0));
        equal = context.getString(attrs.getAttributeResourceValue(null, "textEqual", 0));
        suffix = context.getString(attrs.getAttributeResourceValue(androidns, "text", 0));
        // Range limits default to 0 and 144 when the XML omits them; on the 10-minute scale that
        // runs from 12:00 one day to 12:00 the next.
        rangeMax = attrs.getAttributeIntValue(androidns, "rangeMax", 144);
        rangeMin = attrs.getAttributeIntValue(androidns, "rangeMin", 0);

        // SilentModeData falls back to 72 for both bounds, so before anything is saved min equals
        // max and the dialog shows the 'equal' text.
        currentMax = SilentModeData.getMaxInt(context);
        currentMin = SilentModeData.getMinInt(context);

        // UTC keeps the formatter from shifting the epoch-based Date built in getDateString by the
        // device zone, so it prints a pure time of day.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeStandardization = new TimeStandardization(context);
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
        if (splashText != null) {
            // Equal thumbs mean an empty window and show the 'equal' text instead of a from/to
            // line. The label only updates once the dialog view exists, but the current bounds are
            // tracked either way.
            if (!minValue.equals(maxValue)) {
                info = suffix + from + getDateString((int) minValue) + to + getDateString((int) maxValue);
            }
            else {
                info = equal;
            }
            splashText.setText(info);
        }
        currentMin = (int) minValue;
        currentMax = (int) maxValue;
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 26, 6, 6);
        // The preference's own title is replaced by the dialog title text each time the dialog
        // view is built.
        setTitle(dialogMessage);

        splashText = new TextView(context);
        splashText.setGravity(Gravity.CENTER);
        layout.addView(splashText);

        // buttons for max/min manipulation
        rangeSeekBar = new RangeSeekBar(context);
        rangeSeekBar.setOnRangeSeekBarChangeListener(this);
        rangeSeekBar.setRangeValues(rangeMin, rangeMax);
        rangeSeekBar.setSelectedMaxValue(currentMax);
        rangeSeekBar.setSelectedMinValue(currentMin);

        if (currentMin != currentMax) {
            info = suffix + from + getDateString((Integer)rangeSeekBar.getSelectedMinValue()) + to + getDateString((Integer)rangeSeekBar.getSelectedMaxValue());
        }
        else {
            info = equal;
        }
        splashText.setText(info);

        layout.addView(rangeSeekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            SilentModeData.putValues(context, currentMin, currentMax);
        }
        else {
            // Cancelling feeds the stored bounds back through the listener, so currentMin and
            // currentMax drop the unsaved drag.
            onRangeSeekBarValuesChanged(rangeSeekBar, SilentModeData.getMinInt(context), SilentModeData.getMaxInt(context));
        }
    }

    private String getDateString(int value) {
        // Converts a position to a clock time. For example, 0 gives (0 + 72) × 10 = 720 minutes =
        // 12:00, 72 gives 1440 minutes = 00:00, and 144 gives 2160 minutes, printed as 12:00.
        Date time = new Date((value + 72) * 10 * 60000);

        // When isStandard() is true the 24-hour HH:mm text is returned as is; otherwise it is
        // passed through convertDefaultToAmPm.
        if (timeStandardization.isStandard()) {
            return simpleDateFormat.format(time);
        }
        else {
            return timeStandardization.convertDefaultToAmPm(simpleDateFormat.format(time));
        }
    }
}
