/*
 * Schedules user-defined alarms at planetary hours and keeps them in a local SQLite database with
 * two tables. The param table holds each alarm definition: hour number, day part, planet, weekday,
 * message and city. The alarm table holds its scheduled occurrences, linked by alarm.alarm_id =
 * param._id. getPlanetHour turns a definition into a time by walking forward through AstroDay data
 * for the stored latitude and longitude; setAlarms then writes or updates an alarm row and
 * registers an AlarmManager broadcast to AlarmReceiver whose request code is that row's _id. Row
 * ids come from two counters in a private SharedPreferences file that are reset whenever the
 * database is created, and the database opened in the constructor is the state every database
 * method shares.
 */
package com.soldanex.mobile.astroclock.AlarmService;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.soldanex.mobile.astroclock.Core.AstroDay;
import com.soldanex.mobile.astroclock.Core.AstroDayProvider;
import com.soldanex.mobile.astroclock.Core.DateStandardization;
import com.soldanex.mobile.astroclock.Core.LocalTime;
import com.soldanex.mobile.astroclock.Core.PlanetHour;
import com.soldanex.mobile.astroclock.Core.SharedParameters;
import com.soldanex.mobile.astroclock.Core.TimeStandardization;
import com.soldanex.mobile.astroclock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AlarmSetter {

    Context context;
    /**
     * Opened in each constructor and used by every method that reads or writes the alarm and param
     * tables.
     */
    SQLiteDatabase sqLiteDatabase;

    public static String LOG_TAG   = "My_logs_setter_alarm";
    /**
     * Keys for the extras put on each AlarmReceiver intent; DB_ALARM_ID and DB_ID also name the
     * two id counters inside the DB_ALARM_SHARED_PREFERENCES file.
     */
    public static String ALARM_MESSAGE  = "ALARM_MESSAGE";
    public static String DB_ALARM_TITLE = "DB_ALARM_TITLE";
    public static String DB_ALARM_SHARED_PREFERENCES = "DB_ALARM_SHARED_PREFERENCES";
    public static String DB_ALARM_ID    = "DB_ALARM_ID";
    public static String DB_ALARM_NUMBER= "DB_ALARM_NUMBER";
    public static String DB_ALARM_DAYTIME = "DB_ALARM_DAYTIME";
    public static String DB_ALARM_HOUR    = "DB_ALARM_HOUR";
    public static String DB_ALARM_DAY     = "DB_ALARM_DAY";
    public static String DB_ID          = "DB_ID";

    public AlarmSetter(Context context) {
        this.context = context;
        DBHelper dbHelper = new DBHelper(context);
        // A new instance starts with a null database field, so this check passes and the database
        // is opened, which runs DBHelper.onCreate on first use. If opening throws, the exception
        // is reported to Crashlytics and the process exits.
        if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
            }catch (Exception e) {
                Crashlytics.logException(e);
                System.exit(0);
            }
        }
    }

    /**
     * Same as the Context constructor, with the activity used as the context.
     */
    public AlarmSetter(Activity activity) {
        this.context = activity;
        DBHelper dbHelper = new DBHelper(activity);
        if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
            try {
                sqLiteDatabase = dbHelper.getWritableDatabase();
            }catch (Exception e) {
                Crashlytics.logException(e);
                System.exit(0);
            }
        }
    }

    public boolean findAlarms(Calendar rightNow, int num, int daytime, int planethour, int week, String message) {
        String city, ci;
        PlanetHour planetHour = getPlanetHour(rightNow, num, daytime, planethour, week);

        // The planet hour is resolved before a param id is taken, so a failed lookup returns false
        // without using a counter value or writing any row.
        if (planetHour == null) {
            return false;
        }

        SharedParameters parameters = new SharedParameters(context);

        int alarmId = getNextAlarmId();

        city      = parameters.city;
        // Single quotes become a double quote in the city and a backtick in the message before
        // storing; shortCity derives the ci column from the already replaced city.
        city      = city.replaceAll("'", "\"");
        message   = message.replaceAll("'", "`");
        ci        = SharedParameters.shortCity(city);

        // The insert is skipped when a param row with this id already exists, and setAlarms below
        // still links the new occurrence to alarmId.
        Cursor taken = sqLiteDatabase.rawQuery("select * from param where _id = " + alarmId + ";", null);
        if (taken.getCount() == 0) {
            sqLiteDatabase.execSQL("insert into param values(?, ?, ?, ?, ?, ?, ?, ?);",
                    new Object[]{alarmId, num, daytime, planethour, week, message, city, ci});
        }
        taken.close();

        setAlarms(planetHour, alarmId,
                message, num, daytime, planethour, week);

        return true;
    }

    /**
     * Recomputes an existing occurrence: id is the alarm row to overwrite and alarmId its param
     * row. A missing param row returns true with nothing changed, and a planet hour that cannot be
     * found returns false after the city update has been written.
     */
    public boolean findAlarms(Calendar rightNow, int id, int alarmId) {
        String city, ci;

        SharedParameters parameters = new SharedParameters(context);

        city      = parameters.city;
        city      = city.replaceAll("'", "\"");
        ci        = SharedParameters.shortCity(city);

        Cursor cursor = sqLiteDatabase.rawQuery("select * from param where _id = " + alarmId + ";", null);

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return true;
        }

        cursor.moveToFirst();

        // Rewrites the param row with its own number, daytime, hour, day and message, so the only
        // values that change are city and ci from the current location. The cursor still holds the
        // values read before the update.
        sqLiteDatabase.execSQL("update param set number = ?, daytime = ?, hour = ?, day = ?,"
                + " message = ?, city = ?, ci = ? where _id = ?;",
                new Object[]{cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4),
                        cursor.getString(5), city, ci, alarmId});

        Log.e(LOG_TAG, "_id param = " + String.valueOf(id));
        Log.e(LOG_TAG, "_id alarm = " + String.valueOf(alarmId));

        PlanetHour planetHour = getPlanetHour(rightNow, cursor.getInt(1),
                cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));

        if (planetHour == null) {
            cursor.close();
            return false;
        }

        // Uses the overload that updates row id in place instead of inserting, so the
        // PendingIntent with request code id is replaced rather than duplicated.
        setAlarms(planetHour, alarmId,
                cursor.getString(5), id,
                cursor.getInt(1), cursor.getInt(2),
                cursor.getInt(3), cursor.getInt(4));

        cursor.close();

        return true;
    }

    /**
     * id here is a param _id. A new occurrence is appended after the group's latest one, and false
     * is returned when the param row is missing or no planet hour can be found.
     */
    public boolean findNextAlarms(int id) {

        Cursor cursor = sqLiteDatabase.rawQuery("select * from param where _id = " + id + ";", null);

        if (cursor.getCount() == 0){
            cursor.close();
            return false;
        }

        cursor.moveToFirst();

        int num = cursor.getInt(1);
        int daytime = cursor.getInt(2);
        int planethour = cursor.getInt(3);
        int week = cursor.getInt(4);
        String message = cursor.getString(5);

        Calendar rightNow;

        cursor.close();

        LocalTime localTime = new LocalTime(context);
        // The newest occurrence, with the highest _id, sets the search start. Its stored phone
        // time is converted back to location time and moved 30 minutes on, so the hour it already
        // covers is not found again; with no occurrence the search starts at the current location
        // time.
        Cursor alarmCursor = sqLiteDatabase.rawQuery("select * from alarm where alarm_id = " + id + " order by _id;", null);

        if (alarmCursor != null && alarmCursor.moveToLast()){
            rightNow  = parseStringToCalendar (alarmCursor.getString(2));
            rightNow  = localTime.convertPhoneToLocalTime(rightNow);
            rightNow.add(Calendar.MINUTE, 30);
        }else {
            rightNow  = localTime.getLocalTime();
        }
        if (alarmCursor != null) alarmCursor.close();

        PlanetHour planetHour = getPlanetHour(rightNow, num, daytime, planethour, week);

        if (planetHour == null) {
            // A failed lookup marks the group. The empty city makes setAllAlarms stop its pass,
            // and the empty planet makes updateDeprecatedAlarms retry the rows and
            // remainingToNextAlarm report no connection.
            sqLiteDatabase.execSQL("update param set city = '' where _id = " + id + ";");
            sqLiteDatabase.execSQL("update alarm set planet = '' where alarm_id = " + id + ";");
            Log.e(LOG_TAG, "alarmId = " + String.valueOf(id));
            return false;
        }

        setAlarms(planetHour, id, message,
                num, daytime, planethour, week);

        return true;
    }

    /**
     * num is the hour's position within the chosen part of the day, with 0 meaning the first later
     * hour that matches. daytime keeps all 24 hours (0), the first 12 (1) or the last 12 (2).
     * planethour is a getHourRes code, with 0 meaning any planet, and week is 0 for any day or a
     * day index plus one. Returns null only when astro data for a searched date is unavailable.
     */
    public PlanetHour getPlanetHour(Calendar rightNow, int num, int daytime, int planethour, int week) {
        PlanetHour planetHour = null;
        List<PlanetHour> dayHours;
        List<PlanetHour> candidates;

        SharedParameters parameters = new SharedParameters(context.getApplicationContext());

        int i = 0;

        boolean flag = false;

        // Cloned so that advancing the search date leaves rightNow untouched; every candidate is
        // compared against the original rightNow, not the iterator.
        Calendar iterator = (Calendar) rightNow.clone();

        // walks forward day by day (or week by week) until a matching planet hour is found
        while (true) {

            Log.e(LOG_TAG, "iterator = " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(iterator.getTime()));

            AstroDay astroDay = AstroDayProvider.smartProvide(iterator, parameters.lat, parameters.lng, context, false);

            if (astroDay == null) {
                Log.e(LOG_TAG, "curAstroDay is null");
                return null;
            } else {
                Log.e(LOG_TAG, "curAstroDay isn't null");
            }

            // With a weekday set, days whose ruling planet differs from the one for index week - 1
            // are skipped one day at a time; after that, the search jumps 7 days at once, which
            // keeps the same weekday.
            if (week != 0) {
                if (astroDay.getDayPlanetResource() != astroDay.getResourceByDayIndex(week - 1)) {
                    iterator.add(Calendar.DAY_OF_YEAR, 1);
                    continue;
                }
            }

            dayHours = astroDay.getPlanetHourList();
            candidates = new ArrayList<>();

            // Only the first 24 entries of the day's list are read. For example, daytime 2 keeps
            // entries 12 to 23, so candidates index 0 is the day's hour 12.
            for (int h = 0; h < 24; h++){
                planetHour = dayHours.get(h);
                if (daytime == 0){
                    candidates.add(planetHour);
                }else if (daytime == 1 && h < 12){
                    candidates.add(planetHour);
                }else if (daytime == 2 && h >= 12){
                    candidates.add(planetHour);
                }
            }

                    // With num 0, the first candidate that starts after rightNow and has the
                    // wanted planet is chosen.
                    if (num == 0) {
                        for (i = 0; i < candidates.size(); i++){
                            planetHour = candidates.get(i);
                            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                            calendar.setTime(planetHour.getHourBegin());
                            if (calendar.after(rightNow)){
                                if (planethour == 0 || planetHour.getHourPlanetResource() == getHourRes(planethour)){
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }else{
                        // A positive num picks candidates[num - 1]; for example, daytime 2 with
                        // num 3 picks the day's hour 14. It is taken only if it starts after
                        // rightNow and its planet fits.
                        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                        calendar.setTime(candidates.get(num - 1).getHourBegin());
                        if (calendar.after(rightNow)){
                            if (planethour == 0 || candidates.get(num - 1).getHourPlanetResource() == getHourRes(planethour)){
                                planetHour = candidates.get(num - 1);
                                flag = true;
                            }
                        }

                        // With all 24 hours kept, the same position in the second half is tried
                        // next, so num 3 checks hours 2 and then 14.
                        if (!flag && daytime == 0){
                            calendar.setTime(candidates.get(num - 1 + 12).getHourBegin());
                            if (calendar.after(rightNow)){
                                if (planethour == 0 || candidates.get(num - 1 + 12).getHourPlanetResource() == getHourRes(planethour)){
                                    planetHour = candidates.get(num - 1 + 12);
                                    flag = true;
                                }
                            }
                        }
                    }


            if (flag) break;

            // With no match, the search moves on one day, or seven when a weekday is fixed.
            if (week == 0) {
                iterator.add(Calendar.DAY_OF_YEAR, 1);
            }else{
                iterator.add(Calendar.DAY_OF_YEAR, 7);
            }
        }

        return planetHour;
    }

    /**
     * Stores a new occurrence row for param alarmId and registers its alarm; used when a
     * definition gains its first or next occurrence.
     */
    public void setAlarms(PlanetHour planetHour, int alarmId, String message, int num, int daytime, int planethour, int week) {

        String addr = new SharedParameters(context).city;
        String planet;
        String date;
        int id;
        Calendar rightNow;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        planet    = planetHour.getHourPlanetString();
        rightNow = Calendar.getInstance(Locale.ENGLISH);
        rightNow.setTime(planetHour.getHourBegin());
        // AstroDay times are in the location's time, but the alarm fires at phone time. The stored
        // date is also written in phone time, in the dd.MM.yyyy HH:mm form that
        // parseStringToCalendar reads back.
        Calendar phoneTime = new LocalTime(context).convertLocalToPhone(rightNow);
        date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(phoneTime.getTime());

        SharedPreferences sharedPreferences   = PreferenceManager.getDefaultSharedPreferences(context);
        SimpleDateFormat dateFormat   = new SimpleDateFormat(
                sharedPreferences.getString(DateStandardization.DATE_FORMAT, DateStandardization.DATE_FORMAT_DEFAULT),
                Locale.ENGLISH);
        SimpleDateFormat timeFormat   = new SimpleDateFormat(
                sharedPreferences.getString(TimeStandardization.TIME_FORMAT, TimeStandardization.TIME_FORMAT_DEFAULT),
                Locale.ENGLISH
        );

        // The notification title shows the location time in the user's chosen date and time
        // formats, followed by the city on a new line.
        String titleDate = dateFormat.format(rightNow.getTime());
        String titleTime = timeFormat.format(rightNow.getTime());

        // The counter value is checked against the table inside the transaction and advanced until
        // a free _id is found, so a counter behind existing rows does not cause a primary key
        // clash.
        id = getNextId();

        sqLiteDatabase.beginTransaction();

        Cursor taken;
        while ((taken = sqLiteDatabase.rawQuery("select * from alarm where _id = " + id + ";", null)).getCount() != 0) {
            taken.close();
            id = getNextId();
        }
        taken.close();

        sqLiteDatabase.execSQL("insert into alarm values(?, ?, ?, ?);",
                new Object[]{id, alarmId, date, planet});

        Log.e(LOG_TAG, "[inserting] id = " + id + ", alarmId = " + alarmId + ", date = " + date + ", planet = " + planet);

        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();

        // Every extra is carried so the receiver gets the full definition and both ids without
        // reading the database.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(ALARM_MESSAGE,   message);
        intent.putExtra(DB_ALARM_TITLE,  planet + " " + titleDate+ " " + titleTime + "\n" + addr);
        intent.putExtra(DB_ID,           id);
        intent.putExtra(DB_ALARM_ID,     alarmId);
        intent.putExtra(DB_ALARM_NUMBER, num);
        intent.putExtra(DB_ALARM_DAYTIME,daytime);
        intent.putExtra(DB_ALARM_HOUR,   planethour);
        intent.putExtra(DB_ALARM_DAY,    week);

        // Request code id gives each occurrence its own PendingIntent. FLAG_UPDATE_CURRENT
        // replaces the extras if one with this code already exists, and cancelAlarm can rebuild
        // the match from id alone because extras are not part of intent matching.
        PendingIntent alarmIntent =
                PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        rightNow.set(Calendar.SECOND, 0);

        // RTC_WAKEUP wakes the device at the phone-time instant of the planet hour.
        alarmManager.set(AlarmManager.RTC_WAKEUP, phoneTime.getTimeInMillis(), alarmIntent);

        Log.e(LOG_TAG, "[inserting] setAlarms----------------------");
    }

    /**
     * Same steps as the insert overload, but it overwrites the existing row id instead of creating
     * one; used when a known occurrence is rescheduled.
     */
    public void setAlarms(PlanetHour planetHour, int alarmId, String message, int id, int num, int daytime, int planethour, int week) {

        Calendar rightNow ;
        String addr = new SharedParameters(context).city;
        String date, planet;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        planet    = planetHour.getHourPlanetString();
        rightNow = Calendar.getInstance(Locale.ENGLISH);
        rightNow.setTime(planetHour.getHourBegin());
        Calendar phoneTime = new LocalTime(context).convertLocalToPhone(rightNow);
        date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(phoneTime.getTime());

        SharedPreferences sharedPreferences   = PreferenceManager.getDefaultSharedPreferences(context);
        SimpleDateFormat dateFormat   = new SimpleDateFormat(
                sharedPreferences.getString(DateStandardization.DATE_FORMAT, DateStandardization.DATE_FORMAT_DEFAULT),
                Locale.ENGLISH
        );
        SimpleDateFormat timeFormat   = new SimpleDateFormat(
                sharedPreferences.getString(TimeStandardization.TIME_FORMAT, TimeStandardization.TIME_FORMAT_DEFAULT),
                Locale.ENGLISH
        );

        String titleDate = dateFormat.format(rightNow.getTime());
        String titleTime = timeFormat.format(rightNow.getTime());

        sqLiteDatabase.beginTransaction();

        // waits until the alarm row exists
        Cursor row;
        while ((row = sqLiteDatabase.rawQuery("select * from alarm where _id = " + id + ";", null)).getCount() == 0) {
            row.close();
        }
        row.close();

        // Only this row changes; other occurrences of the same group keep their dates and
        // registrations.
        sqLiteDatabase.execSQL("update alarm set alarm_id = ?, date = ?, planet = ? where _id = ?;",
                new Object[]{alarmId, date, planet, id});

        Log.e(LOG_TAG, "[updating] id = " + id + ", alarmId = " + alarmId +
                ", date = " + date + ", planet = " + planet);

        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(ALARM_MESSAGE,   message);
        intent.putExtra(DB_ALARM_TITLE,  planet + " " + titleDate+ " " + titleTime + "\n" + addr);
        intent.putExtra(DB_ID,           id);
        intent.putExtra(DB_ALARM_ID,     alarmId);
        intent.putExtra(DB_ALARM_NUMBER, num);
        intent.putExtra(DB_ALARM_DAYTIME,daytime);
        intent.putExtra(DB_ALARM_HOUR,   planethour);
        intent.putExtra(DB_ALARM_DAY,    week);

        PendingIntent alarmIntent =
                PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        rightNow.set(Calendar.SECOND, 0);

        alarmManager.set(AlarmManager.RTC_WAKEUP, phoneTime.getTimeInMillis(), alarmIntent);

        Log.e(LOG_TAG, "[updating] setAlarms----------------------");
    }


    /**
     * Removes one param row by id; a missing row is only logged.
     */
    public void deleteParam (int alarmId){
        Cursor cursor = sqLiteDatabase.rawQuery("select * from param where _id = " + alarmId + ";", null);

        if (cursor.getCount() != 0){
            sqLiteDatabase.execSQL("delete from param where _id = " + alarmId + ";");
            Log.e(LOG_TAG, "deleting param");
        }
        else
            Log.e(LOG_TAG, "wrong deleting param");
        cursor.close();
    }

    /**
     * Cancels and deletes every occurrence of param alarmId. With flag false the param row is
     * deleted too, and this happens before the occurrences are checked, so it goes even when the
     * group has none.
     */
    public void cancelAlarm(int alarmId, boolean flag) {
        Cursor cursor;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        cursor = sqLiteDatabase.rawQuery("select _id from alarm where alarm_id = " + alarmId + ";", null);

        if (!flag)
            deleteParam(alarmId);

        cursor.moveToFirst();

        if (cursor.getCount() == 0){
            cursor.close();
            return;
        }

        do{
            // An intent without extras still matches the registered one, since matching uses the
            // component and the request code, which is the occurrence's _id.
            Intent intent   = new Intent(context, AlarmReceiver.class);
            PendingIntent alarmIntent =
                    PendingIntent.getBroadcast(context, cursor.getInt(0), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.cancel(alarmIntent);

        }while (cursor.moveToNext());

        sqLiteDatabase.execSQL("delete from alarm where alarm_id = " + alarmId + ";");
        cursor.close();
    }

    /**
     * Re-registers every stored occurrence with AlarmManager from the database alone, without
     * recomputing planet hours.
     */
    public void setAllAlarms() {
        int num, daytime, hour, day, id, alarmId;
        Calendar rightNow;
        String city, dateTime, planet;
        Cursor cursor;
        Cursor paramCursor;
        PendingIntent alarmIntent;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        cursor = sqLiteDatabase.query(false, "alarm", null, null, null, null, null, null, null);

        if (cursor.getCount() == 0){
            cursor.close();
            return;
        }

        cursor.moveToFirst();

        Log.e(LOG_TAG, "setAllAlarms--------------------------");

        do{
            paramCursor = sqLiteDatabase.rawQuery("select * from param where _id = " + cursor.getInt(1) + ";", null);

            // Occurrences without a param row are skipped; continue inside a do-while still runs
            // the moveToNext condition.
            if (paramCursor.getCount() == 0){
                paramCursor.close();
                continue;
            }

            paramCursor.moveToFirst();

            city        = paramCursor.getString(6);
            planet      = cursor.getString(3);


            // The first occurrence whose param city is empty or differs from the current city ends
            // the whole pass, so no later rows are registered either.
            if (city.equals("") || !city.equals(new SharedParameters(context).city)){
                Log.e(LOG_TAG, "city isn't equal");
                cursor.close();
                paramCursor.close();
                return;
            }

            Intent intent   = new Intent(context, AlarmReceiver.class);
            String message    = paramCursor.getString(5);

            num         = paramCursor.getInt(1);
            daytime     = paramCursor.getInt(2);
            hour        = paramCursor.getInt(3);
            day         = paramCursor.getInt(4);

            intent.putExtra(ALARM_MESSAGE, message);

            Calendar phoneDate;

            dateTime = cursor.getString(2);
            phoneDate = parseStringToCalendar(dateTime);
            LocalTime localTime = new LocalTime(context);

            Calendar localDate = localTime.convertPhoneToLocalTime(phoneDate);
            SharedPreferences sharedPreferences   = PreferenceManager.getDefaultSharedPreferences(context);
            // Unlike setAlarms, these formats use the default locale.
            SimpleDateFormat dateFormat   = new SimpleDateFormat(
                    sharedPreferences.getString(DateStandardization.DATE_FORMAT, DateStandardization.DATE_FORMAT_DEFAULT)
            );
            SimpleDateFormat timeFormat   = new SimpleDateFormat(
                    sharedPreferences.getString(TimeStandardization.TIME_FORMAT, TimeStandardization.TIME_FORMAT_DEFAULT)
            );

            String titleDate = dateFormat.format(localDate.getTime());
            String titleTime = timeFormat.format(localDate.getTime());
            intent.putExtra(DB_ALARM_TITLE, planet + " " + titleDate+ " " + titleTime + "\n" + city);

            id          = cursor.getInt(0);
            alarmId     = cursor.getInt(1);

            intent.putExtra(DB_ID,           id);
            intent.putExtra(DB_ALARM_ID,     alarmId);
            intent.putExtra(DB_ALARM_NUMBER, num);
            intent.putExtra(DB_ALARM_DAYTIME,daytime);
            intent.putExtra(DB_ALARM_HOUR,   hour);
            intent.putExtra(DB_ALARM_DAY,    day);

            alarmIntent =  PendingIntent.getBroadcast(context, cursor.getInt(0), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            rightNow  = parseStringToCalendar(cursor.getString(2));

            // past alarms are dropped when another alarm of the same group remains
            if (!rightNow.before(Calendar.getInstance()) || !deleteOneAlarm(cursor.getInt(0), cursor.getInt(1))) {
                // Future rows, and a past row that is the last of its group, are set at their
                // stored time under the same request code used when the row was created.
                alarmManager.set(AlarmManager.RTC_WAKEUP, rightNow.getTimeInMillis(), alarmIntent);
            }

            Log.e(LOG_TAG, new SimpleDateFormat("HH:mm").format(rightNow.getTime()));
            paramCursor.close();
        }while (cursor.moveToNext());

        Log.e(LOG_TAG, "setAllAlarms--------------------------");
        cursor.close();
    }

    public void updateEnabledAlarms(){
        Cursor cursor = sqLiteDatabase.rawQuery("select * from alarm;", null);
        int id, alarmId, previousAlarmId;

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return;
        }

        LocalTime localTime = new LocalTime(context);

        cursor.moveToFirst();

        previousAlarmId = -1;

        // Keeps one occurrence per group. The first row of each alarm_id is recomputed in place
        // through findAlarms, and each following row with the same alarm_id goes to
        // deleteOneAlarm. This relies on a group's rows being adjacent: for rows (5, group 2), (6,
        // group 2), (7, group 3), row 5 is rescheduled, row 6 deleted and row 7 rescheduled.
        do {
            id = cursor.getInt(0);
            alarmId = cursor.getInt(1);

            if (previousAlarmId != alarmId)
                findAlarms(localTime.getLocalTime(), id, alarmId);
            else {
                deleteOneAlarm(id, alarmId);
                Log.e(LOG_TAG, "updateEnabledAlarms -> deleting useless");
            }

            previousAlarmId = alarmId;

        }while(cursor.moveToNext());

        cursor.close();
    }

    /**
     * For each param row with no occurrences, refreshes city and ci from the current location;
     * rows that have occurrences are left unchanged.
     */
    public void updateDisabledAlarms (){
        Cursor cursor = sqLiteDatabase.rawQuery("select * from param;", null);
        Cursor alarmCursor;
        String city, ci;

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return;
        }

        cursor.moveToFirst();

        do{
            alarmCursor = sqLiteDatabase.rawQuery("select * from alarm where alarm_id = " + cursor.getInt(0) + ";"
                    , null);

            if (alarmCursor == null || alarmCursor.getCount() == 0){
                if (alarmCursor != null) alarmCursor.close();

                SharedParameters parameters = new SharedParameters(context);

                city      = parameters.city;
                city      = city.replaceAll("'", "\"");
                ci        = SharedParameters.shortCity(city);
                sqLiteDatabase.execSQL("update param set city = ?, ci = ? where _id = ?;",
                        new Object[]{city, ci, cursor.getInt(0)});
            }else{
                alarmCursor.close();
                continue;
            }
        }while (cursor.moveToNext());

        cursor.close();
    }

    /**
     * Deletes row id only while its group has more than one row, so a group never loses its last
     * occurrence, and returns whether it deleted. The registered PendingIntent is not cancelled
     * here.
     */
    public boolean deleteOneAlarm(int id, int alarmId) {
        Cursor cursor;

        if ((cursor = sqLiteDatabase.rawQuery("select * from alarm where alarm_id = " + alarmId + ";", null)).getCount() > 1)
            sqLiteDatabase.execSQL("delete from alarm where _id = " + String.valueOf(id) + ";");
        else {
            cursor.close();
            return false;
        }

        cursor.close();
        return true;
    }

    /**
     * Returns the occurrence counter, starting at 1, and stores it plus one; commit writes
     * synchronously, so the next call sees the new value. setAlarms still checks the table for
     * collisions.
     */
    public int getNextId() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DB_ALARM_SHARED_PREFERENCES
                , Context.MODE_PRIVATE);
        int id = sharedPreferences.getInt(DB_ID, 1);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DB_ID, id + 1);
        editor.commit();
        return id;
    }

    /**
     * Same counter scheme as getNextId, but for param ids; findAlarms checks the table before
     * inserting.
     */
    public int getNextAlarmId() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DB_ALARM_SHARED_PREFERENCES
                , Context.MODE_PRIVATE);
        int id = sharedPreferences.getInt(DB_ALARM_ID, 1);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DB_ALARM_ID, id + 1);
        editor.commit();
        return id;
    }

    /**
     * Reverses the dd.MM.yyyy HH:mm text written by setAlarms by splitting on the space, the dots
     * and the colon. Fields go into a calendar from LocalTime.getLocalTime, with the month lowered
     * by one because Calendar months start at 0, and seconds set to 0. Text in any other shape
     * throws while parsing or indexing.
     */
    public Calendar parseStringToCalendar (String date){
        String[] parts = date.split(" ");
        date = parts[0];
        String time = parts[1];
        parts = date.split("\\.");
        date  = parts[0];
        String month = parts[1];
        String year  = parts[2];
        parts = time.split(":");
        String hour   = parts[0];
        String minute = parts[1];

        Calendar rightNow = new LocalTime(context).getLocalTime();
        rightNow.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(date),
                Integer.parseInt(hour), Integer.parseInt(minute), 0);

        return rightNow;
    }

    /**
     * Opens the alarm database at version 1; onUpgrade does nothing.
     */
    class DBHelper extends SQLiteOpenHelper {
        Context ctx;

        public DBHelper(Context context) {
            super(context, "ASTRO_CLOCK_DATA_BASE_ALARMS", null, 1);
            ctx = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column order matters because rows are read by index: alarm has 0 _id, 1 alarm_id, 2
            // date, 3 planet, and param has 1 number through 7 ci.
            db.execSQL("create table alarm(_id integer primary key, alarm_id integer, date text, planet text);");
            db.execSQL("create table param(_id integer primary key, number integer, daytime integer,hour integer, day integer, " +
                    "message text, city text, ci text);");

            // Both counters restart at 1 whenever the tables are created, so ids begin again with
            // a new database.
            SharedPreferences sharedPreferences = ctx.getSharedPreferences(DB_ALARM_SHARED_PREFERENCES
                    , Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(DB_ALARM_ID, 1);
            editor.putInt(DB_ID, 1);
            editor.commit();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Retries every occurrence whose planet was cleared by a failed findNextAlarms, overwriting it
     * in place through findAlarms.
     */
    public void updateDeprecatedAlarms() {
        Cursor cursor = sqLiteDatabase.rawQuery("select * from alarm;", null);
        int id, alarmId;

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return;
        }

        LocalTime localTime = new LocalTime(context);

        cursor.moveToFirst();

        do {
            if (cursor.getString(3).equals("")){
                id = cursor.getInt(0);
                alarmId = cursor.getInt(1);
                findAlarms(localTime.getLocalTime(), id, alarmId);
            }
        }while(cursor.moveToNext());

        cursor.close();
    }

    /**
     * Cursor over every param row; the caller must close it.
     */
    public Cursor getAllAlarmsCursor () {
        return sqLiteDatabase.query(false, "param", null, null, null, null, null, null, null);
    }

    public String remainingToNextAlarm (int alarmId){
        Calendar rightNow, copyRightNow;
        Cursor cursor = sqLiteDatabase.rawQuery("select * from alarm where alarm_id = " + alarmId + ";", null);

        // Defaults to now, so a group with no occurrences yields 0:00.
        copyRightNow  = Calendar.getInstance();

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            // Only the first row's planet is checked for the empty marker.
            if (cursor.getString(3).equals("")){
                cursor.close();
                return "[" + context.getString(R.string.no_internet_connection) + "]";
            }else{
                // Rows are read while they lie in the past, and the last one read sets the target.
                // Each row more than a minute old, at or below -60000 ms, makes findNextAlarms add
                // the group's following occurrence.
                do {
                    rightNow  = parseStringToCalendar(cursor.getString(2));
                    copyRightNow  = rightNow;
                    if (rightNow.getTimeInMillis() - Calendar.getInstance().getTimeInMillis() <= -60000)
                        findNextAlarms(cursor.getInt(1));
                }while (cursor.moveToNext() && rightNow.before(Calendar.getInstance()));
            }
        }
        cursor.close();

        // Whole minutes left are split into hours and zero-padded minutes; for example, 125
        // minutes gives 2:05.
        Long remainingTimeInLong = (copyRightNow.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000 / 60;
        String remainingTimeInString;
        remainingTimeInString = String.valueOf(remainingTimeInLong / 60) + ":";
        remainingTimeInLong   = remainingTimeInLong % 60;
        String temp = String.valueOf(remainingTimeInLong);
        if (temp.length() == 1)
            temp = "0" + temp;
        remainingTimeInString += temp;
        return remainingTimeInString;
    }

    /**
     * Maps the stored planet codes 1 to 7 to string resource ids, which getPlanetHour compares
     * with getHourPlanetResource; any other code gives -1.
     */
    public int getHourRes(int hourInt) {
        switch (hourInt) {
            case 1:
                return R.string.moon;
            case 2:
                return R.string.saturn;
            case 3:
                return R.string.jupiter;
            case 4:
                return R.string.mars;
            case 5:
                return R.string.sun;
            case 6:
                return R.string.venus;
            case 7:
                return R.string.mercury;
            default:
                return -1;
        }
    }
}
