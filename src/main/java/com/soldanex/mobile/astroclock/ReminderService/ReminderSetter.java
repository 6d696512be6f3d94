/*
 * Keeps reminders in the SQLite table reminder and arms an AlarmManager broadcast to
 * ReminderReceiver for each row. Each row's id doubles as the PendingIntent request code, so
 * re-arming by id replaces a reminder's alarm instead of adding a second one. The first setAlarm
 * inserts a new row. updateAlarm recomputes each row's next planet hour and passes it to
 * setAlarm(date, id), which rewrites the row and rearms it. setAllAlarms rearms rows at their
 * stored times. Dates are stored as dd.MM.yyyy HH:mm in phone time and read back by
 * parseStringToCalendar.
 */
package com.soldanex.mobile.astroclock.ReminderService;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReminderSetter {
    Context context;
    /**
     * Opened in the constructor and shared by every method; nothing here closes it.
     */
    SQLiteDatabase sqLiteDatabase;
    public static String LOG_TAG = "My_logs_setter";


    public static String REMINDER_MESSAGE = "REMINDER_MESSAGE";
    public static String DB_REMINDER_ID = "DB_REMINDER_ID";
    public static String DB_REMINDER_TITLE = "DB_REMINDER_TITLE";
    /**
     * Name of the preferences file that holds the next row id under the DB_REMINDER_ID key.
     */
    public static String DB_REMINDER_SHARED_PREFERENCES = "DB_REMINDER_SHARED_PREFERENCES";
    public static String DB_REMINDER_MIN = "DB_REMINDER_MIN";


    public ReminderSetter(Context context) {
        this.context = context;
        DBHelper dbHelper = new DBHelper(context);
        // If opening fails, the exception goes to Crashlytics and the whole process exits.
        if ( (sqLiteDatabase == null) || !sqLiteDatabase.isOpen() ) try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Crashlytics.logException(e);
            System.exit(0);
        }
    }

    /**
     * The date is the alarm time in phone time; it is stored as text, shown in the title after
     * conversion to local time, and armed with AlarmManager.
     */
    public void setAlarm (Calendar date, int min, String message, String planet) {
        SharedParameters sharedParameters = new SharedParameters(context);
        String city = sharedParameters.city;
        String ci = SharedParameters.shortCity(city);



        // The counter is committed before the insert, so it advances even if the insert fails.
        int id = getNextId();


        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SimpleDateFormat storedFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Minute-precision text in phone time; setAllAlarms parses this same pattern back.
        String storedDate = storedFormat.format(date.getTime());


        Calendar localDate = new LocalTime(context).convertPhoneToLocalTime(date);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The title date and time follow the user's chosen patterns from default preferences, with
        // English month and day names.
        SimpleDateFormat dateFormat = new SimpleDateFormat(prefs.getString(DateStandardization.DATE_FORMAT, DateStandardization.DATE_FORMAT_DEFAULT), Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat(prefs.getString(TimeStandardization.TIME_FORMAT, TimeStandardization.TIME_FORMAT_DEFAULT), Locale.ENGLISH);
        String titleDate = dateFormat.format(localDate.getTime());
        String titleTime = timeFormat.format(localDate.getTime());

        // Single quotes become double quotes before storing and sending, so don't becomes don"t.
        message = message.replaceAll("'", "\"");

        // Values follow the table's column order: _id, date, message, planet, city, ci, minute.
        sqLiteDatabase.execSQL("insert into reminder values(?, ?, ?, ?, ?, ?, ?);",
                new Object[]{id, storedDate, message, planet, city, ci, min});


        Log.e(LOG_TAG, "inserting id = " + id + ", date = " + storedDate + ", message = " + message);

        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(REMINDER_MESSAGE, message);
        // The title starts with the planet and a space; ReminderDialogActivity uses that to pick
        // out the planet.
        intent.putExtra(DB_REMINDER_TITLE, planet + " " + titleDate + " " + titleTime +
                        "\n" + city);
        intent.putExtra(DB_REMINDER_ID, id);
        intent.putExtra(DB_REMINDER_MIN, min);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Clears seconds on the caller's calendar so the alarm fires at the start of the minute;
        // the stored string was already formatted.
        date.set(Calendar.SECOND, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pendingIntent);



    }

    /**
     * Moves an existing reminder to a new time. It returns quietly if no row has this id.
     * Otherwise it rewrites date, city and ci and rearms the alarm, taking the message, planet and
     * minutes from the row.
     */
    public void setAlarm (Calendar date, int id) {
        SharedParameters sharedParameters = new SharedParameters(context);
        String city = sharedParameters.city;
        String ci = SharedParameters.shortCity(city);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SimpleDateFormat storedFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        String storedDate = storedFormat.format(date.getTime());



        Calendar localDate = new LocalTime(context).convertPhoneToLocalTime(date);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SimpleDateFormat dateFormat = new SimpleDateFormat(prefs.getString(DateStandardization.DATE_FORMAT, DateStandardization.DATE_FORMAT_DEFAULT), Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat(prefs.getString(TimeStandardization.TIME_FORMAT, TimeStandardization.TIME_FORMAT_DEFAULT), Locale.ENGLISH);
        String titleDate = dateFormat.format(localDate.getTime());
        String titleTime = timeFormat.format(localDate.getTime());

        Cursor cursor = sqLiteDatabase.rawQuery("select * from reminder where _id = " + id + ";", null);
        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) cursor.close();
            return;
        }
        cursor.moveToFirst();


        sqLiteDatabase.execSQL("update reminder set date = ?, city = ?, ci = ? where _id = ?;",
                new Object[]{storedDate, city, ci, id});




        Log.e(LOG_TAG, "updating id = " + id + ", date = " + storedDate + ", message = " + cursor.getString(2));

        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(REMINDER_MESSAGE, cursor.getString(2));
        intent.putExtra(DB_REMINDER_TITLE, cursor.getString(3) + " " + titleDate + " " + titleTime +
                        "\n" + city);
        intent.putExtra(DB_REMINDER_ID, id);
        intent.putExtra(DB_REMINDER_MIN, cursor.getInt(6));


        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        date.set(Calendar.SECOND, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pendingIntent);
        cursor.close();

    }


    /**
     * For each row, starts from the current local time, finds the next hour of the row's planet
     * and subtracts its lead minutes. It then converts the result to phone time and passes it to
     * setAlarm(date, id).
     */
    public void updateAlarm() {
        Cursor cursor = sqLiteDatabase.query(false, "reminder", null, null, null,
                null, null, null,null);
        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) cursor.close();
            return;
        }
        cursor.moveToFirst();


        do {
            LocalTime localTime = new LocalTime(context);
            Calendar date = localTime.getLocalTime();
            Calendar calendar = localTime.getLocalTime();
            Log.e(LOG_TAG, "calendar = " + new SimpleDateFormat("HH:mm").format(calendar.getTime()));
            // Without a day from the provider the row keeps its alarm.
            PlanetHour planetHour = getPlanetHour(date, cursor.getString(3));
            // In a do-while, continue jumps to moveToNext, so the loop goes on with the next row.
            if (planetHour == null) continue;
            // A null minute column, as in rows from before onUpgrade added it, sets the alarm at
            // the hour's start.
            if (cursor.isNull(6)) {
                calendar.setTime(new Date(planetHour.getHourBegin().getTime()));
                Log.e(LOG_TAG, "cursor is null");
            }
            else {
                Log.e(LOG_TAG, "cursor is not null");
                // Example: an hour beginning at 14:00 with minute 15 loses 900000 ms, giving
                // 13:45. The long cast keeps minutes times 60000 from overflowing int.
                calendar.setTime(new Date(planetHour.getHourBegin().getTime() - (long) cursor.getInt(6) * 60 * 1000));
            }
            calendar = localTime.convertLocalToPhone(calendar);
            Log.e(LOG_TAG, "date = " + new SimpleDateFormat("HH:mm").format(calendar.getTime()));
            setAlarm(calendar, cursor.getInt(0));
        } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * Walks day by day from today's date to the first planet hour that begins strictly after today
     * and whose planet string equals planet. The loop ends only on a match, or with null when the
     * provider returns no day.
     */
    public PlanetHour getPlanetHour(Calendar today, String planet) {
        SharedParameters sharedParameters = new SharedParameters(context.getApplicationContext());



        Calendar iter = (Calendar) today.clone();
        PlanetHour match = null;
        boolean isFinish = false;
        while ( !isFinish ) {
            Log.e(LOG_TAG, "iterator = " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(iter.getTime()));


            AstroDay astroDay = AstroDayProvider.smartProvide(iter, sharedParameters.lat, sharedParameters.lng, context, false);
            if ( astroDay == null ) {
                Log.e(LOG_TAG, "curAstroDay is null");
                return null;
            }
            else Log.e(LOG_TAG, "curAstroDay isn't null");
            List<PlanetHour> list = astroDay.getPlanetHourList();
            List<PlanetHour> firstHours = new ArrayList<>();

            // Only the first 24 hours of each day's list are checked, so the list must hold at
            // least 24.
            for ( int i = 0; i < 24; i++ ) {
                firstHours.add(list.get(i));
            }
            for (PlanetHour hour : firstHours) {
                Calendar hourBegin = Calendar.getInstance(Locale.ENGLISH);
                hourBegin.setTime(hour.getHourBegin());
                // Hours are always compared with the original today, so on later days every hour
                // passes the time test and the day's first hour of that planet wins.
                if (hourBegin.after(today) && planet.equals(hour.getHourPlanetString())) {
                    isFinish = true;
                    match = hour;
                    break;
                }
            }
            if (!isFinish) {
                iter.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        return match;
    }


    /**
     * Deletes the row and cancels its alarm. PendingIntent matching ignores extras, so a bare
     * intent to the same receiver with the same request code finds the armed one.
     */
    public void cancelAlarm(int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        sqLiteDatabase.execSQL("delete from reminder where _id = " + String.valueOf(id) + ";");

        Intent intent = new Intent(context, ReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Rearms every row at its stored date without recomputing the planet hour; AlarmManager fires
     * a past time at once.
     */
    public void setAllAlarms() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Cursor cursor = sqLiteDatabase.query(false, "reminder", null, null, null,
                null, null, null,null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        cursor.moveToFirst();

        do {
            Intent intent = new Intent(context, ReminderReceiver.class);
            intent.putExtra(REMINDER_MESSAGE, cursor.getString(2));
            // Here the title date comes from the stored phone-time string, and the city from
            // column 4.
            String date = parseStringToStandardDateTime(cursor.getString(1));
            intent.putExtra(DB_REMINDER_TITLE, cursor.getString(3) + " " + date + "\n" + cursor.getString(4));
            intent.putExtra(DB_REMINDER_ID, cursor.getInt(0));
            intent.putExtra(DB_REMINDER_MIN, cursor.getInt(6));



            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, cursor.getInt(0), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar dateCal = parseStringToCalendar(cursor.getString(1));
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateCal.getTimeInMillis(), pendingIntent);
        } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * Removes only the row; any alarm still armed for this id stays in AlarmManager.
     */
    public void deleteAlarm(int id) {
        sqLiteDatabase.execSQL("delete from reminder where _id = " + String.valueOf(id) + ";");
    }

    class DBHelper extends SQLiteOpenHelper{
        Context ctx;
        public DBHelper(Context context) {
            super(context, "ASTRO_CLOCK_DATA_BASE_REMINDERS", null, 2);
            ctx = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table reminder(_id integer primary key, date text, " +
                    "message text, planet text, city text, ci text, minute integer);");
            // A fresh database restarts the id counter at 1.
            SharedPreferences preferences = ctx.getSharedPreferences(DB_REMINDER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(DB_REMINDER_ID, 1);
            editor.commit();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Going from version 1 to 2 adds the minute column that onCreate already includes.
            if (newVersion > oldVersion) {
                db.execSQL("alter table reminder add column minute integer");
            }
        }
    }

    /**
     * Returns the stored counter and stores it plus one: if 5 is stored, it returns 5 and leaves
     * 6. commit writes synchronously, so the next call sees the new value.
     */
    public int getNextId() {
        SharedPreferences preferences = context.getSharedPreferences(DB_REMINDER_SHARED_PREFERENCES,
                                                                     Context.MODE_PRIVATE);
        int id = preferences.getInt(DB_REMINDER_ID, 1);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(DB_REMINDER_ID, ++id);
        editor.commit();
        return --id;
    }

    /**
     * Parses the text written by setAlarm into a calendar in the default time zone with seconds at
     * zero. The month drops by one because Calendar months start at 0, so 03 becomes 2, March.
     */
    public Calendar parseStringToCalendar(String in) {
        String date;
        String time;
        String[] parts = in.split(" ");
        date = parts[0];
        time = parts[1];
        String[] dateParts =  date.split("\\.");
        String[] timeParts = time.split(":");
        int day = Integer.parseInt(dateParts[0]);
        int month = Integer.parseInt(dateParts[1]) - 1;
        int year = Integer.parseInt(dateParts[2]);
        int hour = Integer.parseInt(timeParts[0]);
        int min = Integer.parseInt(timeParts[1]);
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.set(year, month, day, hour, min, 0);
        return calendar;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getAllAlarmsCursor() {
        return sqLiteDatabase.query(false, "reminder", null, null, null,
                null, null, null,null);
    }

    /**
     * Relies on the fixed width of the stored text: characters 0 to 9 are the date, character 10
     * is the space, and the rest is the time. Each part then goes through its standardization
     * class.
     */
    private String parseStringToStandardDateTime(String in) {
        String date;
        String time;
        date = in.substring(0, 10);
        time = in.substring(11, in.length());

        return new DateStandardization(context).standardize(date) + " " + new TimeStandardization(context).deStandardize(time);
    }





}
