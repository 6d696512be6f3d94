/*
 * Lets the user type a latitude and longitude, pre-filled from the stored place. A save checks
 * both numbers and writes them to MAP_SHARED_PREFERENCES, clearing the stored city, and then
 * finishes the screen at once. A background thread waits for MainActivity's createHourList thread,
 * if there is one. It then deletes every stored astro day and broadcasts MAP_QUIT. The flag set
 * before the write, the join and the deletion work in that order, so the old place's builder has
 * ended before its days are removed.
 */
package com.soldanex.mobile.astroclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Chooses the saved place by its latitude and longitude. Saving stops the month loading of the
 * old place, drops its cached days and its city name, and tells MainActivity to look the city
 * and zone up again.
 */
public class MapActivity extends AppCompatActivity {

    private EditText latitudeText, longitudeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        latitudeText = findViewById(R.id.map_latitude);
        longitudeText = findViewById(R.id.map_longitude);
        SharedPreferences preferences = getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE);
        // 999 is outside both ranges that save() accepts, so reading it for either value means no
        // place is stored yet, and both fields stay empty.
        float lat = preferences.getFloat("SP_SAVED_LOCATION_LATITUDE", 999);
        float lng = preferences.getFloat("SP_SAVED_LOCATION_LONGITUDE", 999);
        if (lat != 999 && lng != 999) {
            latitudeText.setText(String.valueOf(lat));
            longitudeText.setText(String.valueOf(lng));
        }
        findViewById(R.id.map_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        float lat, lng;
        try {
            lat = Float.parseFloat(latitudeText.getText().toString().trim());
            lng = Float.parseFloat(longitudeText.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Both become NaN when either field does not parse. The range check below then rejects
            // them the same way as out-of-range input, so "abc" shows the toast.
            lat = lng = Float.NaN;
        }
        // The test is written as a negation because every comparison with NaN is false. The bounds
        // are inclusive: 90 and -180 pass, while 90.5 or 181 are rejected.
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
            Toast.makeText(this, R.string.wrong_coordinates, Toast.LENGTH_LONG).show();
            return;
        }
        // The shared flag is raised before the new place is stored and before the join below,
        // which waits for the builder thread to end.
        MainActivity.isInterrupted = true;
        // commit() writes synchronously, so the new coordinates are stored before the screen
        // finishes and before the broadcast is sent.
        getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE).edit()
                .putFloat("SP_SAVED_LOCATION_LATITUDE", lat)
                .putFloat("SP_SAVED_LOCATION_LONGITUDE", lng)
                .putString("SP_SAVED_LOCATION_CITY", "")
                .commit();
        // The old place's month loading stops after the day it is storing; its days are dropped
        // only then, off the UI thread.
        final Thread oldBuilder = MainActivity.mainActivity == null ? null : ((MainActivity) MainActivity.mainActivity).createHourList;
        // The application context is taken because this activity finishes right away while the
        // thread keeps running.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (oldBuilder != null) {
                    try {
                        // join() has no timeout. If the waiting thread is interrupted, it returns
                        // without deleting the days or broadcasting.
                        oldBuilder.join();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                new LocalStorage(context).deleteAllAstroDays();
                // The action and its boolean extra both use the MAP_QUIT constant.
                Intent intent = new Intent(MainActivity.MAP_QUIT);
                intent.putExtra(MainActivity.MAP_QUIT, true);
                context.sendBroadcast(intent);
            }
        }).start();
        // The screen closes without waiting for the deletion and broadcast thread.
        finish();
    }
}
