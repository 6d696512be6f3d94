// Stand-in for the calendar library's view (only 1.4.3 is served, with another API): a month
// grid with arrows in the header; in range mode a first tap starts a range and a second tap
// ends it, selecting every day between.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MaterialCalendarView extends View {
    public static final int SELECTION_MODE_RANGE = 3;
    private static final int ROWS = 8; // header, weekday names, six weeks

    private final TreeSet<LocalDate> selected = new TreeSet<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LocalDate month = LocalDate.now().withDayOfMonth(1);
    private LocalDate minimum, maximum, rangeStart;
    private DayOfWeek firstDayOfWeek = DayOfWeek.MONDAY;
    private int selectionColor = Color.GRAY;
    private int selectionMode;
    private Drawable leftArrow, rightArrow;

    /**
     * Only this constructor exists here, so the view cannot be inflated from layout XML, which the
     * library's (Context, AttributeSet) constructor allows.
     */
    public MaterialCalendarView(Context context) {
        super(context);
        setMinimumHeight((int) (320 * context.getResources().getDisplayMetrics().density));
    }

    public void setLeftArrow(int resource) {
        leftArrow = getContext().getDrawable(resource);
    }

    public void setRightArrow(int resource) {
        rightArrow = getContext().getDrawable(resource);
    }

    public void setSelectionColor(int color) {
        selectionColor = color;
    }

    public void setSelectionMode(int mode) {
        selectionMode = mode;
    }

    /**
     * This setter and the next two ignore the style here, while the library applies it to the
     * month title, the day numbers and the weekday names.
     */
    public void setHeaderTextAppearance(int style) {
    }

    public void setDateTextAppearance(int style) {
    }

    public void setWeekDayTextAppearance(int style) {
    }

    public void setDateSelected(CalendarDay day, boolean isSelected) {
        if (isSelected) {
            selected.add(day.getDate());
            month = day.getDate().withDayOfMonth(1);
        } else {
            selected.remove(day.getDate());
        }
        invalidate();
    }

    public List<CalendarDay> getSelectedDates() {
        List<CalendarDay> days = new ArrayList<>();
        for (LocalDate date : selected) {
            days.add(CalendarDay.from(date));
        }
        return days;
    }

    public CalendarDay getSelectedDate() {
        return selected.isEmpty() ? null : CalendarDay.from(selected.last());
    }

    public State state() {
        return new State();
    }

    public class State {
        public StateBuilder edit() {
            return new StateBuilder();
        }
    }

    public class StateBuilder {
        private LocalDate newMinimum = minimum, newMaximum = maximum;
        private DayOfWeek newFirstDay = firstDayOfWeek;

        public StateBuilder setMinimumDate(CalendarDay day) {
            newMinimum = day.getDate();
            return this;
        }

        public StateBuilder setMaximumDate(CalendarDay day) {
            newMaximum = day.getDate();
            return this;
        }

        public StateBuilder setFirstDayOfWeek(DayOfWeek day) {
            newFirstDay = day;
            return this;
        }

        public void commit() {
            minimum = newMinimum;
            maximum = newMaximum;
            firstDayOfWeek = newFirstDay;
            invalidate();
        }
    }

    /** The date shown in the grid cell of a week row (0 to 5) and a column (0 to 6). */
    private LocalDate dateAt(int week, int column) {
        int offset = (month.getDayOfWeek().getValue() - firstDayOfWeek.getValue() + 7) % 7;
        return month.plusDays(week * 7 + column - offset);
    }

    private boolean isAllowed(LocalDate date) {
        return (minimum == null || !date.isBefore(minimum)) && (maximum == null || !date.isAfter(maximum));
    }

    /** A tap: the arrows change the month; a day of this month is selected. */
    void tap(float x, float y) {
        float cellWidth = getWidth() / 7f, cellHeight = getHeight() / (float) ROWS;
        int row = (int) (y / cellHeight), column = Math.min(6, (int) (x / cellWidth));
        if (row == 0) {
            if (column == 0) {
                month = month.minusMonths(1);
            } else if (column == 6) {
                month = month.plusMonths(1);
            }
        } else if (row >= 2) {
            LocalDate date = dateAt(row - 2, column);
            if (date.getMonth() == month.getMonth() && isAllowed(date)) {
                select(date);
            }
        }
        invalidate();
    }

    private void select(LocalDate date) {
        if (selectionMode != SELECTION_MODE_RANGE || rangeStart == null) {
            selected.clear();
            selected.add(date);
            rangeStart = date;
            return;
        }
        LocalDate from = date.isBefore(rangeStart) ? date : rangeStart;
        LocalDate to = date.isBefore(rangeStart) ? rangeStart : date;
        selected.clear();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            selected.add(day);
        }
        rangeStart = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            tap(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f, cellHeight = getHeight() / (float) ROWS;
        paint.setTextSize(cellHeight / 2.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        int arrowSize = (int) Math.min(cellWidth, cellHeight) / 2;
        if (leftArrow != null) {
            leftArrow.setBounds((int) (cellWidth / 2) - arrowSize / 2, (int) (cellHeight / 2) - arrowSize / 2, (int) (cellWidth / 2) + arrowSize / 2, (int) (cellHeight / 2) + arrowSize / 2);
            leftArrow.draw(canvas);
        }
        if (rightArrow != null) {
            rightArrow.setBounds((int) (6.5f * cellWidth) - arrowSize / 2, (int) (cellHeight / 2) - arrowSize / 2, (int) (6.5f * cellWidth) + arrowSize / 2, (int) (cellHeight / 2) + arrowSize / 2);
            rightArrow.draw(canvas);
        }
        paint.setColor(Color.WHITE);
        // The title is the month constant's upper-case name followed by the year, and each weekday
        // label is the first two capitals of a weekday constant, such as MO, where the library
        // formats both for the locale.
        canvas.drawText(month.getMonth() + " " + month.getYear(), getWidth() / 2f, cellHeight * 0.65f, paint);
        for (int column = 0; column < 7; column++) {
            canvas.drawText(firstDayOfWeek.plus(column).name().substring(0, 2), (column + 0.5f) * cellWidth, cellHeight * 1.65f, paint);
        }
        for (int week = 0; week < 6; week++) {
            for (int column = 0; column < 7; column++) {
                LocalDate date = dateAt(week, column);
                if (date.getMonth() != month.getMonth()) {
                    continue;
                }
                float centerX = (column + 0.5f) * cellWidth, centerY = (week + 2.5f) * cellHeight;
                if (selected.contains(date)) {
                    paint.setColor(selectionColor);
                    canvas.drawCircle(centerX, centerY, Math.min(cellWidth, cellHeight) / 2.2f, paint);
                }
                paint.setColor(isAllowed(date) ? Color.WHITE : Color.GRAY);
                canvas.drawText(String.valueOf(date.getDayOfMonth()), centerX, centerY + paint.getTextSize() / 3, paint);
            }
        }
    }
}
