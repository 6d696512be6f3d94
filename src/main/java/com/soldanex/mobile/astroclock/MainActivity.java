/*
 * Main screen of the clock app. It hosts four tab fragments in a pager: clock, search, alarm and
 * book. After permissions, create() wires the UI, registers one receiver for three broadcasts and,
 * when no city is saved, asks for a single location fix. Coordinates, city name, zone offset and a
 * time-zone "flag" all live in the "MAP_SHARED_PREFERENCES" file, where 999 marks a missing
 * coordinate. The flag holds the city the zone was fetched for, so flag equal to city means the
 * zone is current. ListBuilderTask waits for that, builds today's 24 planet hours from stored or
 * fetched sun times, hands them to the fragments, then preloads up to 30 days, while
 * ClockTimerTask redraws the time and countdown each second.
 */
package com.soldanex.mobile.astroclock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldanex.mobile.astroclock.AlarmService.AlarmReceiver;
import com.soldanex.mobile.astroclock.AlarmService.AlarmSetter;
import com.soldanex.mobile.astroclock.Core.AstroDay;
import com.soldanex.mobile.astroclock.Core.LocalTime;
import com.soldanex.mobile.astroclock.Core.PlanetHour;
import com.soldanex.mobile.astroclock.Core.PlanetStandardization;
import com.soldanex.mobile.astroclock.Core.SharedParameters;
import com.soldanex.mobile.astroclock.Core.TimeStandardization;
import com.soldanex.mobile.astroclock.Preference.MainPreferencesActivity;
import com.soldanex.mobile.astroclock.ReminderService.ReminderReceiver;
import com.soldanex.mobile.astroclock.Screens.AlarmScreen.AlarmFragment;
import com.soldanex.mobile.astroclock.Screens.BookScreen.BookFragment;
import com.soldanex.mobile.astroclock.Screens.ClockScreen.ClockFragment;
import com.soldanex.mobile.astroclock.Screens.ClockScreen.UpdateClockData;
import com.soldanex.mobile.astroclock.Screens.SearchScreen.SearchFragment;
import com.soldanex.mobile.astroclock.Screens.SearchScreen.SearchScreen;
import com.soldanex.mobile.astroclock.UpdateService.ChangeReceiver;
import com.soldanex.mobile.astroclock.UpdateService.StartUpdateService;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity {

    /**
     * Asset file name passed to Typeface.createFromAsset for the toolbar title in create().
     */
    public static String ASTRO_FONT = "space_age.ttf";
    public static final String LOG_TAG = "my_logs";
    /**
     * Both base URLs can be replaced through JVM system properties, otherwise the defaults apply;
     * retrofit uses BASE_URL for geocoding and time-zone calls, sunRetrofit uses SUN_URL for
     * sunrise and sunset.
     */
    public static final String BASE_URL = System.getProperty("astroclock.maps_url", "https://maps.googleapis.com/");
    public static final String SUN_URL = System.getProperty("astroclock.sun_url", "http://api.sunrise-sunset.org/");
    /**
     * Sent as the "key" parameter of every geocoding and time-zone request in this class.
     */
    public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    /**
     * Read from the activity's own preferences with a default of true; while it reads true,
     * create() opens the book tab.
     */
    private final String FIRST_LAUNCH = "FIRST_LAUNCH";
    /**
     * Broadcast action handled in create(); its boolean extra of the same name, when true, makes
     * updateCity geocode again even if a city is already saved.
     */
    public static final String MAP_QUIT = "com.soldanex.mobile.astroclock.MAP_QUIT";
    /**
     * Sent by UpdateTimerTask at the end of every run; the receiver answers by refreshing the city
     * when stale and starting a list build if none is alive.
     */
    public static final String ACTION_NEW_CITY = "com.soldanex.mobile.astroclock.ACTION_NEW_CITY";

    /**
     * Keys of each row map built in ListBuilderTask and the from-array of its adapter;
     * HOUR_PLANET_ID and HOUR_BEGIN_DATE are also reused as the preference file name and key that
     * hold the month-loading date.
     */
    public String HOUR_NUMBER = "HOUR_NUMBER";
    public String HOUR_PLANET = "HOUR_PLANET";
    public String HOUR_INTERVAL = "HOUR_INTERVAL";
    public String HOUR_BEGIN_DATE = "HOUR_BEGIN_DATE";
    public String HOUR_END_DATE = "HOUR_END_DATE";
    public String HOUR_PLANET_ID = "HOUR_PLANET_ID";

    /**
     * Thread running ListBuilderTask; every site that starts one first checks it is null or no
     * longer alive, and all those sites run on the main thread.
     */
    public Thread createHourList = null;
    /**
     * Static so code outside this class can stop a build; ListBuilderTask clears it at its start
     * and checks it before each day of month loading.
     */
    public static boolean isInterrupted = false;
    /**
     * Static reference to the instance last passed through onCreate, used where an Activity is
     * needed from static or nested code, such as WaitUploading.
     */
    public static Activity mainActivity;
    /**
     * Created anew in onResume and cancelled in onStop, since a cancelled Timer cannot be
     * scheduled again.
     */
    private Timer clockTimer = null;
    /**
     * Runs UpdateTimerTask every 2000 ms; every restart cancels it and makes a new Timer for the
     * same reason as clockTimer.
     */
    private Timer updateTimer = new Timer();
    private ViewPager viewPager;
    /**
     * Store of astro days keyed by a "yyyy-MM-dd" date; a new one is made on each list build.
     */
    private LocalStorage localStorage;
    ViewPagerAdapter viewPagerAdapter = null;
    ClockFragment clockFragment = new ClockFragment();
    SearchFragment searchFragment = new SearchFragment();
    AlarmFragment alarmFragment = new AlarmFragment();
    BookFragment bookFragment = new BookFragment();
    private TabLayout tabLayout;
    /**
     * Day whose planet hours are shown; written by ListBuilderTask on its thread and read by
     * UiImplementation on the UI thread.
     */
    AstroDay astroDay;

    private Gson gson = new GsonBuilder().create();
    /**
     * Two Retrofit clients share one Gson converter and differ only in base URL; both expose the
     * RetrofitQuery interface.
     */
    private Retrofit retrofit = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(BASE_URL)
            .build();
    private Retrofit sunRetrofit = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(SUN_URL)
            .build();
    RetrofitQuery retrofitQuery = retrofit.create(RetrofitQuery.class);
    RetrofitQuery sunQuery = sunRetrofit.create(RetrofitQuery.class);
    private Toolbar toolbar;
    private IntentFilter mNetworkStateChangedFilter;
    private LocationManager locationManager;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter cityChangeFilter;
    private IntentFilter updateFilter;
    /**
     * Registered in create() for one fix from each of the GPS and network providers; a fix fills
     * current and saved coordinates only where they still hold the 999 sentinel, so a place
     * already chosen is kept.
     */
    private LocationListener singleLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each block reads the file again, so the second check sees what the first one
            // committed.
            SharedPreferences preferences = getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE);

            // Current location
            if (preferences.getFloat("SP_CURRENT_LOCATION_LATITUDE", 999) == 999 || preferences.getFloat("SP_CURRENT_LOCATION_LONGITUDE", 999) == 999) {
                // Coordinates are stored as floats; the time-zone request below formats the same
                // float values, so its string matches what is stored.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat("SP_CURRENT_LOCATION_LATITUDE", (float) location.getLatitude());
                editor.putFloat("SP_CURRENT_LOCATION_LONGITUDE", (float) location.getLongitude());
                editor.commit();
            }
            // Saved location
            if (preferences.getFloat("SP_SAVED_LOCATION_LATITUDE", 999) == 999 || preferences.getFloat("SP_SAVED_LOCATION_LONGITUDE", 999) == 999) {
                // The saved-location block also starts a time-zone request, since a new saved
                // place needs its own offset.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat("SP_SAVED_LOCATION_LATITUDE", (float) location.getLatitude());
                editor.putFloat("SP_SAVED_LOCATION_LONGITUDE", (float) location.getLongitude());
                editor.commit();
                Map<String, String> timeZoneParams = new HashMap<>();
                timeZoneParams.put("location", String.valueOf((float) location.getLatitude()) + "," + String.valueOf((float) location.getLongitude()));
                // Fixed timestamp string sent with each time-zone request in this class.
                timeZoneParams.put("timestamp", "1331161200");
                timeZoneParams.put("key", GOOGLE_API_KEY);
                Call<Map<String, String>> callTimeZone = retrofitQuery.getTimeZone(timeZoneParams);
                try {
                    // enqueue runs the call in the background and delivers the callback on the
                    // main thread, so the preference writes there do not block this listener.
                    callTimeZone.enqueue(new Callback<Map<String, String>>() {
                        @Override
                        public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                            Map<String, String> serverTimeZone = response.body();
                            // On "OK" the raw offset, zone id and flag are stored; the flag takes
                            // the city saved at response time, which may still be empty if
                            // geocoding has not finished, so UpdateTimerTask will later see flag
                            // and city differ and ask again.
                            if (serverTimeZone.get("status").equals("OK")) {
                                SharedPreferences preferences = getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("SP_SAVED_LOCATION_TIME_OFFSET", Integer.parseInt(serverTimeZone.get("rawOffset")));
                                editor.putString("SP_SAVED_LOCATION_TIME_ZONE", serverTimeZone.get("timeZoneId"));
                                editor.putString("SP_SAVED_LOCATION_TIME_FLAG", preferences.getString("SP_SAVED_LOCATION_CITY", ""));
                                editor.commit();
                                Log.v(LOG_TAG, serverTimeZone.get("timeZoneId") + " Offset=" + serverTimeZone.get("rawOffset"));
                            } else {
                                // Same fixed log message is used for every time-zone failure path
                                // in this class.
                                Log.i(LOG_TAG, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u0447\u0430\u0441\u043e\u0432\u043e\u0439 \u043f\u043e\u044f\u0441");
                            }
                        }

                        @Override
                        public void onFailure(Call<Map<String, String>> call, Throwable t) {
                            Log.i(LOG_TAG, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u0447\u0430\u0441\u043e\u0432\u043e\u0439 \u043f\u043e\u044f\u0441");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(LOG_TAG, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u0447\u0430\u0441\u043e\u0432\u043e\u0439 \u043f\u043e\u044f\u0441");
                }
            }
            // Geocodes the new coordinates when no usable city is saved and the network is up;
            // otherwise it just shows the saved city.
            updateCity(false);
            // removeUpdates drops every request held by this listener, so after the first fix the
            // other provider's pending single update is cancelled too; the permission check guards
            // the call.
            if (checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 0, 0) == PackageManager.PERMISSION_GRANTED ||
                    checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, 0, 0) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(singleLocationListener);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    private Calendar calendar;
    private String key;
    SearchScreen searchScreen = null;
    UpdateClockData updater = null;
    String permissions[] = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            "com.google.android.providers.gsf.permission.READ_GSERVICES",
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.VIBRATE,
            Manifest.permission.GET_ACCOUNTS
    };
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private int titleTextColor = Color.WHITE;
    private int bodyTextColor = Color.WHITE;

    private boolean onceMore = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so static helpers reach this instance from the very start.
        mainActivity = this;
        super.onCreate(savedInstanceState);

        //**************change language********************//

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // "lang" of "default" keeps the system locale; any other value becomes the default locale
        // and is applied to the base resources before setContentView, so the layout inflates in
        // that language.
        String lang = sPref.getString("lang", "default");
        if (!lang.equals("default")) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // if language changed
        SharedPreferences sharedPreferences = getSharedPreferences("LOCALE_INFO", MODE_PRIVATE);
        // LOCALE_INFO keeps the last language applied; a change sends FULL_UPDATE to
        // ChangeReceiver. On a first run both reads give "default", so nothing is sent.
        String localeLangInfo = sharedPreferences.getString("LOCALE_LANG", "default");
        if (!localeLangInfo.equals(lang)) {
            getSharedPreferences("LOCALE_INFO", MODE_PRIVATE).edit().putString("LOCALE_LANG", lang).apply();
            Intent changeIntent = new Intent(this, ChangeReceiver.class);
            changeIntent.setAction("FULL_UPDATE");
            sendBroadcast(changeIntent);
        }


        // spreadColors looks up views in this layout, so it must follow setContentView; it also
        // sets the text colors that create() hands to the fragments.
        setContentView(R.layout.activity_main);

        spreadColors();

        Log.d(LOG_TAG, "MainActivity onCreate");

        // permission request
        boolean isRequested = false;
        // From API 23 one missing permission is enough to request the whole list at once; create()
        // then runs from onRequestPermissionsResult instead of here. Older versions grant at
        // install, so create() runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            for (String permission : permissions) {
                if (checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    isRequested = true;
                    break;
                }
            }

            if (isRequested) {
                Log.v(LOG_TAG, "in SDK change");
                // Request code 1 is not checked by the result handler.
                requestPermissions(permissions, 1);
                Log.v(LOG_TAG, "after SDK change");

            } else {
                create();
            }

        } else {
            create();
        }

    }


    //***************requesting permission********************//
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Denials are only logged; create() still runs, and its location calls check permission
        // again themselves.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Log.e(LOG_TAG, "Permission is denied.");
            }
        }
        // create() is reached whatever the grant results, so the screen is always built.
        create();
    }


    //************ own onCreate Content ********************//

    public void create() {

        // Colors go to the fragments before the pager creates their views.
        setFragmentColors();
        alarmFragment.sendContext(this);
        bookFragment.sendContext(this);
        clockFragment.sendContext(this);

        // Only the alarm fragment also receives the activity itself.
        alarmFragment.sendActivity(this);


        //************* reminders and alarms init ************//
        Intent initReminder = new Intent(this, ReminderReceiver.class);
        // INIT_ACTION asks the reminder and alarm receivers to set themselves up on each create().
        initReminder.setAction("INIT_ACTION");
        sendBroadcast(initReminder);
        Intent initAlarm = new Intent(this, AlarmReceiver.class);
        initAlarm.setAction("INIT_ACTION");
        sendBroadcast(initAlarm);

        //**************update service starting*******************//
        StartUpdateService updateSetter = new StartUpdateService(this);
        // The background update service is started on every create().
        updateSetter.startService();


        //********** Updating behavior ******************//
        TextView nowTextView = (TextView) findViewById(R.id.now);
        // A tap on "now" rebuilds the hour list only when a build thread exists and has ended;
        // with no thread yet, the tap does nothing.
        nowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (createHourList != null) {
                    if (!createHourList.isAlive()) {
                        createHourList = new Thread(new ListBuilderTask(mainActivity));
                        createHourList.start();
                    }
                }

            }
        });


        //Initializing screen with city name/\/\/\/\/\/\/\/\/\

        final TextView cityText = (TextView) findViewById(R.id.city_text);
        // cityText is final because GeocodingTask's UI setter captures it.
        final TextView mapTextView = (TextView) findViewById(R.id.map);
        mapTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapIntent = new Intent(getApplicationContext(), MapActivity.class);
                startActivity(mapIntent);
            }
        });

        //**************creating Toolbar//
        toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleText = toolbar.findViewById(R.id.application_title);
        Typeface typeface = Typeface.createFromAsset(getAssets(), ASTRO_FONT);
        titleText.setTypeface(typeface);
        // The navigation button sends a back key to onKeyDown, which opens the exit dialog;
        // onKeyDown checks only the key code argument, not the event.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0));
            }
        });


        // Set up the ViewPager with the sections adapter
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be set before setupWithViewPager so the tabs take their titles from
        // getPageTitle.
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // open the book tab on the first launch
        if (getPreferences(MODE_PRIVATE).getBoolean(FIRST_LAUNCH, true)) {
            // Index 3 is the book tab, by the order setupViewPager adds the fragments.
            tabLayout.getTabAt(3).select();
        }

        // Tab text views exist only after setupWithViewPager, so coloring comes last.
        setTabsColor();

        ////////////////////////////////////////////////////////
        mNetworkStateChangedFilter = new IntentFilter();
        mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        cityChangeFilter = new IntentFilter(MAP_QUIT);
        updateFilter = new IntentFilter(ACTION_NEW_CITY);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On any connectivity change: refresh the city, restart the update timer at zero
                // delay, and start a list build unless one is alive.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    Log.e(LOG_TAG, "CONNECTIVITY ACTION!");
                    updateCity(false);
                    updateTimer.cancel();
                    updateTimer = new Timer();
                    updateTimer.schedule(new UpdateTimerTask(), 0, 2000);

                    if (createHourList != null) {
                        if (!createHourList.isAlive()) {
                            createHourList = new Thread(new ListBuilderTask(mainActivity));
                            createHourList.start();
                        }
                    } else {
                        createHourList = new Thread(new ListBuilderTask(mainActivity));
                        createHourList.start();
                    }
                }
                // Coming back from the map only refreshes the city and restarts the timer; the
                // list rebuild follows from the ACTION_NEW_CITY the timer sends.
                if (intent.getAction().equals(MAP_QUIT)) {
                    Log.e(LOG_TAG, "MAP_QUIT");
                    updateCity(intent.getBooleanExtra(MAP_QUIT, false));
                    updateTimer.cancel();
                    updateTimer = new Timer();
                    updateTimer.schedule(new UpdateTimerTask(), 0, 2000);

                }
                if (intent.getAction().equals(ACTION_NEW_CITY)) {
                    Log.e(LOG_TAG, "ACTION_NEW_CITY");
                    SharedPreferences preferences = getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE);
                    String savedCity = preferences.getString("SP_SAVED_LOCATION_CITY", "");
                    String timeZoneFlag = preferences.getString("SP_SAVED_LOCATION_TIME_FLAG", "");
                    // The city is geocoded again only when it is empty, the undefined placeholder,
                    // or not yet matched by the time-zone flag.
                    if (savedCity.isEmpty() || savedCity.equals(getString(R.string.undefine_city)) || !savedCity.equals(timeZoneFlag)) {
                        updateCity(false);
                    }
                    // A new builder starts only if none is alive at that moment; a running one
                    // goes on (a place change stops it through isInterrupted).
                    if (createHourList != null) {
                        if (!createHourList.isAlive()) {
                            createHourList = new Thread(new ListBuilderTask(mainActivity));
                            createHourList.start();
                        }
                    } else {
                        createHourList = new Thread(new ListBuilderTask(mainActivity));
                        createHourList.start();
                    }
                }
            }
        };

        // A location fix is requested only when no city name is saved; a saved name is shown at
        // once instead.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        SharedPreferences preferences = getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE);
        String savedCity = preferences.getString("SP_SAVED_LOCATION_CITY", "");
        if (savedCity.isEmpty()) {
            if (checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 0, 0) == PackageManager.PERMISSION_GRANTED ||
                    checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, 0, 0) == PackageManager.PERMISSION_GRANTED) {
                try {
                    // Both providers are asked; whichever answers first writes the coordinates,
                    // and the listener then removes itself from both.
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, singleLocationListener, null);
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, singleLocationListener, null);
                    Log.e(LOG_TAG, "LocationServiceStarting");
                } catch (final Exception e) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), R.string.cant_define_location, Toast.LENGTH_LONG).show();
                            Crashlytics.logException(e);
                        }
                    });
                }
            }
        } else {
            cityText.setText(savedCity);
        }

        // Registered here and unregistered in onDestroy, which checks for null because create()
        // may not have run.
        registerReceiver(broadcastReceiver, mNetworkStateChangedFilter);
        registerReceiver(broadcastReceiver, cityChangeFilter);
        registerReceiver(broadcastReceiver, updateFilter);

        // On a fresh instance createHourList is null, so this block always runs the first time;
        // the inner null check repeats the outer test.
        if (createHourList == null || !createHourList.isAlive()) {
            updateCity(false);
            updateTimer.cancel();
            updateTimer = new Timer();
            updateTimer.schedule(new UpdateTimerTask(), 0, 2000);


            if (createHourList != null) {
                if (!createHourList.isAlive()) {
                    createHourList = new Thread(new ListBuilderTask(mainActivity));
                    createHourList.start();
                }
            } else {
                createHourList = new Thread(new ListBuilderTask(mainActivity));
                createHourList.start();
            }
        }
    }


    private void setupViewPager(ViewPager viewPager) {
        // The order of addFragment calls fixes the tab positions: clock 0, search 1, alarm 2, book
        // 3.
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(clockFragment, getString(R.string.clock));
        viewPagerAdapter.addFragment(searchFragment, getString(R.string.search));
        viewPagerAdapter.addFragment(alarmFragment, getString(R.string.alarm));
        viewPagerAdapter.addFragment(bookFragment, getString(R.string.book));
        viewPager.setAdapter(viewPagerAdapter);
    }

    /**
     * Keeps the fragment instances and their titles in two parallel lists indexed by page
     * position.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page be recreated when the adapter reports a data change.
            return POSITION_NONE;
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "MainActivity onStart");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Ticks once a second starting at once; onStop cancels it, so each resume needs a new
        // Timer.
        clockTimer = new Timer();
        clockTimer.schedule(new ClockTimerTask(this), 0, 1000);
    }

    /**
     * Shows the saved city, or resolves a new name from coordinates on a background thread when
     * none is usable or the map asks for it.
     */
    public void updateCity(boolean isFoundedFromMap) {
        SharedPreferences preferences = getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE);
        String city = preferences.getString("SP_SAVED_LOCATION_CITY", "");
        // The flag from the map forces geocoding even when a good name is saved.
        if (city.isEmpty() || city.equals(getString(R.string.undefine_city)) || isFoundedFromMap) {
            TextView cityText = (TextView) findViewById(R.id.city_text);
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            // Without a network the method returns at once, leaving the text unchanged; the
            // connectivity broadcast calls it again later.
            if (isConnected) {

                // Saved coordinates come first, current ones as fallback; with both pairs at 999
                // nothing is requested.
                float lat = preferences.getFloat("SP_SAVED_LOCATION_LATITUDE", 999);
                float lng = preferences.getFloat("SP_SAVED_LOCATION_LONGITUDE", 999);
                if (lat == 999 || lng == 999) {
                    lat = preferences.getFloat("SP_CURRENT_LOCATION_LATITUDE", 999);
                    lng = preferences.getFloat("SP_CURRENT_LOCATION_LONGITUDE", 999);
                }
                if (lat != 999 && lng != 999) {

                    final double latitude = lat;
                    final double longitude = lng;

                    // execute() blocks, so the geocoding call runs on its own thread and only the
                    // text update goes to the UI thread.
                    class GeocodingTask implements Runnable {

                        double lat, lng;

                        public GeocodingTask(double lat, double lng) {
                            this.lat = lat;
                            this.lng = lng;
                        }

                        @Override
                        public void run() {
                            Map<String, String> geocodingParams = new HashMap<>();
                            geocodingParams.put("latlng", String.valueOf(lat) + "," + String.valueOf(lng));
                            geocodingParams.put("key", GOOGLE_API_KEY);
                            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                            String locale;
                            // The request language is the app's chosen language, or the system
                            // language when "lang" is "default".
                            if (defaultPreferences.getString("lang", "default").equals("default")) {
                                locale = Locale.getDefault().getLanguage();
                            } else {
                                locale = defaultPreferences.getString("lang", "default");
                            }
                            geocodingParams.put("language", locale);
                            // The undefined placeholder is what gets saved on any error or non-OK
                            // status, so later calls see it and try again.
                            String city = getString(R.string.undefine_city);
                            try {
                                Call<Map<Object, Object>> callGeocoding = retrofitQuery.getGeocode(geocodingParams);
                                Map<Object, Object> map = callGeocoding.execute().body();

                                if (map.get("status").equals("OK")) {
                                    Log.v(LOG_TAG, "STATUS OK");
                                    List<Map<Object, Object>> componentList = (List<Map<Object, Object>>) map.get("results");

                                    for (Map<Object, Object> comp : componentList) {
                                        for (Map.Entry<Object, Object> i : comp.entrySet()) {
                                            Log.v(LOG_TAG, i.getKey() + " " + i.getValue());
                                        }
                                    }


                                    // With two results or fewer the first result's formatted
                                    // address is used as is.
                                    if (componentList.size() <= 2) {
                                        Map<Object, Object> result = componentList.get(0);
                                        city = result.get("formatted_address").toString();
                                        Log.v(LOG_TAG, "ADDRESS = " + city);
                                    } else {
                                        city = "";
                                        // Otherwise the third result's components are joined: a
                                        // named locality adds "name, " and a country adds its
                                        // name, in list order; for example locality "Lakeside"
                                        // then country "Avalon" gives "Lakeside, Avalon".
                                        Map<Object, Object> result = componentList.get(2);
                                        List<Object> address = (List<Object>) result.get("address_components");
                                        String geoAreaName = "";
                                        boolean isCityExist = false;
                                        for (Object item : address) {

                                            Map<Object, Object> component = (Map<Object, Object>) item;
                                            List<Object> types = (List<Object>) component.get("types");
                                            if (types.contains("locality")) {
                                                city += component.get("long_name").toString();
                                                if (!component.get("long_name").toString().isEmpty()) {
                                                    city += ", ";
                                                    isCityExist = true;
                                                }
                                            }
                                            if (types.contains("country")) {
                                                city += component.get("long_name").toString();
                                            }

                                            if (types.contains("administrative_area_level_1")) {
                                                geoAreaName += component.get("long_name").toString();
                                            }
                                        }
                                        // With no named locality, the first-level area is put in
                                        // front: country "Avalon" and area "Northshire" give
                                        // "Northshire, Avalon".
                                        if (!isCityExist && !geoAreaName.isEmpty()) {
                                            city = geoAreaName + ", " + city;
                                        }
                                    }

                                    Log.v(LOG_TAG, "ADDRESS = " + city);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.v(LOG_TAG, "ERROR OF GEOCODING!");
                            }

                            // commit writes before the text is posted, so readers of the file
                            // already see the new city.
                            SharedPreferences.Editor editor = getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE).edit();
                            editor.putString("SP_SAVED_LOCATION_CITY", city);
                            editor.commit();

                            class CityTextSetter implements Runnable {
                                String city;

                                public CityTextSetter(String city) {
                                    this.city = city;
                                }

                                @Override
                                public void run() {
                                    cityText.setText(city);
                                }
                            }

                            runOnUiThread(new CityTextSetter(city));
                        }
                    }
                    new Thread(new GeocodingTask(latitude, longitude)).start();
                }
            } else {
                return;
            }
        } else {
            ((TextView) findViewById(R.id.city_text)).setText(city);
        }

        Log.d(LOG_TAG, "MainActivity updateCity");
    }

    /**
     * Requests the time zone only while the flag differs from the stored city, and only when saved
     * coordinates exist.
     */
    public void updateTimeZone() {
        // Same request and stored fields as the location listener's time-zone call, except for the
        // broadcast added on success.
        SharedPreferences preferences = getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE);
        Map<String, String> timeZoneParams = new HashMap<>();
        float latitude = preferences.getFloat("SP_SAVED_LOCATION_LATITUDE", 999);
        float longitude = preferences.getFloat("SP_SAVED_LOCATION_LONGITUDE", 999);
        String timeZoneFlag = preferences.getString("SP_SAVED_LOCATION_TIME_FLAG", "");
        String currentCity = preferences.getString("SP_SAVED_LOCATION_CITY", "");
        // For example, flag "" and city "Lakeside, Avalon" with saved coordinates sends a request;
        // after "OK" the flag becomes "Lakeside, Avalon" and later calls send nothing.
        if (!timeZoneFlag.equals(currentCity) && latitude != 999 && longitude != 999) {
            timeZoneParams.put("location", String.valueOf(latitude) + "," + String.valueOf(longitude));
            timeZoneParams.put("timestamp", "1331161200");
            timeZoneParams.put("key", GOOGLE_API_KEY);
            Call<Map<String, String>> callTimeZone = retrofitQuery.getTimeZone(timeZoneParams);
            try {
                callTimeZone.enqueue(new Callback<Map<String, String>>() {
                    @Override
                    public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {

                        Map<String, String> serverTimeZone = response.body();
                        if (serverTimeZone.get("status").equals("OK")) {
                            SharedPreferences preferences = getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("SP_SAVED_LOCATION_TIME_OFFSET", Integer.parseInt(serverTimeZone.get("rawOffset")));
                            editor.putString("SP_SAVED_LOCATION_TIME_ZONE", serverTimeZone.get("timeZoneId"));
                            editor.putString("SP_SAVED_LOCATION_TIME_FLAG", preferences.getString("SP_SAVED_LOCATION_CITY", ""));
                            editor.commit();
                            // The rules of the alarms are computed again for this place.
                            Intent updateAlarms = new Intent(MainActivity.this, AlarmReceiver.class);
                            updateAlarms.setAction(AlarmReceiver.UPDATE_ACTION);
                            sendBroadcast(updateAlarms);
                            Log.v(LOG_TAG, serverTimeZone.get("timeZoneId") + " Offset=" + serverTimeZone.get("rawOffset"));
                        } else {
                            Log.v(LOG_TAG, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u0447\u0430\u0441\u043e\u0432\u043e\u0439 \u043f\u043e\u044f\u0441");
                        }
                    }

                    @Override
                    public void onFailure(Call<Map<String, String>> call, Throwable t) {
                        Log.v(LOG_TAG, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u0447\u0430\u0441\u043e\u0432\u043e\u0439 \u043f\u043e\u044f\u0441");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(LOG_TAG, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u0447\u0430\u0441\u043e\u0432\u043e\u0439 \u043f\u043e\u044f\u0441");
            }
        }
    }

    /**
     * Runs every 2 s on the update timer's thread until the city is known and its zone is current,
     * then cancels its own timer.
     */
    class UpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            SharedPreferences preferences = getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE);
            // A missing city reads as the undefined placeholder, so it counts as not resolved.
            String city = preferences.getString("SP_SAVED_LOCATION_CITY", getString(R.string.undefine_city));
            String timeZoneFlag = preferences.getString("SP_SAVED_LOCATION_TIME_FLAG","");
            Log.v(LOG_TAG,"UPDATE TASK!");
            // Outer test: the city is unresolved or the zone is stale; inner test: only an
            // unresolved or empty city is geocoded, while a stale zone alone goes straight to
            // updateTimeZone.
            if (city.equals(getString(R.string.undefine_city)) || !city.equals(timeZoneFlag)) {
                if (city.equals(getString(R.string.undefine_city)) || city.isEmpty()){
                    float lat, lng;
                    // Holds this timer thread, rereading the file until both saved coordinates
                    // leave the 999 sentinel.
                    do {
                        lat = preferences.getFloat("SP_SAVED_LOCATION_LATITUDE", 999);
                        lng = preferences.getFloat("SP_SAVED_LOCATION_LONGITUDE", 999);
                    }
                    while (lat == 999 || lng == 999);
                    Map<String, String> geocodingParams = new HashMap<>();
                    geocodingParams.put("latlng", String.valueOf(lat) + "," + String.valueOf(lng));
                    geocodingParams.put("key", GOOGLE_API_KEY);
                    // Here the request language is always the system one, not the "lang"
                    // preference.
                    String locale = Locale.getDefault().getLanguage();
                    geocodingParams.put("language", locale);
                    // The name is built the same way as in GeocodingTask, with the placeholder
                    // kept on any error.
                    String geocodedCity = getString(R.string.undefine_city);
                    try {
                        Call<Map<Object, Object>> callGeocoding = retrofitQuery.getGeocode(geocodingParams);
                        Map<Object, Object> map = callGeocoding.execute().body();

                        if (map.get("status").equals("OK")) {
                            Log.v(LOG_TAG, "STATUS OK");
                            List<Map<Object, Object>> componentList = (List<Map<Object, Object>>) map.get("results");


                            if (componentList.size() <= 2) {
                                Map<Object, Object> result = componentList.get(0);
                                geocodedCity = result.get("formatted_address").toString();
                                Log.v(LOG_TAG, "ADDRESS = " + geocodedCity);
                            } else {
                                geocodedCity = "";
                                Map<Object, Object> result = componentList.get(2);
                                List<Object> address = (List<Object>) result.get("address_components");
                                String geoAreaName = "";
                                boolean isCityExist = false;
                                for (Object item : address) {

                                    Map<Object, Object> component = (Map<Object, Object>) item;
                                    List<Object> types = (List<Object>) component.get("types");
                                    if (types.contains("locality")) {
                                        geocodedCity += component.get("long_name").toString();
                                        if (!component.get("long_name").toString().isEmpty()) {
                                            geocodedCity += ", ";
                                            isCityExist = true;
                                        }
                                    }
                                    if (types.contains("country")) {
                                        geocodedCity += component.get("long_name").toString();
                                    }

                                    if (types.contains("administrative_area_level_1")) {
                                        geoAreaName += component.get("long_name").toString();
                                    }
                                }
                                if (!isCityExist && !geoAreaName.isEmpty()) {
                                    geocodedCity = geoAreaName + ", " + geocodedCity;
                                }
                            }

                            Log.v(LOG_TAG, "ADDRESS = " + geocodedCity);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.v(LOG_TAG, "ERROR OF GEOCODING!");
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE).edit();
                    editor.putString("SP_SAVED_LOCATION_CITY", geocodedCity);
                    editor.commit();
                }
                // Called after the city is written, so a successful response stores that city as
                // the flag.
                updateTimeZone();

            } else {
                // City resolved and flag matching it: the polling stops.
                updateTimer.cancel();
            }
            // Sent on every run, the last one included, so the receiver can start a list build
            // once the data is ready.
            sendBroadcast(new Intent(ACTION_NEW_CITY));
        }
    }

    /**
     * Row adapter for the planet hours: it highlights the hour that contains the current time,
     * formats the planet text and shows each hour number in 12/24 form.
     */
    class CustomSimpleAdapter extends SimpleAdapter {
        LayoutInflater inflater;
        Activity activity;
        ArrayList<HashMap<String, Object>> mData;

        CustomSimpleAdapter(Activity activity, Context context, List<? extends Map<String, ?>> data,
                            int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.activity = activity;

            // The cast needs data to be an ArrayList whose rows are HashMaps, as ListBuilderTask
            // supplies.
            mData = (ArrayList<HashMap<String, Object>>) data;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // получаем стандартное View
            View view = super.getView(position, convertView, parent);

            // The saved place's local time is used when its zone is current (flag equals city),
            // otherwise the device clock.
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            Calendar mainCalendar;
            SharedParameters params = new SharedParameters(activity);
            LocalTime localtime = new LocalTime(activity);
            if (params.timeZoneFlag.equals(params.city)) {
                mainCalendar = localtime.getLocalTime();
            } else {
                mainCalendar = calendar;
            }
            // Working on a clone keeps the calendar returned by LocalTime unchanged.
            Calendar copyCalendar = (Calendar) mainCalendar.clone();
            copyCalendar.setTimeZone(TimeZone.getDefault());


            // The row is painted as selected while now lies strictly inside its interval,
            // otherwise made transparent.
            if (checkParsableDate(copyCalendar, view)) {
                view.setBackgroundResource(R.color.selected_hour);
            } else {
                view.setBackgroundResource(R.color.colorTransparent);
            }

            PlanetStandardization std = new PlanetStandardization(activity);
            TextView hourPlanetTextView = (TextView) view.findViewById(R.id.list_hour_planet_text);
            std.standardize(view, hourPlanetTextView);
            hourPlanetTextView.setTextColor(bodyTextColor);


            // For example hour 13 shows "1/13", hour 12 shows "12/12" and hour 24 shows "12/24",
            // because a remainder of 0 is shown as 12.
            int hourNumber = (int) mData.get(position).get(HOUR_NUMBER);
            int usualHourNumber = hourNumber % 12;
            usualHourNumber = usualHourNumber == 0 ? 12 : usualHourNumber;
            String hourNumberString = String.valueOf(usualHourNumber) + "/" + String.valueOf(hourNumber) + " " + getString(R.string.hou);
            TextView hourNumberTextView = (TextView) view.findViewById(R.id.list_hour_number_text);
            hourNumberTextView.setText(hourNumberString);
            hourNumberTextView.setTextColor(bodyTextColor);

            return view;
        }

        /**
         * Parses the row's bound texts back into two calendars and tests whether curCalendar lies
         * strictly between them.
         */
        public boolean checkParsableDate(Calendar curCalendar, View view) {
            TextView intervalView = (TextView) view.findViewById(R.id.list_interval_time_text);
            String interval = intervalView.getText().toString();
            intervalView.setTextColor(bodyTextColor);

            TimeStandardization std = new TimeStandardization(activity);
            // After standardizing, the begin time is read from characters 0-4 and the end from
            // 8-12, each as "HH:mm".
            interval = std.standardizeInterval(interval);


            String beginInterval = interval.substring(0, 5);
            String endInterval = interval.substring(8, 13);
            TextView beginDateText = (TextView) view.findViewById(R.id.list_hour_begin_date);
            TextView endDateText = (TextView) view.findViewById(R.id.list_hour_end_date);
            String beginDateStr = beginDateText.getText().toString();
            String endDateStr = endDateText.getText().toString();
            Calendar beginDate = Calendar.getInstance(Locale.ENGLISH);
            Calendar endDate = Calendar.getInstance(Locale.ENGLISH);

            // Dates are read by position: day from characters 0-1, month from 3-4, year from 6-9.
            int year = Integer.parseInt(beginDateStr.substring(6, 10));
            int month = Integer.parseInt(beginDateStr.substring(3, 5)) - 1;
            int date = Integer.parseInt(beginDateStr.substring(0, 2));

            int hour = Integer.parseInt(beginInterval.substring(0, 2));
            // Begin is set one second before its minute, so a time exactly at the hour's first
            // second counts as inside: "10:15" gives 10:14:59, and "10:00" gives minute -1, which
            // the lenient Calendar rolls to 09:59:59.
            int minute = Integer.parseInt(beginInterval.substring(3, 5)) - 1;
            int second = 59;
            beginDate.set(year, month, date, hour, minute, second);

            year = Integer.parseInt(endDateStr.substring(6, 10));
            month = Integer.parseInt(endDateStr.substring(3, 5)) - 1;
            date = Integer.parseInt(endDateStr.substring(0, 2));

            hour = Integer.parseInt(endInterval.substring(0, 2));
            minute = Integer.parseInt(endInterval.substring(3, 5));
            // End is exact to the minute and excluded, so at that instant the next row takes the
            // highlight.
            second = 0;
            endDate.set(year, month, date, hour, minute, second);


            return (curCalendar.after(beginDate) && curCalendar.before(endDate));
        }

    }


    /**
     * Runs each second on the clock timer's thread: formats the current time and the time left to
     * the next planet hour, then posts both to the UI.
     */
    class ClockTimerTask extends TimerTask {

        Activity activity;

        public ClockTimerTask(Activity activity) {
            this.activity = activity;
        }


        @Override
        public void run() {

            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);


            Calendar mainCalendar;
            SharedParameters params = new SharedParameters(activity);
            LocalTime localtime = new LocalTime(activity);
            if (params.timeZoneFlag.equals(params.city)) {
                mainCalendar = localtime.getLocalTime();
            } else {
                mainCalendar = calendar;
            }

            // The clock pattern comes from the TIME_FORMAT preference, with TIME_FORMAT_DEFAULT
            // when unset.
            SimpleDateFormat clockFormat = new SimpleDateFormat(PreferenceManager.getDefaultSharedPreferences(activity).getString(TimeStandardization.TIME_FORMAT, TimeStandardization.TIME_FORMAT_DEFAULT), Locale.ENGLISH);
            String time = clockFormat.format(mainCalendar.getTime());
            // Shown as the countdown until an updater with a next hour time exists.
            String nextHour = "00:00:00";

            if (updater != null && updater.getNextHourTime() != null) {
                long millis = updater.getNextHourTime().getTime().getTime();
                long curTime = mainCalendar.getTime().getTime();

                // The remaining milliseconds become a Date; formatting it would add the device
                // zone's offset, so that offset is subtracted next.
                Date date = new Date(millis - curTime);

                Calendar newCalendar = Calendar.getInstance();
                newCalendar.setTime(date);

                int millisOffset = newCalendar.getTimeZone().getOffset(newCalendar.getTimeInMillis());

                // For example 3,600,000 ms left in a +3 h zone formats as 04:00:00; removing
                // 10,800 s shows 01:00:00.
                newCalendar.add(Calendar.SECOND, millisOffset / 1000 * (-1));


                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                nextHour = timeFormat.format(newCalendar.getTime());


                // Less than half a second left, or already past: the updater switches to the next
                // hour, and this tick's text update is skipped.
                if (date.getTime() < 500) {

                    updater.setUpdateTasks();
                    return;

                }

            }


            class ClockTextSetter implements Runnable {
                String time;
                String nextHour;

                public ClockTextSetter(String time, String nextHour) {
                    this.time = time;
                    this.nextHour = nextHour;
                }

                @Override
                public void run() {
                    TextView localTimeText = (TextView) findViewById(R.id.local_time_text);
                    localTimeText.setText(time);
                    TextView timeToNextHourText = (TextView) findViewById(R.id.time_to_next_hour_text);
                    timeToNextHourText.setText(nextHour);
                }
            }

            activity.runOnUiThread(new ClockTextSetter(time, nextHour));

        }
    }

    /**
     * Background build of the current day's planet hours, guarded by polling limits, followed by
     * month preloading, cleanup of old days and an alarm refresh.
     */
    class ListBuilderTask implements Runnable {

        Activity activity;
        /**
         * Bound on each polling loop below; each pass is one unpaused reread of the preferences.
         */
        public int LIMIT = 20000;

        public ListBuilderTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {

            // Shows the wait dialog unless one is already on screen; the dialog itself is built
            // and shown on the UI thread.
            if (!(waitUploading != null && waitUploading.isShowing())) {
                activity.runOnUiThread(new WaitUploading());
            }


            isInterrupted = false;

            SharedPreferences preferences = getSharedPreferences("MAP_SHARED_PREFERENCES", MODE_PRIVATE);
            String city = preferences.getString("SP_SAVED_LOCATION_CITY", "");

            if (city.isEmpty()) {
                // Runs only when no city name is saved yet.
                GpsManager gpsManager = new GpsManager(mainActivity, locationManager);
                gpsManager.enableGPS();
            }


            LocalTime localTime = new LocalTime(activity);
            String timeZoneFlag, savedCity;
            long counterTimeZone = 0;
            // Each pass rereads flag, city and local time, so when the loop ends the calendar
            // belongs to a place whose zone is current.
            do {
                SharedParameters sharedParameters = new SharedParameters(activity);
                timeZoneFlag = sharedParameters.timeZoneFlag;
                savedCity = sharedParameters.city;

                calendar = localTime.getLocalTime();

                counterTimeZone++;

                if (counterTimeZone > LIMIT) {
                    // onceMore is an activity field, so only the first overflow per activity
                    // instance gets the extra pass. Resetting the counter to -20000 gives it
                    // another 40000 passes. A second overflow gives up and closes the wait dialog;
                    // the update timer goes on, and its ACTION_NEW_CITY starts a new build once the
                    // zone has come.
                    if (onceMore) {
                        counterTimeZone = -LIMIT;
                        onceMore = false;
                    } else {
                        activity.runOnUiThread(new StopWaitUploading());
                        return;
                    }
                }

            } while (!(timeZoneFlag.equals(savedCity)));
            Log.v(LOG_TAG, "After calendar instance");
            float lat, lng;
            long counterLatLng = 0;
            // Waits for saved coordinates; if they do not come within LIMIT passes, the dialog
            // closes and the update timer stops.
            do {
                SharedParameters sharedParameters = new SharedParameters(activity);
                lat = sharedParameters.lat;
                lng = sharedParameters.lng;
                counterLatLng++;
                if (counterLatLng > LIMIT) {
                    activity.runOnUiThread(new StopWaitUploading());
                    updateTimer.cancel();
                    return;
                }
            } while (lat == 999 || lng == 999);


            localStorage = new LocalStorage(activity);
            Calendar copyCalendar = (Calendar) calendar.clone();
            copyCalendar.setTimeZone(TimeZone.getDefault());
            // Key is the local date formatted in the device zone, as "yyyy-MM-dd".
            key = dateFormat.format(copyCalendar.getTime());


            SimpleDateFormat minuteFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");


            if (localStorage.isThereAstroDay(key)) {
                astroDay = new AstroDay(activity, localStorage, key);
                Log.e(LOG_TAG, "calendar = " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(calendar.getTime()));
                Log.e(LOG_TAG, "MainSunrise = " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(astroDay.getMainSunriseDate().getTime()));
                // Before the stored day's sunrise the previous day applies: for example at 03:00
                // on the 5th with sunrise 05:40, the key steps to the 4th and that day is loaded;
                // the same-minute check stops the loop exactly at sunrise.
                while (astroDay.getMainSunriseDate().after(calendar) && !(minuteFormat.format(astroDay.getMainSunriseDate().getTime()).equals(minuteFormat.format(calendar.getTime())))) {
                    copyCalendar.add(Calendar.DATE, -1);
                    key = dateFormat.format(copyCalendar.getTime());
                    astroDay = new AstroDay(activity, localStorage, key);
                    Log.e(LOG_TAG, "calendar = " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(calendar.getTime()));
                    Log.e(LOG_TAG, "MainSunrise = " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(astroDay.getMainSunriseDate().getTime()));
                }
            } else {


                // isConnected has already closed the dialog and shown the message when it returns
                // false.
                if (!isConnected(activity, getString(R.string.no_internet_connection))) {
                    return;
                }
                // A null sunrise, sunset or next sunrise, for example after a network error, ends
                // the build with an error.
                Calendar sunrise = getSunrise(activity, calendar, lat, lng, -1);
                if (sunrise == null) {
                    showMessage(activity, R.string.loading_data_error);
                    activity.runOnUiThread(new StopWaitUploading());
                    return;
                } else {
                    Calendar sunset = getSunset(sunrise, lat, lng);
                    if (sunset == null) {
                        showMessage(activity, R.string.loading_data_error);
                        activity.runOnUiThread(new StopWaitUploading());
                        return;
                    } else {
                        // The same sunset object is passed as both start date and lower bound.
                        Calendar nextSunrise = getNextSunrise(sunset, sunset, lat, lng);
                        if (nextSunrise == null) {
                            showMessage(activity, R.string.loading_data_error);
                            activity.runOnUiThread(new StopWaitUploading());
                            return;
                        } else {
                            // Three instants in milliseconds are stored for the day: sunset,
                            // sunrise and next sunrise.
                            localStorage.insertAstroDayInfo(key, sunset.getTimeInMillis(), sunrise.getTimeInMillis(), nextSunrise.getTimeInMillis());
                            Log.e(LOG_TAG, "key = " + key + " " + minuteFormat.format(sunset.getTime()) + " " + minuteFormat.format(sunrise.getTime()) + " " + minuteFormat.format(nextSunrise.getTime()));
                        }
                    }
                }
                astroDay = new AstroDay(activity, localStorage, key);
            }

            Calendar curCalendarSunrise = astroDay.getMainSunriseDate();
            Calendar curCalendarSunset = astroDay.getMainSunsetDate();
            List<PlanetHour> planetHourList;


            // PLANET HOURS
            planetHourList = astroDay.getPlanetHourList();
            // A null list skips the UI update but still lets month loading and cleanup run.
            if (planetHourList != null) {

                List<Map<String, Object>> data = new ArrayList<>();
                Map<String, Object> dataItem;

                // Exactly 24 rows are built, so the list must hold at least 24 hours.
                for (int i = 0; i < 24; i++) {

                    PlanetHour planetHour = planetHourList.get(i);
                    dataItem = new HashMap<>();
                    dataItem.put(HOUR_NUMBER, planetHour.getHourNumber());
                    dataItem.put(HOUR_PLANET, planetHour.getHourPlanetString());
                    // The interval is stored in display form; CustomSimpleAdapter standardizes it
                    // again before parsing.
                    String timeIntervalStr = new TimeStandardization(activity).deStandardizeInterval(planetHour.getTimeIntervalString());
                    dataItem.put(HOUR_INTERVAL, timeIntervalStr);
                    dataItem.put(HOUR_BEGIN_DATE, planetHour.getHourBeginDateString());
                    dataItem.put(HOUR_END_DATE, planetHour.getHourEndDateString());
                    dataItem.put(HOUR_PLANET_ID, planetHour.getHourPlanetResource());

                    data.add(dataItem);
                }

                String[] from = {HOUR_NUMBER, HOUR_PLANET, HOUR_INTERVAL, HOUR_BEGIN_DATE, HOUR_END_DATE, HOUR_PLANET_ID};
                int[] to = {R.id.list_hour_number_text, R.id.list_hour_planet_text, R.id.list_interval_time_text, R.id.list_hour_begin_date, R.id.list_hour_end_date, R.id.list_hour_planet_id};
                CustomSimpleAdapter listAdapter = new CustomSimpleAdapter(activity, activity, data, R.layout.hours_list_view_item, from, to);


                // ChangeReceiver is told of the new day before the UI is updated.
                Intent changeIntent = new Intent(MainActivity.this, ChangeReceiver.class);
                changeIntent.setAction(ChangeReceiver.CHANGE_ACTION);
                sendBroadcast(changeIntent);

                // Applies the new adapter and day data on the UI thread, where fragment views may
                // be touched.
                class UiImplementation implements Runnable {

                    SimpleAdapter simpleAdapter;
                    Calendar curCalendarSunrise, curCalendarSunset;

                    public UiImplementation(SimpleAdapter simpleAdapter, Calendar curCalendarSunrise, Calendar curCalendarSunset) {
                        this.simpleAdapter = simpleAdapter;
                        this.curCalendarSunrise = curCalendarSunrise;
                        this.curCalendarSunset = curCalendarSunset;
                    }

                    @Override
                    public void run() {


                        clockFragment.updateHourList(simpleAdapter);
                        // A new updater is made on each build; ClockTimerTask reads it for the
                        // countdown on its next tick.
                        updater = new UpdateClockData(activity, simpleAdapter, astroDay, clockFragment.getClockFragmentView(), clockFragment);

                        clockFragment.updateMetaData(astroDay.getDayLengthString(),
                                astroDay.getNightLengthString(),
                                astroDay.getDayHourLengthString(),
                                astroDay.getNightHourLengthString()
                        );
                        // Search data uses the place's current local time, read at the moment this
                        // runs.
                        Calendar localTime = new LocalTime(activity).getLocalTime();
                        searchScreen = new SearchScreen(updater.getDayPlanet(),
                                updater.getHourPlanet(localTime),
                                updater.getMainSunriseDate(),
                                updater.getHourInterval(localTime),
                                updater.getCurrentHourNumber(localTime),
                                updater.getCurrentHourDate(localTime),
                                searchFragment, activity, curCalendarSunrise,
                                astroDay, bodyTextColor);

                        searchFragment.setSearchScreen(searchScreen);
                    }
                }

                // Both runnables are queued to the UI thread in order, so the dialog closes after
                // the list is shown.
                activity.runOnUiThread(new UiImplementation(listAdapter, curCalendarSunrise, curCalendarSunset));

                // stop wait Upload
                activity.runOnUiThread(new StopWaitUploading());
            }

            // loading month astrodays

            if (localStorage.hasNotEnoughAstroDays(key, getSharedPreferences(HOUR_PLANET_ID, MODE_PRIVATE).getString(HOUR_BEGIN_DATE, null))) {
                getSharedPreferences(HOUR_PLANET_ID, MODE_PRIVATE).edit().putString(HOUR_BEGIN_DATE, null).commit();
                showMessage(activity, R.string.loading_month_begin);
                int previousStep = 0;

                // The calendar moves back a day because the first pass does not advance it: pass 0
                // uses yesterday, pass 1 today, and pass 29 today plus 28 days.
                calendar.add(Calendar.DATE, -1);
                for (int i = 0; i < 30; i++) {
                    // A stop request clears the stored date and ends the whole build, so cleanup
                    // and the alarm refresh are skipped.
                    if (isInterrupted) {
                        getSharedPreferences(HOUR_PLANET_ID, MODE_PRIVATE).edit().putString(HOUR_BEGIN_DATE, null).commit();
                        return;
                    } else {

                        // previousStep trails i by one, so every pass after the first moves the
                        // calendar forward by one day, even after a pass that got no sunrise.
                        if (previousStep != i) {
                            calendar.add(Calendar.DATE, 1);
                        }
                        Calendar sunrise = getSunrise(activity, calendar, lat, lng, i);
                        if (sunrise == null) {
                            // Offline: the date two days before today is saved as the loading date
                            // and the build ends; a null sunrise while still online just moves to
                            // the next day.
                            if (!isConnected(activity, null)) {
                                calendar = localTime.getLocalTime();
                                calendar.add(Calendar.DATE, -2);
                                getSharedPreferences(HOUR_PLANET_ID, MODE_PRIVATE).edit().putString(HOUR_BEGIN_DATE, dateFormat.format(calendar.getTime())).commit();
                                return;
                            }
                        } else {
                            Calendar sunset = getSunset(sunrise, lat, lng);
                            if (sunset == null) {
                                showMessage(activity, R.string.loading_data_error);
                                activity.runOnUiThread(new StopWaitUploading());
                                return;
                            } else {
                                Calendar nextSunrise = getNextSunrise(sunset, sunset, lat, lng);
                                if (nextSunrise == null) {
                                    showMessage(activity, R.string.loading_data_error);
                                    activity.runOnUiThread(new StopWaitUploading());
                                    return;

                                } else {
                                    // The date of pass 20 becomes the stored begin date.
                                    if (i == 20) {
                                        getSharedPreferences(HOUR_PLANET_ID, MODE_PRIVATE).edit().putString(HOUR_BEGIN_DATE, dateFormat.format(calendar.getTime())).commit();
                                    }
                                    // key was set by getSunrise to this sunrise's date, so each
                                    // day goes under its own key.
                                    localStorage.insertAstroDayInfo(key, sunset.getTimeInMillis(), sunrise.getTimeInMillis(), nextSunrise.getTimeInMillis());
                                }
                            }
                        }
                        previousStep = i;
                    }

                }
                showMessage(activity, R.string.loading_month_finish);
            }


            // Deletes stored days from three days back and earlier, stopping at the first date
            // with nothing stored.
            Calendar deleteCalendar = localTime.getLocalTime();
            deleteCalendar.add(Calendar.DATE, -3);
            key = dateFormat.format(deleteCalendar.getTime());
            while (localStorage.isThereAstroDay(key)) {
                localStorage.deleteUselessAstroDay(key);
                deleteCalendar.add(Calendar.DATE, -1);
                key = dateFormat.format(deleteCalendar.getTime());
                Log.e(LOG_TAG, "key for deleting = " + key);
            }

            // Runs at the end of every build that gets this far.
            AlarmSetter setter = new AlarmSetter(activity);
            setter.updateDeprecatedAlarms();

        }
    }

    /**
     * Posts the toast to the UI thread, so background threads can call it.
     */
    private void showMessage(Activity activity, final int res) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, res, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Checks the active network; when offline it closes the wait dialog and, for a non-null
     * message, shows it as a toast. A null message keeps it silent.
     */
    private boolean isConnected(Activity activity, final String message) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected) {
            activity.runOnUiThread(new StopWaitUploading());
            if (message != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        return isConnected;
    }


    /**
     * Returns the latest sunrise not after calendar, walking back a day at a time; going offline
     * saves the date two days before today as the loading date and returns null.
     */
    private Calendar getSunrise(Activity activity, Calendar calendar, float lat, float lng, int i) {


        Calendar localTime = (Calendar) calendar.clone();

        // The clone takes the device zone so the year, month and day that
        // parseGreenwichStringToLocalCalendar reads match the date sent in the request.
        localTime.setTimeZone(TimeZone.getDefault());
        while (true) {
            String date = dateFormat.format(localTime.getTime());

            Map<String, String> sunParams;
            Call<Map<Object, Object>> sunCall;

            // The network is checked before every request, so going offline midway also ends the
            // search with null.
            if (!isConnected(activity, getString(R.string.no_internet_connection) + getString(R.string.loading_month_failed))) {
                Calendar cal = new LocalTime(activity).getLocalTime();
                cal.add(Calendar.DATE, -2);
                key = dateFormat.format(cal.getTime());
                getSharedPreferences(HOUR_PLANET_ID, MODE_PRIVATE).edit().putString(HOUR_BEGIN_DATE, key).commit();

                return null;
            }

            sunParams = new HashMap<>();
            sunParams.put("lat", Float.toString(lat));
            sunParams.put("lng", Float.toString(lng));
            sunParams.put("date", date);
            try {
                sunCall = sunQuery.getSunsetSunrise(sunParams);
                Map<Object, Object> responseSun = sunCall.execute().body();
                Map<String, String> sunResult = (Map<String, String>) responseSun.get("results");
                Calendar sunrise = parseGreenwichStringToLocalCalendar(sunResult.get("sunrise"), localTime);
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                // A sunrise still after calendar, and not in the same minute, moves the search one
                // day back; for example at 03:00 the same day's 05:40 sunrise is skipped for the
                // previous day's.
                if (!sunrise.before(calendar) && !sdf.format(sunrise.getTime()).equals(sdf.format(calendar.getTime()))) {
                    localTime.add(Calendar.DATE, -1);
                    continue;
                }
                Log.e(LOG_TAG, "key " + key);
                Log.e(LOG_TAG, "sunrise " + dateFormat.format(sunrise.getTime()));
                // key is overwritten with the sunrise's date for callers that store the day.
                key = dateFormat.format(sunrise.getTime());
                return sunrise;
            } catch (IOException e) {
                // An unreachable service gives null, as a missing answer does.
                e.printStackTrace();
                return null;
            } catch (NullPointerException e) {
                // A missing body or "results" entry shows up as a NullPointerException and gives
                // null.
                return null;
            }


        }

    }

    /**
     * Returns the first sunset after the given sunrise. The search starts on the sunrise's date
     * and moves forward one day at a time. Missing data or an I/O error gives null.
     */
    private Calendar getSunset(Calendar calendar, float lat, float lng) {
        // The clone takes the device zone for the same reason as in getSunrise.
        Calendar localTime = (Calendar) calendar.clone();
        localTime.setTimeZone(TimeZone.getDefault());

        while (true) {
            String date = dateFormat.format(localTime.getTime());
            Map<String, String> sunParams = new HashMap<>();
            Call<Map<Object, Object>> sunCall;
            sunParams.put("lat", Float.toString(lat));
            sunParams.put("lng", Float.toString(lng));
            sunParams.put("date", date);
            sunCall = sunQuery.getSunsetSunrise(sunParams);

            try {
                Map<Object, Object> responseSun = sunCall.execute().body();
                Map<String, String> sunResult = (Map<String, String>) responseSun.get("results");


                Calendar sunset = parseGreenwichStringToLocalCalendar(sunResult.get("sunset"), localTime);
                // Compared by instant, so a sunset on the sunrise's date is taken when later than
                // the sunrise, otherwise the next date is tried.
                if (sunset.after(calendar)) {
                    return sunset;
                }
                localTime.add(Calendar.DATE, 1);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (NullPointerException e) {
                return null;
            }

        }
    }

    /**
     * Returns the first sunrise after sunset. The search starts on calendar's date (the sunset's
     * day) and asks for each following date's sunrise. Missing data or an I/O error gives null.
     */
    private Calendar getNextSunrise(Calendar calendar, Calendar sunset, float lat, float lng) {
        // Both call sites pass the same sunset as calendar and lower bound, so the search starts
        // on the sunset's own date.
        Calendar localTime = (Calendar) calendar.clone();
        localTime.setTimeZone(TimeZone.getDefault());

        Map<String, String> sunParams;
        Call<Map<Object, Object>> sunCall;

        while (true) {
            String date = dateFormat.format(localTime.getTime());
            sunParams = new HashMap<>();
            sunParams.put("lat", Float.toString(lat));
            sunParams.put("lng", Float.toString(lng));
            sunParams.put("date", date);
            sunCall = sunQuery.getSunsetSunrise(sunParams);

            try {
                Map<Object, Object> responseSun = sunCall.execute().body();
                Map<String, String> sunResult = (Map<String, String>) responseSun.get("results");

                Calendar sunrise = parseGreenwichStringToLocalCalendar(sunResult.get("sunrise"), localTime);
                // On the sunset's date the sunrise is usually earlier, so the loop moves to the
                // next date and returns that day's sunrise.
                if (sunrise.after(sunset)) {
                    return sunrise;
                }

                localTime.add(Calendar.DATE, 1);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (NullPointerException e) {
                return null;
            }
        }
    }


    /**
     * Must be run on the UI thread; it dismisses whatever dialog waitUploading holds at that
     * moment.
     */
    public static class StopWaitUploading implements Runnable {
        @Override
        public void run() {
            waitUploading.dismiss();
        }
    }

    /**
     * Builds a new dialog each time and replaces the static reference, so StopWaitUploading closes
     * the latest one.
     */
    public static class WaitUploading implements Runnable {
        @Override
        public void run() {
            waitUploading = buildWaitLoadingDialog(mainActivity);
            waitUploading.show();
        }
    }


    /**
     * Builds a calendar on calendar's date from a 12-hour clock string, then converts it with
     * convertGreenwichToLocal.
     */
    public Calendar parseGreenwichStringToLocalCalendar(String time, Calendar calendar) {
        SimpleDateFormat minuteFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        LocalTime localTime = new LocalTime(mainActivity);

        Log.v(LOG_TAG, " SUN ITERATOR IN ROUTINE = " + minuteFormat.format(calendar.getTime()));

        Calendar currentCalendar = Calendar.getInstance(Locale.ENGLISH);
        Calendar longClockCalendar = (Calendar) calendar.clone();

        int calendarYear = longClockCalendar.get(Calendar.YEAR);
        int calendarMonth = longClockCalendar.get(Calendar.MONTH);
        int calendarDate = longClockCalendar.get(Calendar.DAY_OF_MONTH);

        // hour
        String[] arr;
        // The hour is taken from the first two characters: "5:40:12 AM" gives "5:" and so 5, while
        // "12:05:01 PM" gives 12.
        int hour = Integer.parseInt(time.substring(0, 2).split(":")[0]);
        // The AM/PM letter sits at index 8 or 9 depending on hour width; PM adds 12 below noon and
        // AM turns 12 into 0, so "12:05:01 PM" stays 12.
        if (time.substring(9, 10).equals("P") || time.substring(8, 9).equals("P")) {
            if (hour < 12)
                hour += 12;
        }
        if (time.substring(9, 10).equals("A") || time.substring(8, 9).equals("A")) {
            if (hour == 12)
                hour = 0;
        }
        // minute
        arr = time.substring(2, 5).split(":");
        int minute = 0;
        for (String s : arr) {
            if (!s.isEmpty()) {
                minute = Integer.parseInt(s);
            }
        }

        // second
        arr = time.substring(5, 8).split(":");
        int second = 0;
        for (String s : arr) {
            if (s.length() == 3) {
                second = Integer.parseInt(s.substring(0, 2));
            } else if (!s.isEmpty()) {
                second = Integer.parseInt(s);
            }
        }

        Log.v(LOG_TAG, " CALENDAR PARAMS = " + calendarYear + " " + calendarMonth + " " + calendarDate + " " + hour + " " + minute + " " + second);
        // The date comes from calendar and the time of day from the string, set on a calendar in
        // the device zone.
        currentCalendar.set(calendarYear, calendarMonth, calendarDate, hour, minute, second);
        Log.v(LOG_TAG, " FORMATTED = " + minuteFormat.format(currentCalendar.getTime()));

        currentCalendar = localTime.convertGreenwichToLocal(currentCalendar);
        Log.v(LOG_TAG, " OFFSETTED = " + minuteFormat.format(currentCalendar.getTime()));


        return currentCalendar;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a confirmation dialog that cannot be cancelled, so only its buttons close it;
        // "yes" ends the process with System.exit(0).
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            View dialogView = View.inflate(this, R.layout.close_app_dialog, null);
            TextView questionText = (TextView) dialogView.findViewById(R.id.close_question);
            questionText.setTextColor(bodyTextColor);
            builder.setView(dialogView)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    System.exit(0);
                                }
                            })
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

            AlertDialog alert = builder.create();
            alert.show();
            // AlertDialog buttons exist only after show(), hence the null checks and styling at
            // this point.
            Button btnNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (btnNegative != null) {
                btnNegative.setBackgroundResource(R.color.dialogBackground);
                btnNegative.setTextColor(bodyTextColor);
                btnNegative.setShadowLayer(20, 0, 0, bodyTextColor);
            }
            Button btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if (btnPositive != null) {
                btnPositive.setBackgroundResource(R.color.dialogBackground);
                btnPositive.setTextColor(bodyTextColor);
                btnPositive.setShadowLayer(20, 0, 0, bodyTextColor);
            }

            // Handled here, so the activity does not also go back behind the dialog.
            return true;
        }

        // Other keys keep the default handling.
        return super.onKeyDown(keyCode, event);

    }


    /**
     * Shared by the static runnables; written only by WaitUploading on the UI thread and read by
     * ListBuilderTask to avoid stacking dialogs.
     */
    static AlertDialog waitUploading;

    /**
     * Builds a non-cancellable dialog with a spinner and a loading text side by side; it is not
     * shown here.
     */
    public static AlertDialog buildWaitLoadingDialog(Activity activity) {
        ProgressBar dialogProgressBar = new ProgressBar(activity);
        TextView dialogTextView = new TextView(activity);
        dialogTextView.setText(R.string.loading__);

        LinearLayout.LayoutParams textParams;
        LinearLayout dialogLayout = new LinearLayout(activity);
        dialogLayout.setBackgroundResource(R.color.dialogBackground);
        dialogLayout.setOrientation(LinearLayout.HORIZONTAL);
        dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The text gets a 15 dp left margin, the spinner a 10 dp margin and an 80 dp height,
        // converted to pixels for this display.
        int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15, activity.getResources().getDisplayMetrics());
        textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = margin;
        textParams.gravity = Gravity.CENTER;


        margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 80, activity.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        progressParams.leftMargin = margin;
        progressParams.gravity = Gravity.CENTER;

        dialogLayout.addView(dialogProgressBar, progressParams);

        dialogLayout.addView(dialogTextView, textParams);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);

        builder.setView(dialogLayout);
        builder.setCancelable(false);

        return builder.create();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The premium item is found by name, so a menu without it gives 0 and its branch is
        // skipped.
        int premiumId = getResources().getIdentifier("action_astro_clock_pro", "id", getPackageName());

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, MainPreferencesActivity.class));
            return true;

        } else if (premiumId != 0 && id == premiumId) {
            try {
                // Tries the market URI first and falls back to the web URI when no app can open
                // it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_uri))));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.https_uri))));
            }
            return true;

        } else if (id == R.id.action_privacy_policy) {
            startActivity(new Intent(this, WebActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    //********************* change color /\/\/\/\/\/\/\/\/\/\/\/\/\/\/\//

    private void spreadColors() {


        // Without the background view nothing is tinted, and both text colors stay white.
        View view = findViewById(R.id.main_background);
        if (view != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The color is a "#AARRGGBB" string, white by default.
            String color = sharedPreferences.getString("personalizing_color", "#FFFFFFFF");
            int rgbColor = Color.parseColor(color);

            // extract the three R, G and B values
            float red = Color.red(rgbColor) / 255f;
            float green = Color.green(rgbColor) / 255f;
            float blue = Color.blue(rgbColor) / 255f;


            // The matrix scales each background channel by the chosen color and keeps alpha:
            // "#FF8040C0" gives factors of about 0.50, 0.25 and 0.75.
            ColorMatrix cm = new ColorMatrix(new float[]
                    {
                            red, 0, 0, 0, 0,
                            0, green, 0, 0, 0,
                            0, 0, blue, 0, 0,
                            0, 0, 0, 1, 0
                    });


            ColorFilter filter = new ColorMatrixColorFilter(cm);
            view.getBackground().setColorFilter(filter);

            // The two hex digits after "#" are the alpha; "00" switches to fixed resource colors.
            String alphaDigits = color.substring(1, 3);

            if (alphaDigits.equals("00")) {
                titleTextColor = getResources().getColor(R.color.tabTextColor);
                bodyTextColor = getResources().getColor(R.color.colorWhiteElements);
            } else {
                // Otherwise the body color is the chosen color and the title is the same hue at
                // half the brightness, for example value 0.8 becomes 0.4.
                bodyTextColor = Color.parseColor(color);
                float[] hsvColor = new float[3];
                Color.colorToHSV(bodyTextColor, hsvColor);
                hsvColor[2] = hsvColor[2]*0.5f;
                titleTextColor = Color.HSVToColor(hsvColor);
            }

            TextView dayNameTextView = (TextView) findViewById(R.id.day_name_text);
            dayNameTextView.setTextColor(bodyTextColor);

            TextView dayPlanetTextView = (TextView) findViewById(R.id.day_planet_text);
            dayPlanetTextView.setTextColor(bodyTextColor);

            TextView hourNumberTextView = (TextView) findViewById(R.id.hour_number_text);
            hourNumberTextView.setTextColor(bodyTextColor);

            TextView hourPlanetText = (TextView) findViewById(R.id.hour_planet_text);
            hourPlanetText.setTextColor(bodyTextColor);

            TextView localTimeText = (TextView) findViewById(R.id.local_time_text);
            localTimeText.setTextColor(bodyTextColor);

            TextView localTimeSlash = (TextView) findViewById(R.id.local_time_slash);
            localTimeSlash.setTextColor(bodyTextColor);

            TextView timeToNextHourText = (TextView) findViewById(R.id.time_to_next_hour_text);
            timeToNextHourText.setTextColor(bodyTextColor);

            TextView cityText = (TextView) findViewById(R.id.city_text);
            cityText.setTextColor(bodyTextColor);

            TextView mapText = (TextView) findViewById(R.id.map);
            mapText.setTextColor(bodyTextColor);

            // Stroke width of 3 dp in pixels, used for the borders of the map and now buttons.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    3, getResources().getDisplayMetrics()
            );


            // The casts need the map and now backgrounds to be GradientDrawable shapes.
            GradientDrawable drawable = (GradientDrawable) findViewById(R.id.map).getBackground();
            drawable.setStroke(width, bodyTextColor);

            TextView nowText = (TextView) findViewById(R.id.now);
            nowText.setTextColor(bodyTextColor);

            drawable = (GradientDrawable) findViewById(R.id.now).getBackground();
            drawable.setStroke(width, bodyTextColor);
        }

    }

    /**
     * Walks the TabLayout's own children: child 0 holds the tab views, and child 1 of each tab is
     * taken as its title text.
     */
    private void setTabsColor() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {

            LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
            LinearLayout tab = (LinearLayout) linearLayout.getChildAt(i);
            TextView tabTextView = (TextView) tab.getChildAt(1);
            tabTextView.setTextColor(titleTextColor);
        }
    }

    /**
     * Pushes the colors from spreadColors to the fragments; the search and clock fragments get
     * only the body color.
     */
    private void setFragmentColors() {
        searchFragment.setBodyTextColor(bodyTextColor);

        alarmFragment.setBodyTextColor(bodyTextColor);
        alarmFragment.setTitleTextColor(titleTextColor);

        bookFragment.setTextBodyColor(bodyTextColor);
        bookFragment.setTextTitleColor(titleTextColor);

        clockFragment.setBodyTextColor(bodyTextColor);
    }
    //********************* change colors end /\/\/\/\/\/\/\/\/\/\/\/\/\/\/\//

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////onPause/onStop/onDestroy
    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "MainActivity onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "MainActivity onStop");
        // Both timers stop when the screen is hidden; onResume restarts only the clock timer,
        // while the update timer comes back through the receiver or create().
        clockTimer.cancel();
        updateTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null only when create() never ran.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        // A non-null calendar means a list build has started; when no loading date is stored, the
        // date two days before today is saved for the next month load.
        if (calendar != null) {

            String savedLoadingDate = getSharedPreferences(HOUR_PLANET_ID, MODE_PRIVATE).getString(HOUR_BEGIN_DATE, null);

            if (savedLoadingDate == null) {
                calendar = new LocalTime(this).getLocalTime();
                calendar.add(Calendar.DATE, -2);
                getSharedPreferences(HOUR_PLANET_ID, MODE_PRIVATE).edit().putString(HOUR_BEGIN_DATE, dateFormat.format(calendar.getTime())).commit();
                Log.e(LOG_TAG, "PUTTING = " + dateFormat.format(calendar.getTime()));
            }

        }

        Log.e(LOG_TAG, "MainActivity onDestroy");
    }

}
