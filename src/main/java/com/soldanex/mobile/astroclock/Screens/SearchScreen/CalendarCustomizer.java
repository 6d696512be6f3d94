/*
 * Turns the month-name label inside a CalendarView white by reading a private field named
 * mMonthName through reflection. The constructor stores the view, and customize does the work.
 */
package com.soldanex.mobile.astroclock.Screens.SearchScreen;

import android.graphics.Color;
import android.widget.CalendarView;
import android.widget.TextView;

import java.lang.reflect.Field;

public class CalendarCustomizer {

    private CalendarView calendarView;

    public CalendarCustomizer(CalendarView calendarView) {
        this.calendarView = calendarView;
    }

    public void customize() {
        Class<?> calendarView = this.calendarView.getClass();
        Field mMonthName = null;
        try {
            // getDeclaredField searches only the runtime class itself and not its superclasses, so
            // a field declared in a parent class is not found here.
            mMonthName = calendarView.getDeclaredField("mMonthName");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (mMonthName != null) mMonthName.setAccessible(true);

        TextView mMonthNameTextView = null;
        try {
            // If the field was not found, this yields null and the next call throws; the catch
            // prints that exception instead of passing it on.
            mMonthNameTextView = (TextView) (mMonthName != null ? mMonthName.get(this.calendarView) : null);
            mMonthNameTextView.setTextColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CalendarView getCalendarView() {
        return calendarView;
    }
}
