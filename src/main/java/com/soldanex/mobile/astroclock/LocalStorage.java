/*
 * Stores per-day sun times in a SQLite table named hours, keyed by a date string, with three long
 * values per row: sunset, sunrise and next sunrise. The constructor opens a writable database
 * through the inner DBHelper, which creates the table on first use. If opening fails, the error
 * goes to Crashlytics and the process exits. Each public method first selects the key's row and
 * then reads, inserts, updates or deletes according to whether that row exists. Each method closes
 * its cursor before returning normally.
 */
package com.soldanex.mobile.astroclock;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LocalStorage {
    private SQLiteDatabase sqLiteDatabase;

    public static final String LOG_TAG = "my_logs";

    public LocalStorage(Context context){
        DBHelper dbHelper = new DBHelper(context);

        if(sqLiteDatabase == null || !sqLiteDatabase.isOpen()){
            try{
                sqLiteDatabase = dbHelper.getWritableDatabase();
            }catch (Exception e){
                Crashlytics.logException(e);
                System.exit(0);
            }
        }
    }

    /**
     * True when no row exists for key or markerDate is null. Otherwise true only if the stored date is
     * later than markerDate, both parsed as yyyy-MM-dd. An unparsable date gives false.
     */
    public boolean hasNotEnoughAstroDays(String key, String markerDate){
        Cursor cursor = sqLiteDatabase.rawQuery("select * from hours where date = ?;", new String[]{String.valueOf(key)});

        if(cursor == null || markerDate == null || cursor.getCount() == 0){
            if(cursor != null){
                cursor.close();
            }
            return true;
        } else {
            // Column 0 is the date column, per the table schema in DBHelper.
            cursor.moveToFirst();
            Log.e(LOG_TAG, "DATE = " + cursor.getString(0) + " COMPARE = " + markerDate);
            //compare old db and today days
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Both Calendars use the default time zone and the same pattern, so the comparison is
            // made at whole-day resolution.
            Calendar storedDay = Calendar.getInstance();
            Calendar markerDay = Calendar.getInstance();

            try {
                storedDay.setTime(sdf.parse(cursor.getString(0)));
                markerDay.setTime(sdf.parse(markerDate));
            } catch (ParseException ex) {
                Crashlytics.logException(ex);
                // The finally block still closes the cursor on this early return.
                return false;
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }

            //if new DATE is newer than available astro days in db
            return storedDay.after(markerDay);
        }
    }

    public boolean isThereAstroDay(String key){
        Cursor cursor = sqLiteDatabase.rawQuery("select * from hours where date = ?;", new String[]{String.valueOf(key)});
            // On an empty cursor moveToFirst just returns false; the count check below decides the
            // result.
            cursor.moveToFirst();
            if(cursor.getCount() == 0){
                cursor.close();
                return false;
            }

            cursor.close();
        return true;
    }

    public long[] getAstroDayInfo(String key){
        Cursor cursor = sqLiteDatabase.rawQuery("select * from hours where date = ?;", new String[]{String.valueOf(key)});
            cursor.moveToFirst();
            if(cursor.getCount() == 0){
                cursor.close();
                return null;
            }

            // Columns 1 to 3 follow the table order, so the array is [sunset, sunrise,
            // nextsunrise].
            long[] dailyArguments = new long[3];

            for(int i = 0; i < 3; i++){
                dailyArguments[i] = cursor.getLong(i + 1);
            }

            cursor.close();
            return dailyArguments;
    }

    public void insertAstroDayInfo(String key, long sunset, long sunrise, long nextSunrise){
            Cursor cursor = sqLiteDatabase.rawQuery("select * from hours where date = ?;", new String[]{String.valueOf(key)});
            // The date column is the primary key, so a second insert for the same key would fail.
            // An existing row is updated instead.
            if(cursor.getCount() == 0){
                // Values are listed in table column order: date, sunset, sunrise, nextsunrise.
                sqLiteDatabase.execSQL("insert into hours values(?, ?, ?, ?);", new Object[]{String.valueOf(key), sunset, sunrise, nextSunrise});
                Log.e(LOG_TAG, "inserting");
            } else {
                sqLiteDatabase.execSQL("update hours set sunset = ?, sunrise = ?, nextsunrise = ? where date = ?;", new Object[]{sunset, sunrise, nextSunrise, String.valueOf(key)});
                Log.e(LOG_TAG, "updating");
            }
            cursor.close();
    }

    public void deleteAllAstroDays(){
        Cursor cursor = sqLiteDatabase.rawQuery("select * from hours;", null);
            // The row count only chooses which message is logged; the delete runs only when rows
            // exist.
            if(cursor.getCount() != 0){
                sqLiteDatabase.execSQL("delete from hours;");
                Log.e(LOG_TAG, "deleting everything");
            } else {
                Log.e(LOG_TAG, "deleting everything is fault");
            }
            cursor.close();
    }

    public void deleteUselessAstroDay(String stringDate){
        Cursor cursor = sqLiteDatabase.rawQuery("select * from hours where date = ?;", new String[]{String.valueOf(stringDate)});
            if(cursor.getCount() != 0){
                sqLiteDatabase.execSQL("delete from hours where date = ?;", new Object[]{String.valueOf(stringDate)});
                Log.e(LOG_TAG, "deleting single");
            } else {
                Log.e(LOG_TAG, "deleting single is fault");
            }
            cursor.close();
    }

    /**
     * The helper is a non-static inner class, so each instance holds a reference to its
     * LocalStorage.
     */
    class DBHelper extends SQLiteOpenHelper {
        private Context context;

        public static final String DATABASE_NAME = "ASTRO_CLOCK_DATABASE_HOURS";
        //database version increases when table create or changed
        public static final int DATABASE_VERSION = 1;

        public DBHelper(Context context) {
            // No cursor factory is given, so the default one is used.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist for this name.
            db.execSQL("create table hours(date text primary key, sunset integer, sunrise integer, nextsunrise integer);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }
}
