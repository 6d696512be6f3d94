// Stand-in for the colour picker library (not served): a field of hues (left to right) and
// brightness (top to bottom); a touch picks the colour under the finger.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private static final int COLUMNS = 24;
    private static final int ROWS = 8;
    private final Paint paint = new Paint();
    private int selectedColor = Color.WHITE;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInitialColor(int color, boolean updateViews) {
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * Maps a point to a hue across the width and a brightness down the upper seven rows; the
     * library instead draws a colour wheel and picks from that.
     */
    private int colorAt(float x, float y) {
        float fieldHeight = getHeight() * (ROWS - 1f) / ROWS;
        float hue = Math.max(0, Math.min(x / getWidth(), 0.999f)) * 360f;
        float value = 1f - Math.max(0, Math.min(y / fieldHeight, 0.999f)) * 0.875f;
        return Color.HSVToColor(new float[]{hue, 1f, value});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        for (int column = 0; column < COLUMNS; column++) {
            for (int row = 0; row < ROWS - 1; row++) {
                paint.setColor(colorAt((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight));
                canvas.drawRect(column * cellWidth, row * cellHeight, (column + 1) * cellWidth, (row + 1) * cellHeight, paint);
            }
        }
        // the chosen colour, as the bottom row
        paint.setColor(selectedColor);
        canvas.drawRect(0, getHeight() - cellHeight, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            selectedColor = colorAt(event.getX(), event.getY());
            invalidate();
        }
        return true;
    }
}
