/*
 * Custom view with two thumbs over a horizontal track, holding its range and selection as ints
 * taken with intValue(). The getters box an Integer, whatever T is. toX() and toValue() map
 * between values and pixels using the same end margin of one thumb radius. onDraw() and
 * onTouchEvent() both rely on that shared mapping. The setters clamp each thumb against the range
 * and the other thumb and then redraw. A touch picks a thumb on ACTION_DOWN and keeps moving it
 * through the gesture, reporting to the listener on every event.
 */
package com.soldanex.mobile.astroclock.Preference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb bar for choosing a range of whole numbers. A touch moves the nearer thumb; each move
 * is reported to the listener.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12 dp converted to pixels: at density 2 this is 24 px. It is also the margin left at each
     * end of the track.
     */
    private final float thumbRadius;
    /**
     * The defaults are a range of 0 to 100 with all of it selected.
     */
    private int rangeMin = 0, rangeMax = 100, selectedMin = 0, selectedMax = 100;
    /**
     * Chosen only on ACTION_DOWN, so later move events of the same gesture keep moving the same
     * thumb even if they pass the other one.
     */
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context) {
        super(context);
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
        // The view is four thumb radii tall, giving room for a thumb centred vertically.
        setMinimumHeight((int) (thumbRadius * 4));
    }

    public void setRangeValues(T min, T max) {
        rangeMin = min.intValue();
        rangeMax = max.intValue();
        // Pulls the selection into the new range. For example, a selection of 0 to 100 with a new
        // range of 10 to 50 becomes 10 to 50. The listener is not called.
        selectedMin = Math.max(selectedMin, rangeMin);
        selectedMax = Math.min(selectedMax, rangeMax);
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        // Clamped between rangeMin and the current max thumb. With selectedMax 40, a value of 70
        // gives 40.
        selectedMin = Math.max(rangeMin, Math.min(value.intValue(), selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Clamped between the current min thumb and rangeMax. With selectedMin 30, a value of 10
        // gives 30.
        selectedMax = Math.min(rangeMax, Math.max(value.intValue(), selectedMin));
        invalidate();
    }

    @SuppressWarnings("unchecked")
    public T getSelectedMinValue() {
        return (T) Integer.valueOf(selectedMin);
    }

    @SuppressWarnings("unchecked")
    public T getSelectedMaxValue() {
        return (T) Integer.valueOf(selectedMax);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private float toX(int value) {
        // Linear map from value to pixel. With width 248, radius 24 and range 0 to 100, the value
        // 50 gives 24 + 200 × 0.5 = 124.
        return thumbRadius + (getWidth() - 2 * thumbRadius) * (value - rangeMin) / (float) (rangeMax - rangeMin);
    }

    private int toValue(float x) {
        float share = (x - thumbRadius) / (getWidth() - 2 * thumbRadius);
        // Inverse of toX(). The share is clamped to 0..1 before rounding, so touches outside the
        // track give rangeMin or rangeMax. For example, x = 124 in the case above gives 50.
        return Math.round(rangeMin + Math.max(0, Math.min(1, share)) * (rangeMax - rangeMin));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int value = toValue(event.getX());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Picks the nearer thumb. On a tie the max thumb wins unless the touch lies below
            // selectedMin. With both thumbs at 40, a touch at 30 takes the min thumb and a touch
            // at 50 takes the max thumb.
            draggingMin = Math.abs(value - selectedMin) < Math.abs(value - selectedMax)
                    || (value < selectedMin);
        }
        if (draggingMin) {
            // The min thumb may not pass the max thumb. Dragging it beyond simply parks it on
            // selectedMax.
            selectedMin = Math.min(value, selectedMax);
        } else {
            selectedMax = Math.max(value, selectedMin);
        }
        invalidate();
        if (listener != null) {
            // The listener is called for every event of the gesture, including moves that do not
            // change either value.
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
        // Returning true keeps the following move and up events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.GRAY);
        // The gray track runs between the same end points that toX() gives for rangeMin and
        // rangeMax.
        canvas.drawLine(thumbRadius, centerY, getWidth() - thumbRadius, centerY, paint);
        paint.setColor(Color.rgb(0x42, 0xA5, 0xF5));
        // Drawn after the gray track with the coloured paint, so the selected segment and both
        // thumbs lie on top of it.
        canvas.drawLine(toX(selectedMin), centerY, toX(selectedMax), centerY, paint);
        canvas.drawCircle(toX(selectedMin), centerY, thumbRadius, paint);
        canvas.drawCircle(toX(selectedMax), centerY, thumbRadius, paint);
    }
}
