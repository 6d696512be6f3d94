/*
 * Holds one planetary hour, with its number, the string resource id of its planet, and its begin
 * and end instants, plus helpers that render these for display. Dates are formatted and wrapped in
 * Calendars in the phone's default time zone. The planet name is resolved through the stored
 * Context on each call.
 */
package com.soldanex.mobile.astroclock.Core;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PlanetHour {
    public static final String LOG_TAG = "my_logs";
    private Context context;
    private int hourNumber, hourPlanetResource;
    private Date hourBegin, hourEnd;

    public PlanetHour (Context context, int hourNumber, int planetResource, Date hourBegin, Date hourEnd) {

        this.context=context;
        this.hourNumber=hourNumber;
        this.hourPlanetResource =planetResource;
        this.hourBegin=hourBegin;
        this.hourEnd=hourEnd;

    }

    public void setHourNumber (int hourNumber) {this.hourNumber=hourNumber;}
    public void setHourPlanetResource (int planetResource) {this.hourPlanetResource=planetResource;}
    public void setHourBegin(Date date) {this.hourBegin=date;}
    public void setHourEnd (Date date) {this.hourEnd=date;}
    // Getters.
    public int getHourNumber() {return this.hourNumber;}
    public int getHourPlanetResource() {return this.hourPlanetResource;}
    /**
     * Looks up the planet's name on each call; the id must be a string resource, or getString
     * throws.
     */
    public String getHourPlanetString() {return context.getString(this.hourPlanetResource);}
    public Date getHourBegin() {return this.hourBegin;}
    public Date getHourEnd() {return this.hourEnd;}
    public Calendar getHourBeginCalendar() {
        Calendar calendar=Calendar.getInstance(Locale.ENGLISH);
        calendar.setTime(this.hourBegin);
        return calendar;
    }
    public Calendar getHourEndCalendar() {
        Calendar calendar=Calendar.getInstance(Locale.ENGLISH);
        calendar.setTime(this.hourEnd);
        return calendar;
    }
    /**
     * Gives day, month and four-digit year separated by dots, read in the default zone.
     */
    public String getHourBeginDateString() {
        return new SimpleDateFormat("dd.MM.yyyy").format(this.hourBegin);
    }
    public String getHourEndDateString() {
        return new SimpleDateFormat("dd.MM.yyyy").format(this.hourEnd);
    }
    public String getHourBeginString() {
        return new SimpleDateFormat("HH:mm").format(this.hourBegin);
    }
    public String getHourEndString() {
        return new SimpleDateFormat("HH:mm").format(this.hourEnd);
    }
    /**
     * Joins begin and end as "HH:mm - HH:mm", 13 characters, which is the length
     * TimeStandardization treats as a 24-hour interval.
     */
    public String getTimeIntervalString() {
        String string="";
        string=string+getHourBeginString()+" - ";
        string=string+getHourEndString();
        return string;
    }
}
