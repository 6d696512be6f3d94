/*
 * Keeps the currently selected planetary day and hour (date, interval, planet strings, planet
 * resource ids and the day's hour-list adapter) and writes them into the search fragment's views
 * through display. Navigation works in two ways. Picking an hour from a list or shifting the hour
 * updates the state on the UI thread. Stepping to the previous or next hour of the same planet,
 * the previous or next day, or a picked date instead runs on one of five worker threads. Each
 * worker loads an AstroDay, calls modify, and posts UiDisplay back to the UI thread. Every worker
 * start is gated by noThreads, and every list tap, whether from the hour list, range results,
 * action results or keyword tabs, returns to onItemClick, which dispatches on the ListView's id.
 * Dialogs for date ranges, actions, reminders and keywords are also built here.
 */
package com.soldanex.mobile.astroclock.Screens.SearchScreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.crashlytics.android.Crashlytics;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.soldanex.mobile.astroclock.Core.AdapterProvider;
import com.soldanex.mobile.astroclock.Core.AstroDay;
import com.soldanex.mobile.astroclock.Core.AstroDayProvider;
import com.soldanex.mobile.astroclock.Core.DateStandardization;
import com.soldanex.mobile.astroclock.Core.KeywordsDescriptions;
import com.soldanex.mobile.astroclock.Core.PlanetHour;
import com.soldanex.mobile.astroclock.Core.PlanetStandardization;
import com.soldanex.mobile.astroclock.Core.SharedParameters;
import com.soldanex.mobile.astroclock.Core.TimeStandardization;
import com.soldanex.mobile.astroclock.R;
import com.soldanex.mobile.astroclock.ReminderService.ReminderSetter;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;

/**
 * Acts as the item-click listener for several ListViews it creates or inflates. Each list is told
 * apart only by its view id in onItemClick, so any new list wired to this listener needs its own
 * id and case there.
 */
public class SearchScreen implements AdapterView.OnItemClickListener {
    public static final String LOG_TAG = "my_logs_searchScreen";
    /**
     * One-based number of the selected hour within the 24-hour list; code indexes the AstroDay
     * hour list and the adapter with searchHourNumber - 1.
     */
    private int searchHourNumber;
    /**
     * Resource id of the selected hour's planet. PrevCombination, NextCombination and
     * MainDateChoose search other hours and days for this same id, and showKeywordsDialog uses it
     * to pick keyword text.
     */
    private int searchMainHourPlanetResource;
    private int searchMainDayPlanetResource;
    /**
     * Day the current hour list belongs to. Week steps, day shifts and the date picker's initial
     * value all start from a clone of it, so it is never advanced in place.
     */
    private Calendar searchMainDate;
    /**
     * Start of the selected hour as a Calendar; buildSetAlarmDialog subtracts the user's lead
     * minutes from a clone of it to get the reminder time.
     */
    private Calendar searchMainIntervalCalendar;
    private String searchHourPlanet;
    private String searchDayPlanet;
    private String searchMainInterval;
    private SearchFragment searchFragment;
    private SimpleAdapter searchMainHourListAdapter;
    private SimpleAdapter searchBetweenAdapter;
    private Activity activity;
    private String searchMainDateString;
    AlertDialog hourListDialog;
    AlertDialog chooseDialog;
    AlertDialog betweenHourListDialog;
    AlertDialog searchBetweenDialog;
    LinearLayout chooseDialogView;
    View findBetweenDialogView;
    /**
     * Replaced by each WaitUploading run, so StopWaitUploading dismisses whichever wait dialog was
     * created most recently.
     */
    AlertDialog waitUploading;

    SimpleAdapter remindersListAdapter;

    /**
     * Map keys used to read the per-hour maps held by AdapterProvider's adapters, in
     * MainDateChoose and setHourByShift.
     */
    public String HOUR_NUMBER = "HOUR_NUMBER";
    public String HOUR_PLANET ="HOUR_PLANET";
    public String HOUR_INTERVAL = "HOUR_INTERVAL";
    public String HOUR_BEGIN_DATE ="HOUR_BEGIN_DATE";
    public String HOUR_END_DATE ="HOUR_END_DATE";
    public String HOUR_PLANET_ID ="HOUR_PLANET_ID";
    public String DAY_PLANET_ID ="DAY_PLANET_ID";
    /**
     * Preference key and fallback pattern for the user's date format, used when dates are shown in
     * the range and reminder dialogs.
     */
    String DATE_FORMAT = "date_format";
    String DATE_FORMAT_DEFAULT = "dd.MM.yyyy";

    private float lastX = 0;

    /**
     * Each slot starts as an unstarted Thread, whose isAlive is false, so noThreads works before
     * any search has run without null checks; a slot is replaced only when noThreads allows a new
     * start.
     */
    Thread nextCombination = new Thread();
    Thread prevCombination = new Thread();
    Thread mainDateChoose = new Thread();
    Thread findBetween = new Thread();
    Thread findByAction = new Thread();

    /**
     * Bounds of the range search, shared by reference with FindBetween and mutated in place by the
     * range calendar's Select button, so they persist between openings of the range dialog.
     */
    private Calendar searchDateBegin;
    private Calendar searchDateEnd;
    private int bodyTextColor = Color.WHITE;
    /**
     * Last selection from the range calendar; when not null it is restored into the next range
     * calendar instead of searchDateBegin and searchDateEnd.
     */
    private List<CalendarDay>calendarDays;

    /**
     * Seeds the state from an already-loaded AstroDay and draws it at once. searchHourNumber must
     * be 1 to 24, since it indexes the day's hour list as searchHourNumber - 1. For example, hour
     * 1 reads element 0.
     */
    public SearchScreen(String searchDayPlanet, String searchHourPlanet, String searchMainDateString, String searchMainInterval,
                        int searchHourNumber, String searchedDateInText,
                        SearchFragment searchFragment, Activity activity, Calendar searchMainDate, AstroDay astroDay,
                        int bodyColor){
        this.searchDayPlanet = searchDayPlanet;
        this.searchHourPlanet = searchHourPlanet;
        this.searchMainDate = searchMainDate;
        this.searchMainDateString = searchMainDateString;
        this.searchMainInterval = searchMainInterval;
        this.searchHourNumber = searchHourNumber;
        this.searchFragment = searchFragment;
        this.activity = activity;
        // The reminder base time is parsed from the given date text and the start of the interval
        // text, not taken from searchMainDate.
        searchMainIntervalCalendar = parseDateAndIntervalStringsToCalendar(searchedDateInText,searchMainInterval);
        List<PlanetHour>planetHourList = astroDay.getPlanetHourList();
        searchMainHourPlanetResource = planetHourList.get(searchHourNumber-1).getHourPlanetResource();

        searchMainDayPlanetResource = astroDay.getDayPlanetResource();


        searchMainHourListAdapter = new AdapterProvider(activity, bodyColor).buildFromAstroDay(astroDay);

        // The range search defaults to the selected day through the following day; clones keep
        // later range edits from moving searchMainDate.
        searchDateBegin = (Calendar) searchMainDate.clone();
        searchDateEnd = (Calendar) searchMainDate.clone();
        searchDateEnd.add(Calendar.DAY_OF_YEAR,1);
        PlanetStandardization planetStandardization = new PlanetStandardization(activity);
        // The raw planet strings are passed through PlanetStandardization together with the
        // AstroDay's day-planet and selected-hour-planet resource ids before display uses them.
        this.searchDayPlanet = planetStandardization.standardize(this.searchDayPlanet, astroDay.getDayPlanetResource());
        this.searchHourPlanet = planetStandardization.standardize(this.searchHourPlanet,
                astroDay.getPlanetHourList().get(searchHourNumber-1).getHourPlanetResource());
        this.bodyTextColor = bodyColor;
        // Drawing happens inside the constructor, so the fragment's view should already exist;
        // otherwise display only logs and draws nothing.
        display();
    }

    /**
     * Writes the date, interval and both planet strings into the fragment's four TextViews in
     * bodyTextColor. It reads the fields only, so callers change state with modify first; workers
     * reach it through UiDisplay so it runs on the UI thread.
     */
    public void display(){
        View resultView = searchFragment.getView();


        DateStandardization dateStandardization = new DateStandardization(activity);
        PlanetStandardization planetStandardization = new PlanetStandardization(activity);
        // getView can return null, for example when the fragment has no view yet; that case is
        // only logged to Crashlytics and nothing is drawn.
        if(resultView!=null){
            TextView textView = (TextView) resultView.findViewById(R.id.search_main_date);
            // The standardized date is stored back into searchMainDateString, so later readers
            // such as setHourByShift and the hour-list click see the same text that is shown.
            searchMainDateString = dateStandardization.standardize(searchMainDateString);
            textView.setText(searchMainDateString);
            textView.setTextColor(bodyTextColor);
            searchMainDateString = dateStandardization.standardize(searchMainDateString);
            textView = (TextView) resultView.findViewById(R.id.search_main_interval);
            // The interval field keeps its raw text; only the shown copy goes through
            // additionalIntervalUpgrade.
            textView.setText(TimeStandardization.additionalIntervalUpgrade(searchMainInterval));
            textView.setTextColor(bodyTextColor);
            textView = (TextView) resultView.findViewById(R.id.search_day_planet);

            planetStandardization.standardizeTypeface(textView, 12, 24);

            textView.setText(searchDayPlanet);
            textView.setTextColor(bodyTextColor);
            textView = (TextView) resultView.findViewById(R.id.search_hour_planet);
            planetStandardization.standardizeTypeface(textView,12, 24);
            textView.setText(searchHourPlanet);
            textView.setTextColor(bodyTextColor);
        }else{
            Crashlytics.log("SearchScreen: display(): Unable to find view by id due to view = null(searchFragment.getView() = null)");
        }
    }

    /**
     * Replaces the whole selection state in one call, used by workers and by list clicks. It loads
     * the AstroDay for the new searchMainDate only to standardize the two planet strings against
     * that day's day planet and the given hour's planet. It does not redraw; callers follow with
     * display or UiDisplay.
     */
    public void modify(String searchDayPlanet, String searchHourPlanet, String searchMainDateString,
                       String searchMainInterval, int searchHourNumber,
                       Calendar searchMainDate, Calendar searchMainIntervalCalendar, int searchMainHourPlanetResource,
                       int searchMainDayPlanetResource){
        this.searchDayPlanet = searchDayPlanet;
        this.searchHourPlanet =searchHourPlanet;

        PlanetStandardization planetStandardization = new PlanetStandardization(activity);
        SharedParameters sharedParameters = new SharedParameters(activity);
        // When AstroDayProvider.provide returns null, the method stops here. By then only the two
        // planet strings have been replaced and every other field keeps its previous value.
        AstroDay astroDay = AstroDayProvider.provide(searchMainDate, sharedParameters.lat, sharedParameters.lng, activity,true);
        if(astroDay==null ){
            return;
        }
        // The hour lookup uses the parameter searchHourNumber, not the field, so the number passed
        // in must be 1 to 24 for the new day.
        this.searchDayPlanet = planetStandardization.standardize(this.searchDayPlanet,astroDay.getDayPlanetResource());
        this.searchHourPlanet = planetStandardization.standardize(this.searchHourPlanet,astroDay.getPlanetHourList().get(searchHourNumber-1).getHourPlanetResource());
        this.searchMainDate = searchMainDate;
        this.searchMainDateString = searchMainDateString;
        this.searchMainInterval = searchMainInterval;
        this.searchHourNumber =searchHourNumber;
        this.searchMainIntervalCalendar = searchMainIntervalCalendar;
        this.searchMainHourPlanetResource = searchMainHourPlanetResource;
        this.searchMainDayPlanetResource = searchMainDayPlanetResource;

    }

    /**
     * Swaps the hour-list adapter that mainIntervalHourListShow shows and that setHourByShift and
     * the hour-list click read the per-hour maps from; workers call this right after the field
     * modify.
     */
    public void modify(SimpleAdapter simpleAdapter){
        searchMainHourListAdapter = simpleAdapter;
    }

    /**
     * Builds a horizontal row holding an 80 dp tall progress bar with a 10 dp left margin and a
     * loading label with a 15 dp left margin. setCancelable(false) keeps it on screen until
     * StopWaitUploading dismisses it.
     */
    public AlertDialog buildWaitLoadingDialog(){
        ProgressBar progressBar = new ProgressBar(activity);
        TextView textView = new TextView(activity);
        textView.setText(R.string.loading__);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setBackgroundResource(R.color.dialogBackground);

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15f,activity.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.leftMargin = leftMargin;

        textViewLayoutParams.gravity = Gravity.CENTER;

        leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10f,activity.getResources().getDisplayMetrics());

        // leftMargin was reassigned just above, so the progress bar gets 10 dp while the label
        // keeps the 15 dp already stored in its params.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,80f,activity.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,height);
        progressBarLayoutParams.leftMargin = leftMargin;

        progressBarLayoutParams.gravity = Gravity.CENTER;

        linearLayout.addView(progressBar,progressBarLayoutParams);
        linearLayout.addView(textView,textViewLayoutParams);

        AlertDialog.Builder builder=new AlertDialog.Builder(activity, R.style.MyDialogTheme);

        builder.setView(linearLayout);
        builder.setCancelable(false);
        return builder.create();
    }
    /**
     * Searches backwards for the nearest earlier hour ruled by the same planet as the current one.
     * It scans the current day's earlier hours first, then the full 24 hours of days a week apart,
     * newest first. When a match is found it replaces the state through modify and posts
     * UiDisplay.
     */
    protected class PrevCombination implements Runnable{
        Activity activity;
        public PrevCombination(Activity activity){
            this.activity = activity;
        }
        @Override
        public void run() {
            // Copied at the start, so later modify calls inside the loop do not change the planet
            // being searched for.
            int searchHourPlanetResource = searchMainHourPlanetResource;
            Calendar loopedCalendar = (Calendar) searchMainDate.clone();
            // searchHourNumber - 2 is the zero-based index of the hour before the current one. For
            // example, current hour 5 starts the scan at index 3.
            int hourIndexLooped = searchHourNumber -2;
            // For hour 1 there is no earlier hour that day, so the scan jumps straight to the date
            // a week back, starting from its last hour, index 23.
            if(hourIndexLooped<0){
                loopedCalendar.add(Calendar.DAY_OF_YEAR,-7);
                hourIndexLooped = 23;
            }
            // Ensures the wait dialog is shown at most once per search, however many weeks are
            // loaded.
            boolean wasShown = false;
            SharedParameters sharedParameters = new SharedParameters(activity);
            while (true){
                // A null from AstroDayProvider.find is taken as the signal to show the wait dialog
                // before the provide call, which may take longer.
                AstroDay astroDay = AstroDayProvider.find(loopedCalendar, activity.getBaseContext());
                if(astroDay ==null && !wasShown){
                    activity.runOnUiThread(new WaitUploading());
                    wasShown=true;
                }
                astroDay = AstroDayProvider.provide(loopedCalendar, sharedParameters.lat, sharedParameters.lng, activity,true);
                // A null from provide ends the search. The no-connection toast is shown and the
                // wait dialog is dismissed.
                if(astroDay==null){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,R.string.no_internet_connection,Toast.LENGTH_SHORT).show();
                        }
                    });
                    activity.runOnUiThread(new StopWaitUploading());
                    return;
                }
                com.soldanex.mobile.astroclock.Core.LocalTime localTime = new com.soldanex.mobile.astroclock.Core.LocalTime(activity);
                boolean wasFinded = false;
                // Walks indices downward until one matches searchHourPlanetResource or the index
                // passes 0. Only the hour planet is compared; the day planet may differ.
                while(hourIndexLooped>=0){
                    if(astroDay.getPlanetHourList().get(hourIndexLooped).getHourPlanetResource()!=searchHourPlanetResource){
                        hourIndexLooped--;
                    }else{
                        Calendar searchHourBegin = Calendar.getInstance(Locale.ENGLISH);
                        searchHourBegin.setTime(astroDay.getPlanetHourList().get(hourIndexLooped).getHourBegin());

                        // The hour's start is converted from the place's time to the phone's time
                        // before being stored as searchMainIntervalCalendar, which the reminder
                        // dialog then uses as the base time.
                        Calendar phoneHourBegin=localTime.convertLocalToPhone(searchHourBegin);
                        // modify runs here on the worker thread, and the redraw is handed to the
                        // UI thread right after through UiDisplay.
                        modify(astroDay.getDayPlanetString(), astroDay.getPlanetHourList().get(hourIndexLooped).getHourPlanetString(),
                                astroDay.getMainSunriseDateString(),
                                astroDay.getPlanetHourList().get(hourIndexLooped).getTimeIntervalString(),
                                astroDay.getPlanetHourList().get(hourIndexLooped).getHourNumber(),
                                astroDay.getMainSunriseDate(),
                                phoneHourBegin,
                                astroDay.getPlanetHourList().get(hourIndexLooped).getHourPlanetResource(),
                                astroDay.getDayPlanetResource()
                        );
                        AdapterProvider adapterProvider = new AdapterProvider(activity, bodyTextColor);
                        modify(adapterProvider.buildFromAstroDay(astroDay));
                        wasFinded=true;
                        activity.runOnUiThread(new UiDisplay());
                        break;
                    }
                }
                // the same planetary day recurs a week earlier
                loopedCalendar.add(Calendar.DAY_OF_YEAR,-7);
                // After a match, the wait dialog is dismissed only if this search showed it.
                if(wasFinded){
                    if(wasShown){
                        activity.runOnUiThread(new StopWaitUploading());
                    }
                    return;
                }
                    // No match this day, so the next pass scans the whole week-earlier day from
                    // its last hour.
                    hourIndexLooped = 23;
            }
        }
    }



    /**
     * Mirror of PrevCombination going forward. It scans the current day's later hours first, then
     * whole days a week apart, oldest first, until an hour with the same planet is found or an
     * AstroDay cannot be provided.
     */
    protected class NextCombination implements Runnable{
        Activity activity;
        public NextCombination(Activity activity){
            this.activity = activity;
        }
        @Override
        public void run() {
            int searchHourPlanetResource = searchMainHourPlanetResource;
            Calendar loopedCalendar = (Calendar) searchMainDate.clone();
            // searchHourNumber, being one-based, is already the zero-based index of the next hour.
            // For current hour 24 the index is 24, so the inner loop is skipped and the search
            // moves on to the date a week later.
            int hourIndexLooped = searchHourNumber;
            boolean wasShown = false;
            SharedParameters sharedParameters = new SharedParameters(activity);
            while (true){
                AstroDay astroDay = AstroDayProvider.find(loopedCalendar, activity.getBaseContext());
                if(astroDay ==null && !wasShown){
                    activity.runOnUiThread(new WaitUploading());
                    wasShown=true;
                }
                astroDay = AstroDayProvider.provide(loopedCalendar, sharedParameters.lat, sharedParameters.lng, activity,true);
                if(astroDay==null){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,R.string.no_internet_connection,Toast.LENGTH_SHORT).show();
                        }
                    });
                    activity.runOnUiThread(new StopWaitUploading());
                    return;
                }
                com.soldanex.mobile.astroclock.Core.LocalTime localTime = new com.soldanex.mobile.astroclock.Core.LocalTime(activity);
                boolean wasFinded = false;
                // Scans upward to the last index, 23; on a match the state is replaced and the
                // loop breaks.
                while(hourIndexLooped<=23){
                    if(astroDay.getPlanetHourList().get(hourIndexLooped).getHourPlanetResource()!=searchHourPlanetResource){
                        hourIndexLooped++;
                    }else{
                        Calendar searchHourBegin = Calendar.getInstance(Locale.ENGLISH);
                        searchHourBegin.setTime(astroDay.getPlanetHourList().get(hourIndexLooped).getHourBegin());

                        Calendar phoneHourBegin=localTime.convertLocalToPhone(searchHourBegin);
                        modify(astroDay.getDayPlanetString(), astroDay.getPlanetHourList().get(hourIndexLooped).getHourPlanetString(),
                                astroDay.getMainSunriseDateString(),
                                astroDay.getPlanetHourList().get(hourIndexLooped).getTimeIntervalString(),
                                astroDay.getPlanetHourList().get(hourIndexLooped).getHourNumber(),
                                astroDay.getMainSunriseDate(),
                                phoneHourBegin,
                                astroDay.getPlanetHourList().get(hourIndexLooped).getHourPlanetResource(),
                                astroDay.getDayPlanetResource()
                        );
                        AdapterProvider adapterProvider = new AdapterProvider(activity, bodyTextColor);
                        modify(adapterProvider.buildFromAstroDay(astroDay));
                        wasFinded=true;
                        activity.runOnUiThread(new UiDisplay());
                        break;
                    }
                }
                // the same planetary day recurs a week later
                loopedCalendar.add(Calendar.DAY_OF_YEAR,7);
                if(wasFinded){
                    if(wasShown){
                        activity.runOnUiThread(new StopWaitUploading());
                    }
                    return;
                }
                // No match this day, so the next day's scan starts from its first hour.
                hourIndexLooped = 0;
            }
        }
    }

    /**
     * Loads the AstroDay for a chosen day and selects that day's first hour ruled by the current
     * hour's planet. The date comes from a MaterialCalendarView's selection, from an explicit
     * Date, or from searchMainDate when neither is given.
     */
    protected class MainDateChoose implements Runnable{
        Activity activity;
        View view;
        Date dateCustom;
        /**
         * The view path is used by nextDay and prevDay through createShift and by the calendar
         * dialog's Select button.
         */
        public MainDateChoose(Activity activity, View view){
            this.activity = activity;
            this.view = view;
        }
        /**
         * The Date path is used by the wdullaer date picker's listener. A null date falls back to
         * searchMainDate.
         */
        public MainDateChoose(Activity activity, Date date){
            this.activity = activity;
            this.dateCustom = date;
        }

        @Override
        public void run() {
            Date date;
            Calendar calendar;
            if (view != null) {
                // The selected calendar day is turned into a Date at noon in the device's default
                // zone.
                date = DateTimeUtils.toDate(((MaterialCalendarView) view)
                        .getSelectedDate().getDate().atTime(LocalTime.of(12, 0))
                        .atZone(ZoneId.systemDefault())
                        .toInstant());
            } else {
                if (dateCustom == null) {
                    date = searchMainDate.getTime();
                } else {
                    date = dateCustom;
                }
            }
            calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTime(date);

            SharedParameters sharedParameters = new SharedParameters(activity);
            // As in the week searches, the wait dialog is shown only when find returns null, and
            // dismissed at the end only if shown.
            boolean wasShown = false;
            if (AstroDayProvider.find(calendar, activity.getBaseContext()) == null) {
                activity.runOnUiThread(new WaitUploading());
                wasShown = true;
            }
            // A null AstroDay ends the run with the no-connection toast and a dismissal of the
            // wait dialog.
            AstroDay astroDay = AstroDayProvider.provide(calendar, sharedParameters.lat, sharedParameters.lng, activity,true);
            if(astroDay==null){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.no_internet_connection,Toast.LENGTH_SHORT).show();
                    }
                });
                activity.runOnUiThread(new StopWaitUploading());
                return;
            }
            AdapterProvider adapterProvider = new AdapterProvider(activity,bodyTextColor);
            SimpleAdapter simpleAdapter = adapterProvider.buildFromAstroDay(astroDay);
            int hourNumber=999;
            String interval = "XX-XX";
            int planetId=-999999;
            String beginDate="00.00.0000";
            // Scans the 24 rows of the new day's adapter and keeps the first one whose planet id
            // equals searchMainHourPlanetResource. So after changing day, the selection lands on
            // that day's earliest hour of the same planet.
            for (int i = 0; i < 24; i++) {
                Map<String, Object> hashMap;
                hashMap = (Map<String, Object>) simpleAdapter.getItem(i);
                if (((int) hashMap.get(HOUR_PLANET_ID)) == searchMainHourPlanetResource) {
                    interval = hashMap.get(HOUR_INTERVAL).toString();
                    hourNumber = (int) hashMap.get(HOUR_NUMBER);
                    beginDate = hashMap.get(HOUR_BEGIN_DATE).toString();
                    planetId = (int) hashMap.get(HOUR_PLANET_ID);
                   break;
                }
            }

            // The date text is built with a fixed dd.MM.yyyy pattern; display standardizes it for
            // showing.
            String date24String = new SimpleDateFormat("dd.MM.yyyy").format(calendar.getTime());
            // searchHourPlanet is passed unchanged because the matched hour has the same planet.
            // The reminder base time comes from that row's begin-date and interval texts.
            modify(astroDay.getDayPlanetString(), searchHourPlanet, date24String,
                    interval, hourNumber, calendar, parseDateAndIntervalStringsToCalendar(beginDate,  interval),
                    planetId, astroDay.getDayPlanetResource());
            // The new day's adapter replaces the old one so the hour list and setHourByShift now
            // refer to this day.
            modify(simpleAdapter);
            activity.runOnUiThread(new UiDisplay());
            if(wasShown){
                activity.runOnUiThread(new StopWaitUploading());
            }
        }
    }
     /**
      * Runs a planet search over a date range through AdapterProvider.buildFromBetween. The result
      * goes to one of two lists depending on param: 0 fills the range dialog's between_list, 1
      * fills the action dialog's hours_action_list_view.
      */
     protected class FindBetween implements Runnable{
        Activity activity;
        Calendar searchDateBegin;
        Calendar searchDateEnd;
        Map<Integer,Boolean>check;
        int param;

        /**
         * check maps planet resource ids to true for the planets to search for; only entries with
         * value true count.
         */
        public FindBetween(Activity activity, Calendar searchDateBegin, Calendar searchDateEnd, Map<Integer,Boolean>check, int param){
            this.activity = activity;
            this.searchDateBegin = searchDateBegin;
            this.searchDateEnd = searchDateEnd;
            this.check = check;
            this.param = param;
        }

        @Override
        public void run() {
            // The wait dialog is shown before anything else here, so every exit path below also
            // posts StopWaitUploading.
            activity.runOnUiThread(new WaitUploading());

            // With no planet selected, the search ends after a toast, with no result list.
            if(!check.values().contains(true)){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,R.string.search_button_searching_no_checks,Toast.LENGTH_SHORT).show();
                    }
                });
                activity.runOnUiThread(new StopWaitUploading());
                return;
            }
            int searchType;
            View mainView = searchFragment.getView();
            RadioButton radioHours = (RadioButton)mainView.findViewById(R.id.radio_hours);
            RadioButton radioDays = (RadioButton)  mainView.findViewById(R.id.radio_days);
            RadioButton radioDaysAndHours = (RadioButton)  mainView.findViewById(R.id.radio_days_and_hours);
            RadioButton radioDaysOrHours = (RadioButton)  mainView.findViewById(R.id.radio_days_or_hours);

            // Derives searchType from the fragment's radio buttons: 0 for hours, 1 for days, 2 for
            // days and hours, 3 for days or hours. If none of them is checked, the else branch
            // leaves 4. Later checks override earlier ones, so if both days and days-or-hours were
            // checked the result would be 3.
            if(radioHours.isChecked()){
                searchType = 0;
            }else{
                searchType = 4;
            }
            if(radioDays.isChecked()){
                searchType=1;
            }
            if(radioDaysAndHours.isChecked()){
                searchType=2;
            }
            if(radioDaysOrHours.isChecked()){
                searchType=3;
            }

            Log.v(LOG_TAG,searchType+" ***** ");
            AdapterProvider adapterProvider = new AdapterProvider(activity, bodyTextColor);
            // The range search runs on this worker thread; only the adapter assignment is posted
            // to the UI thread.
            SimpleAdapter simpleAdapter = adapterProvider.buildFromBetween(searchDateBegin, searchDateEnd, check,
                    searchType, param);
            activity.runOnUiThread(new StopWaitUploading());
            Log.v(LOG_TAG,"In find between");
            // Any param other than 0 or 1 builds the adapter but shows it nowhere.
            if(param==0){
                activity.runOnUiThread(new UiDialogImplementation(simpleAdapter));
            }
            if(param==1){
                Log.v(LOG_TAG,"In param = 1 find between");
                activity.runOnUiThread(new UiListActionImplementation(simpleAdapter));
            }
        }
    }

    /**
     * Sets a range-search result on between_list; it depends on findBetweenDialogView having been
     * inflated by newFindBetweenDialogShow.
     */
    class UiDialogImplementation implements Runnable{
        SimpleAdapter simpleAdapter;
        public UiDialogImplementation(SimpleAdapter simpleAdapter){
            this.simpleAdapter = simpleAdapter;
        }
        @Override
        public void run() {
            ((ListView)findBetweenDialogView.findViewById(R.id.between_list)).setAdapter(simpleAdapter);
        }
    }

    /**
     * Sets a keyword-search result on hours_action_list_view inside chooseDialogView, which
     * buildDialogActionChoose assigns.
     */
    class UiListActionImplementation implements Runnable{
        SimpleAdapter simpleAdapter;
        public UiListActionImplementation(SimpleAdapter simpleAdapter){
            this.simpleAdapter = simpleAdapter;
        }
        @Override
        public void run() {
            Log.v(LOG_TAG,"In ui implementation");
            ((ListView)chooseDialogView.findViewById(R.id.hours_action_list_view)).setAdapter(simpleAdapter);
        }
    }

    /**
     * Must run on the UI thread since it builds and shows a dialog; workers post it with
     * runOnUiThread.
     */
    protected class WaitUploading implements Runnable{
        @Override
        public void run() {
            waitUploading = buildWaitLoadingDialog();
            waitUploading.show();
        }
    }
    /**
     * Dismisses only the dialog currently held in waitUploading.
     */
    protected class StopWaitUploading implements Runnable{
        @Override
        public void run() {
            waitUploading.dismiss();
        }
    }



    /**
     * Starts a forward same-planet search only when none of the five worker threads is alive;
     * otherwise the request is ignored.
     */
    public void nextCombinationStart(){
        if(noThreads()) {
            nextCombination = new Thread(new NextCombination(activity));
            nextCombination.start();
        }
    }

    public void prevCombinationStart(){
        if(noThreads()) {
            prevCombination = new Thread(new PrevCombination(activity));
            prevCombination.start();
        }
    }

    /**
     * Moves the selection one day forward by passing an off-screen calendar view with the shifted
     * date to MainDateChoose.
     */
    public void nextDay(){
        if(noThreads()) {
            mainDateChoose = new Thread(new MainDateChoose(activity, createShift(1)));
            mainDateChoose.start();
        }
    }

    public void prevDay(){
        if(noThreads()) {
            mainDateChoose = new Thread(new MainDateChoose(activity, createShift(-1)));
            mainDateChoose.start();
        }
    }


    /**
     * Builds a MaterialCalendarView that is never shown, only to carry a selected date into
     * MainDateChoose's view path. Calendar.add with DAY_OF_YEAR carries into the year, so shifting
     * the last day of a year by 1 selects day 1 of the next year.
     */
    private MaterialCalendarView createShift(int shift){
        MaterialCalendarView view = new MaterialCalendarView(activity);
        Calendar calendar = (Calendar) searchMainDate.clone();
        calendar.add(Calendar.DAY_OF_YEAR,shift);
        // Calendar months run from 0 and CalendarDay months from 1, hence the + 1. For example,
        // Calendar.MONTH 0 becomes CalendarDay month 1.
        view.setDateSelected(CalendarDay.from(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH)),true);
        return view;

    }


    /**
     * Shows the current day's 24 hours; param 0 gives the ListView id 0, which routes taps to the
     * first case of onItemClick.
     */
    public void mainIntervalHourListShow(){
        if(noThreads()) {
            hourListDialog = buildDialogListView(searchMainHourListAdapter, 0);
            hourListDialog.show();
            // getButton is only useful after show, so styling follows the show call and is skipped
            // if the button is missing.
            Button button = hourListDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null) {
                button.setBackgroundResource(R.color.dialogBackground);
                button.setTextColor(bodyTextColor);
                button.setShadowLayer(20, 0, 0, bodyTextColor);
            }
        }
    }

    /**
     * buildDialogDateChoose() opens the wdullaer date picker itself and returns null, so in that
     * path nothing is shown or styled here; the chosen date arrives through onDateChangedListener.
     */
    public void mainDateChooseShow(){
        if(noThreads()) {
            AlertDialog alertDialog = buildDialogDateChoose();
            if(alertDialog!=null) {
                alertDialog.show();
                Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (cancel != null) {
                    cancel.setBackgroundResource(R.color.dialogBackground);
                    cancel.setTextColor(bodyTextColor);
                    cancel.setShadowLayer(20, 0, 0, bodyTextColor);
                }
                Button ok = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (ok != null) {
                    ok.setBackgroundResource(R.color.dialogBackground);
                    ok.setTextColor(bodyTextColor);
                    ok.setShadowLayer(20, 0, 0, bodyTextColor);
                }
            }
        }
    }

    public void dateBeginChooseShow(View findView){
        Log.v(LOG_TAG,"DATE BEGIN SHOW DIALOG");

    }

    public void dateEndChooseShow(View findView) {
    }

    /**
     * Checkbox state is read from the range dialog at tap time, and the shared searchDateBegin and
     * searchDateEnd objects are passed by reference to the worker.
     */
    public void findBetweenListShow(){
        if(noThreads()){
            findBetween = new Thread(new FindBetween(activity, searchDateBegin, searchDateEnd, getCheck(findBetweenDialogView), 0));
            findBetween.start();
        }
    }

    /**
     * Inflates a new range-search view on every call, so checkboxes start unchecked each time
     * while the date range fields persist. The view is kept in findBetweenDialogView for getCheck
     * and UiDialogImplementation.
     */
    public void newFindBetweenDialogShow(){
        findBetweenDialogView = View.inflate(activity,R.layout.find_between_dialog,null);
        findBetweenDialogView.findViewById(R.id.find_between_dialog_first_separator).setBackgroundColor(bodyTextColor);
        findBetweenDialogView.findViewById(R.id.find_between_dialog_second_separator).setBackgroundColor(bodyTextColor);
        findBetweenDialogView.findViewById(R.id.find_between_dialog_third_separator).setBackgroundColor(bodyTextColor);

        // A single enabled state mapped to bodyTextColor tints every planet checkbox in the text
        // colour.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled} //enabled
                },
                new int[] {bodyTextColor}
        );

        ((AppCompatCheckBox)findBetweenDialogView.findViewById(R.id.search_checkbox_moon)).setSupportButtonTintList(colorStateList);
        ((AppCompatCheckBox)findBetweenDialogView.findViewById(R.id.search_checkbox_mars)).setSupportButtonTintList(colorStateList);
        ((AppCompatCheckBox)findBetweenDialogView.findViewById(R.id.search_checkbox_mercury)).setSupportButtonTintList(colorStateList);
        ((AppCompatCheckBox)findBetweenDialogView.findViewById(R.id.search_checkbox_jupiter)).setSupportButtonTintList(colorStateList);
        ((AppCompatCheckBox)findBetweenDialogView.findViewById(R.id.search_checkbox_venus)).setSupportButtonTintList(colorStateList);
        ((AppCompatCheckBox)findBetweenDialogView.findViewById(R.id.search_checkbox_saturn)).setSupportButtonTintList(colorStateList);
        ((AppCompatCheckBox)findBetweenDialogView.findViewById(R.id.search_checkbox_sun)).setSupportButtonTintList(colorStateList);

        // Start search runs findBetweenListShow, which uses param 0; taps on the resulting
        // between_list rows go to onItemClick's between_list case.
        Button startSearch = (Button)findBetweenDialogView.findViewById(R.id.start_search);

        startSearch.setTextColor(bodyTextColor);
        startSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    findBetweenListShow();
            }
        });

        ((ListView)findBetweenDialogView.findViewById(R.id.between_list)).setOnItemClickListener(this);

        PlanetStandardization planetStandardization = new PlanetStandardization(activity);
        planetStandardization.standardize(findBetweenDialogView,bodyTextColor);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing date-format preference falls back to dd.MM.yyyy.
        SimpleDateFormat sdf = new SimpleDateFormat(prefs.getString(DATE_FORMAT, DATE_FORMAT_DEFAULT), Locale.ENGLISH);


        TextView begin = (TextView)findBetweenDialogView.findViewById(R.id.search_find_begin_date);
        TextView end = (TextView)findBetweenDialogView.findViewById(R.id.search_find_end_date);

        // The date area opens the range calendar, whose Select button writes the new bounds into
        // this view's TextViews and into the shared range fields.
        findBetweenDialogView.findViewById(R.id.search_find_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildDialogDateChoose(view,searchDateBegin,searchDateEnd);
            }
        });

        // The shown range always starts from the current field values, so a range picked earlier
        // is shown again on the next opening.
        begin.setText(sdf.format(searchDateBegin.getTime()));
        end.setText(sdf.format(searchDateEnd.getTime()));

        begin.setTextColor(bodyTextColor);
        end.setTextColor(bodyTextColor);
        ((TextView)findBetweenDialogView.findViewById(R.id.search_find_separator_date)).setTextColor(bodyTextColor);


        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
        builder.setCancelable(true);
        builder.setView(findBetweenDialogView);

        // The close button is bound after show and dismisses through the searchBetweenDialog
        // field, which this call has just replaced.
        searchBetweenDialog = builder.create();
        searchBetweenDialog.show();

        Button endButton = (Button)findBetweenDialogView.findViewById(R.id.close_button);
        endButton.setTextColor(bodyTextColor);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchBetweenDialog.dismiss();
            }
        });

    }


    /**
     * Builds and shows the action dialog; the close button lookup needs chooseDialogView, which
     * buildDialogActionChoose assigns, so it must come after that call.
     */
    public void actionChooseShow(){
        if(noThreads()) {
            chooseDialog = buildDialogActionChoose();
            chooseDialog.show();

            Button closeButton = (Button) chooseDialogView.findViewById(R.id.close_button);
            closeButton.setTextColor(bodyTextColor);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseDialog.dismiss();
                }
            });
        }
    }

    /**
     * Range picker for the search dialog. The begin and end parameters are the Calendar objects
     * that get updated in place, and view is the range dialog whose date TextViews are rewritten
     * on Select.
     */
    public void buildDialogDateChoose(final View view, final Calendar searchDateBegin, final Calendar searchDateEnd){
        AlertDialog.Builder builder=new AlertDialog.Builder(activity, R.style.MyDialogTheme);
        // With non-null bounds, buildChooseCalendar returns a LinearLayout whose only child is the
        // range calendar.
        final LinearLayout linearLayout = (LinearLayout)buildChooseCalendar(searchDateBegin,searchDateEnd);

        linearLayout.setBackgroundResource(R.color.dialogBackground);
        builder.setView(linearLayout);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Child 0 is the MaterialCalendarView that buildChooseCalendar added.
                MaterialCalendarView materialCalendarView = (MaterialCalendarView) linearLayout.getChildAt(0);
                materialCalendarView.setBackgroundResource(R.color.calendarViewBackground);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SimpleDateFormat sdf = new SimpleDateFormat(prefs.getString(DATE_FORMAT, DATE_FORMAT_DEFAULT), Locale.ENGLISH);



                // The selection is kept in calendarDays so the next opening of the range calendar
                // shows it again.
                calendarDays = materialCalendarView.getSelectedDates();
                // With fewer than two selected days, the texts and the range stay as they were and
                // the dialog just closes.
                if(calendarDays.size()>=2){

                    Date begin;
                    Date end;


                    // Orders the first and last selected days so begin is never after end,
                    // whatever order the list comes in; both become noon in the device's default
                    // zone.
                    if(calendarDays.get(0).isBefore(calendarDays.get(calendarDays.size()-1))){
                        begin = DateTimeUtils.toDate(calendarDays.get(0).getDate().atTime(LocalTime.of(12, 0)).atZone(ZoneId.systemDefault()).toInstant());
                        end = DateTimeUtils.toDate(calendarDays.get(calendarDays.size()-1).getDate().atTime(LocalTime.of(12, 0)).atZone(ZoneId.systemDefault()).toInstant());
                    }else{
                        begin = DateTimeUtils.toDate(calendarDays.get(calendarDays.size()-1).getDate().atTime(LocalTime.of(12, 0)).atZone(ZoneId.systemDefault()).toInstant());
                        end = DateTimeUtils.toDate(calendarDays.get(0).getDate().atTime(LocalTime.of(12, 0)).atZone(ZoneId.systemDefault()).toInstant());
                    }





                    String beginString = sdf.format(begin);
                    TextView beginHolder = (TextView)view.findViewById(R.id.search_find_begin_date);
                    beginHolder.setText(beginString);
                    // setTime changes the caller's Calendar in place; from
                    // newFindBetweenDialogShow these are the searchDateBegin and searchDateEnd
                    // fields that FindBetween later reads.
                    searchDateBegin.setTime(begin);


                    String endString = sdf.format(end);
                    TextView endHolder = (TextView)view.findViewById(R.id.search_find_end_date);
                    endHolder.setText(endString);
                    searchDateEnd.setTime(end);

                }
                dialog.dismiss();
            }
        });

        AlertDialog  simpleDialog = builder.create();
        simpleDialog.show();

        // Both buttons are styled after show, the only point at which getButton returns them.
        Button button = simpleDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(button!=null){

            button.setBackgroundResource(R.color.dialogBackground);
            button.setShadowLayer(20,0,0,bodyTextColor);
            button.setTextColor(bodyTextColor);
        }
        button = simpleDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(button!=null){
            button.setBackgroundResource(R.color.dialogBackground);
            button.setShadowLayer(20,0,0,bodyTextColor);
            button.setTextColor(bodyTextColor);
        }
    }

    /**
     * Receives the wdullaer picker's date. monthOfYear uses the same zero-based numbering as
     * Calendar.MONTH, so it is set directly. The time of day stays at the moment of the tap, and
     * the worker starts only if noThreads allows it.
     */
    private DatePickerDialog.OnDateSetListener onDateChangedListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            if(noThreads()){
                mainDateChoose = new Thread(new MainDateChoose(activity,calendar.getTime()));
                mainDateChoose.start();
            }
        }
    };



    /**
     * Main-date picker entry point used by mainDateChooseShow.
     */
    public AlertDialog buildDialogDateChoose(){
        AlertDialog.Builder builder=new AlertDialog.Builder(activity, R.style.MyDialogTheme);
        final LinearLayout linearLayout = (LinearLayout)buildChooseCalendar(null,null);
        // buildChooseCalendar returns null after showing its own date picker when begin is null,
        // and that null is returned so the caller shows no dialog.
        if(linearLayout==null){
            return null;
        }else {
            linearLayout.setBackgroundResource(R.color.dialogBackground);
            builder.setView(linearLayout);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Select hands the calendar view to MainDateChoose on a worker, if no worker is
            // running; the dialog closes either way.
            builder.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MaterialCalendarView materialCalendarView = (MaterialCalendarView) linearLayout.getChildAt(0);
                    if (noThreads()) {
                        mainDateChoose = new Thread(new MainDateChoose(activity, materialCalendarView));
                        mainDateChoose.start();
                    }
                    dialog.dismiss();
                }
            });
            return builder.create();
        }

    }

    /**
     * Two modes chosen by begin. With null begin it shows the wdullaer date picker seeded from
     * searchMainDate, with the result delivered to onDateChangedListener, and returns null.
     * Otherwise it returns a range-selection MaterialCalendarView inside a LinearLayout.
     */
    public View buildChooseCalendar(Calendar begin, Calendar end){


        if(begin==null){
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(onDateChangedListener,
                    searchMainDate.get(Calendar.YEAR),
                    searchMainDate.get(Calendar.MONTH),
                    searchMainDate.get(Calendar.DAY_OF_MONTH)
            );
            datePickerDialog.setScrollOrientation(DatePickerDialog.ScrollOrientation.HORIZONTAL);
            datePickerDialog.setThemeDark(true);
            datePickerDialog.show(activity.getFragmentManager(), "sd");
            return null;
        }else {
            // Range mode: the view spans the width, uses the accent colour for selection, and
            // allows a range to be selected.
            MaterialCalendarView materialCalendarView = new MaterialCalendarView(activity);
            materialCalendarView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ));
            materialCalendarView.setLeftArrow(R.drawable.ic_left);
            materialCalendarView.setRightArrow(R.drawable.ic_right);
            materialCalendarView.setSelectionColor(activity.getResources().getColor(R.color.colorAccent));
            materialCalendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);

            // A previous selection takes priority; otherwise the two endpoints given are
            // preselected, with Calendar months shifted by 1 for CalendarDay.
            if (calendarDays != null) {
                for (CalendarDay calendarDay : calendarDays) {
                    materialCalendarView.setDateSelected(calendarDay, true);
                }
            } else {
                materialCalendarView.setDateSelected(CalendarDay.from(begin.get(Calendar.YEAR), begin.get(Calendar.MONTH) + 1, begin.get(Calendar.DAY_OF_MONTH)), true);
                materialCalendarView.setDateSelected(CalendarDay.from(end.get(Calendar.YEAR), end.get(Calendar.MONTH) + 1, end.get(Calendar.DAY_OF_MONTH)), true);
            }

            materialCalendarView.setHeaderTextAppearance(R.style.DatePickerTextStyle);
            materialCalendarView.setDateTextAppearance(R.style.DatePickerTextStyle);
            materialCalendarView.setWeekDayTextAppearance(R.style.DatePickerTextStyle);


            // Limits the range calendar to one year before and one year after today, with weeks
            // starting on Monday. For example, Calendar.MONTH 2 gives CalendarDay month 3 for both
            // limits.
            Calendar calendar = Calendar.getInstance();
            materialCalendarView.state().edit()
                    .setMinimumDate(CalendarDay.from(calendar.get(Calendar.YEAR)-1, calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH)))
                    .setMaximumDate(CalendarDay.from(calendar.get(Calendar.YEAR)+1, calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH)))
                    .setFirstDayOfWeek(DayOfWeek.MONDAY)
                    .commit();

            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.addView(materialCalendarView);

            return linearLayout;
        }
    }

    /**
     * param becomes the ListView's id, which is how onItemClick later knows which list was tapped.
     */
    public AlertDialog buildDialogListView(SimpleAdapter adapter, int param){
        AlertDialog.Builder builder=new AlertDialog.Builder(activity, R.style.MyDialogTheme);
        View view = buildClickableListView(adapter, param);

        view.setBackgroundResource(R.color.dialogBackground);
        builder.setView(view);
        builder.setCancelable(true)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    public View buildClickableListView(SimpleAdapter adapter, int param){
        ListView lv = new ListView(activity);
        lv.setAdapter(adapter);
        // The hour list is built with param 0, so its rows reach case 0 in onItemClick.
        lv.setId(param);
        // The list is fixed at 360 dp tall inside the dialog.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,360f,activity.getResources().getDisplayMetrics());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        lv.setOnItemClickListener(this);
        lv.setLayoutParams(params);

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.addView(lv);
        return linearLayout;
    }

    /**
     * Routes taps by ListView id. The hour list, range results and action results each re-select
     * an hour and redraw. The five keyword tabs instead start a 10-day search whose results fill
     * the action list.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        int id = adapterView.getId();
            TextView textView;
            switch (id) {
                // A tap in the current day's hour list: position i is zero-based, so the hour
                // number is i + 1 and the day stays the same.
                case 0:
                    textView = (TextView) view.findViewById(R.id.list_hour_planet_text);
                    String hourPlanet = textView.getText().toString();
                    textView = (TextView) view.findViewById(R.id.list_interval_time_text);
                    String hourInterval = textView.getText().toString();
                    textView = (TextView) view.findViewById(R.id.list_hour_begin_date);
                    String hourBeginDate = textView.getText().toString();


                    Map<String, Object> hashMap;

                    // The day planet id is taken from the planet id of the list's first hour.
                    hashMap = (Map<String, Object>) searchMainHourListAdapter.getItem(0);
                    int dayPlanetId = (int) hashMap.get(HOUR_PLANET_ID);


                    modify(searchDayPlanet, hourPlanet, searchMainDateString,
                            hourInterval, i + 1,
                            searchMainDate, parseDateAndIntervalStringsToCalendar(hourBeginDate,hourInterval),
                            Integer.parseInt(((TextView) view.findViewById(R.id.list_hour_planet_id)).getText().toString()),
                            dayPlanetId
                    );

                    // Here the state changes on the UI thread, so display runs directly and the
                    // hour list closes.
                    display();
                    hourListDialog.dismiss();
                    break;
                // A tap on a range-search row may select another day. The row carries its own day
                // date, hour number and planet ids.
                case R.id.between_list:
                    textView = (TextView) view.findViewById(R.id.list_hour_planet_text);
                    hourPlanet = textView.getText().toString();
                    textView = (TextView) view.findViewById(R.id.list_day_planet);
                    String dayPlanet = textView.getText().toString();
                    textView = (TextView) view.findViewById(R.id.list_interval_time_text);

                    hourInterval = textView.getText().toString();
                    textView = (TextView) view.findViewById(R.id.list_hour_begin_date);
                    hourBeginDate = textView.getText().toString();
                    // The row's hour begin date is standardized before it is parsed together with
                    // the interval.
                    String beginDate = new DateStandardization(activity).standardize(hourBeginDate);

                    textView = (TextView) view.findViewById(R.id.list_day_main_date);
                    String dateDayString = textView.getText().toString();
                    textView = (TextView) view.findViewById(R.id.list_hour_parent_number);
                    int hourNumber = Integer.parseInt(textView.getText().toString());
                    // The row's day date text is parsed as dd.MM.yyyy into the new searchMainDate.
                    Calendar main = parseDateStringToCalendar(dateDayString);
                    modify(dayPlanet, hourPlanet, dateDayString, hourInterval, hourNumber,
                            main, parseDateAndIntervalStringsToCalendar(beginDate,hourInterval),
                            Integer.parseInt(((TextView) view.findViewById(R.id.list_hour_planet_id)).getText().toString()),
                            Integer.parseInt(((TextView) view.findViewById(R.id.list_day_planet_id)).getText().toString())
                    );

                    // The hour list is rebuilt for the row's day so that later hour shifts and the
                    // hour list match it; this provide call runs on the UI thread.
                    SharedParameters sharedParameters = new SharedParameters(activity);
                    AstroDay astroDay = AstroDayProvider.provide(main, sharedParameters.lat, sharedParameters.lng, activity,true);
                    AdapterProvider adapterProvider = new AdapterProvider(activity, bodyTextColor);

                    SimpleAdapter simpleAdapter = adapterProvider.buildFromAstroDay(astroDay);
                    modify(simpleAdapter);
                    display();
                    searchBetweenDialog.dismiss();
                    break;
                // A tap on a keyword-search result row, handled like a range-search row but
                // closing the action dialog.
                case R.id.hours_action_list_view:
                    textView = (TextView) view.findViewById(R.id.list_day_planet);
                    String actionDayPlanet = textView.getText().toString();
                    textView = (TextView) view.findViewById(R.id.list_hour_planet_text);
                    String actionHourPlanet = textView.getText().toString();
                    String mainDateText = ((TextView) view.findViewById(R.id.list_day_main_date)).getText().toString();
                    String actionInterval = ((TextView) view.findViewById(R.id.list_interval_time_text)).getText().toString();
                    int newHourNumber = Integer.parseInt(((TextView) view.findViewById(R.id.list_hour_parent_number)).getText().toString());
                    String startDateText = ((TextView) view.findViewById(R.id.list_hour_begin_date)).getText().toString();
                    startDateText = new DateStandardization(activity).standardize(startDateText);
                    Calendar customMainDate = parseDateStringToCalendar(mainDateText);
                    modify(actionDayPlanet, actionHourPlanet, mainDateText,
                            actionInterval, newHourNumber,
                            customMainDate, parseDateAndIntervalStringsToCalendar(startDateText,actionInterval),
                            Integer.parseInt(((TextView) view.findViewById(R.id.list_hour_planet_id)).getText().toString()),
                            Integer.parseInt(((TextView) view.findViewById(R.id.list_day_planet_id)).getText().toString())
                    );
                    SharedParameters customDayParameters = new SharedParameters(activity);
                    AstroDay customAstroDay = AstroDayProvider.provide(customMainDate, customDayParameters.lat, customDayParameters.lng, activity,true);
                    AdapterProvider customDayAdapterProvider = new AdapterProvider(activity, bodyTextColor);

                    SimpleAdapter customDayAdapter = customDayAdapterProvider.buildFromAstroDay(customAstroDay);
                    modify(customDayAdapter);
                    display();
                    chooseDialog.dismiss();
                    break;
                // A tap on a keyword in any of the five tabs maps its hidden keyword id to a
                // planet resource id, which becomes the only entry of the search's check map.
                case R.id.action_list_tab1:
                case R.id.action_list_tab2:
                case R.id.action_list_tab3:
                case R.id.action_list_tab4:
                case R.id.action_list_tab5:
                    int keywordListId = Integer.parseInt((((TextView) view.findViewById(R.id.keyword_list_id)).getText()).toString());
                    KeywordsDescriptions keywordsDescriptions = new KeywordsDescriptions(activity);
                    int planetResourceId = keywordsDescriptions.getPlanetResourceIdFromKeyword(keywordListId);
                    Map<Integer,Boolean>map = new HashMap<>();
                    map.put(planetResourceId,true);

                    if(noThreads()){
                        // Searches from the current time at the place over the next 10 days; param
                        // 1 sends the result to the action dialog's hour list.
                        Calendar dateBegin = new com.soldanex.mobile.astroclock.Core.LocalTime(activity).getLocalTime();
                        Calendar dateEnd = (Calendar) dateBegin.clone();
                        Log.v(LOG_TAG,"****"+new SimpleDateFormat("dd.MM.yyyy HH:mm").format(dateBegin.getTime()));

                        dateEnd.add(Calendar.DAY_OF_YEAR,10);
                        findByAction = new Thread(new FindBetween(activity, dateBegin, dateEnd, map, 1));
                        findByAction.start();
                    }
                    break;

            }

        }



    /**
     * Moves the selection within the current day by shift hours using the hour-list adapter's
     * maps. A result outside the day is ignored, for example hour 24 with shift +1 gives index 24
     * and returns without change.
     */
    public void setHourByShift(int shift){
        int hour = searchHourNumber-1;
        hour+=shift;
        if(hour<0 || hour > 23){
            return;
        }
        Map<String, Object> hashMap;

        hashMap = (Map<String, Object>) searchMainHourListAdapter.getItem(hour);
        String hourPlanet = (String)hashMap.get(HOUR_PLANET);
        String hourInterval = (String)hashMap.get(HOUR_INTERVAL);
        String hourBeginDate = (String)hashMap.get(HOUR_BEGIN_DATE);
        int hourPlanetId = (int)hashMap.get(HOUR_PLANET_ID);

        // The first row's planet id serves as the day planet id, as in onItemClick's hour-list
        // case.
        hashMap = (Map<String, Object>) searchMainHourListAdapter.getItem(0);
        int dayPlanetId = (int)hashMap.get(HOUR_PLANET_ID);

        // hour + 1 turns the zero-based index back into the one-based hour number that modify
        // expects.
        modify(searchDayPlanet, hourPlanet, searchMainDateString, hourInterval, hour+1 ,
                searchMainDate, parseDateAndIntervalStringsToCalendar(hourBeginDate,hourInterval), hourPlanetId, dayPlanetId);

        display();
    }



    /**
     * True only when none of the five worker slots holds a live thread; every worker start and
     * several dialogs check it.
     */
    public boolean noThreads(){
        // The non-short-circuit & evaluates all five isAlive calls, but the result is the same as
        // with &&.
        return (!prevCombination.isAlive()&
                !nextCombination.isAlive() &
                !mainDateChoose.isAlive()&
                !findBetween.isAlive() &
                !findByAction.isAlive());
    }


    /**
     * Builds the planet selection for FindBetween. Keys are the planets' name string ids and
     * values are always true; unchecked planets are left out, so an empty map means nothing is
     * selected.
     */
    public Map<Integer,Boolean> getCheck(View view){
        Map<Integer,Boolean> check = new HashMap<>();

        buildCheckItem(check,(AppCompatCheckBox)view.findViewById(R.id.search_checkbox_moon), R.string.moon);
        buildCheckItem(check,(AppCompatCheckBox)view.findViewById(R.id.search_checkbox_mars),R.string.mars);
        buildCheckItem(check,(AppCompatCheckBox)view.findViewById(R.id.search_checkbox_mercury),R.string.mercury);
        buildCheckItem(check,(AppCompatCheckBox)view.findViewById(R.id.search_checkbox_jupiter),R.string.jupiter);
        buildCheckItem(check,(AppCompatCheckBox)view.findViewById(R.id.search_checkbox_venus),R.string.venus);
        buildCheckItem(check,(AppCompatCheckBox)view.findViewById(R.id.search_checkbox_saturn),R.string.saturn);
        buildCheckItem(check,(AppCompatCheckBox)view.findViewById(R.id.search_checkbox_sun),R.string.sun);

        return check;
    }

    /**
     * Adds id only when the box is checked; nothing is put for unchecked boxes.
     */
    public void buildCheckItem(Map<Integer, Boolean>map, CheckBox checkBox, int id ){
        if(checkBox.isChecked()){
            map.put(id,true);
        }
    }


    /**
     * Parses dd.MM.yyyy text split on dots. For example, "09.04.yyyy"-shaped text gives day 9 and
     * Calendar month 3. Text that is not in that shape throws from the split indexing or parseInt.
     */
    public Calendar parseDateStringToCalendar(String date){
        String[]dateParts = date.split("\\.");
        int day = Integer.parseInt(dateParts[0]);
        int month = Integer.parseInt(dateParts[1])-1;
        int year = Integer.parseInt(dateParts[2]);
        com.soldanex.mobile.astroclock.Core.LocalTime localTime = new com.soldanex.mobile.astroclock.Core.LocalTime(activity);
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        // Only the date fields are set, so the time of day keeps the values from getInstance; the
        // place's time zone from LocalTime is then assigned.
        calendar.set(year,month,day);
        calendar.setTimeZone(localTime.getLocalTimeZone());
        return calendar;
    }

    /**
     * Combines dd.MM.yyyy date text with the start time of an interval text to give the start of
     * an hour in the place's time zone.
     */
    public Calendar parseDateAndIntervalStringsToCalendar(String date, String interval){
        String[]dateParts = date.split("\\.");
        int day = Integer.parseInt(dateParts[0]);
        int month = Integer.parseInt(dateParts[1])-1;

        // The interval is standardized first so the hour and minute can be read from it.
        String standardInterval =  new TimeStandardization(activity).standardizeInterval(interval);


        int year = Integer.parseInt(dateParts[2]);

        // Only the part before the first colon and the digits after it are used. If the
        // standardized text were "07:15 - 08:20", the split gives "07", "15 - 08" and "20", and
        // cutting at the first space gives hour 7, minute 15.
        dateParts = standardInterval.split(":");
        int hour = Integer.parseInt(dateParts[0]);
        int minute = Integer.parseInt(dateParts[1].split(" ")[0]);

        com.soldanex.mobile.astroclock.Core.LocalTime localTime = new com.soldanex.mobile.astroclock.Core.LocalTime(activity);
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.set(year,month,day,hour,minute,0);
        calendar.setTimeZone(localTime.getLocalTimeZone());
        return calendar;
    }


    /**
     * Posted by workers so display, which touches views, runs on the UI thread.
     */
    class UiDisplay implements Runnable{
        @Override
        public void run() {
            display();
        }
    }


    /**
     * Keeps the inflated tab view in chooseDialogView so the close button and keyword-search
     * results can be found later; the cast needs the layout's root to be a LinearLayout.
     */
    public AlertDialog buildDialogActionChoose(){
        AlertDialog.Builder builder=new AlertDialog.Builder(activity, R.style.MyDialogTheme);

        View view = buildTabLayout();

        chooseDialogView = (LinearLayout) view;
        builder.setView(view);
        builder.setCancelable(true);

        return builder.create();
    }



    /**
     * Inflates the action dialog with five tabs. Each tab is a ListView filled by AdapterProvider
     * and wired to this class's onItemClick, which handles the tab ids and hours_action_list_view.
     */
    public View buildTabLayout(){
        View view = View.inflate(activity,R.layout.dialog_action_choose,null);
        AdapterProvider adapterProvider = new AdapterProvider(activity,bodyTextColor);

        TabHost tabHost = (TabHost) view.findViewById(R.id.tabhost);
        // setup must run before addTab on a TabHost that is inflated from a layout.
        tabHost.setup();

        // A 0 dp margin, so the indicator labels get no margins; the other values are dp converted
        // to pixels for the current screen.
        int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0f,activity.getResources().getDisplayMetrics());
        int indicatorPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2f,activity.getResources().getDisplayMetrics());
        int tab3Width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,35f,activity.getResources().getDisplayMetrics());
        int tab2Width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25f,activity.getResources().getDisplayMetrics());
        int tab1Width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,13f,activity.getResources().getDisplayMetrics());

        ((ListView)view.findViewById(R.id.hours_action_list_view)).setOnItemClickListener(this);

        TabHost.TabSpec spec;
        LinearLayout tabIndicator;
        TextView indicatorText;
        LinearLayout.LayoutParams params;

        spec = tabHost.newTabSpec("tab1");
        spec.setIndicator(activity.getResources().getString(R.string.dialog_tab_text_own));
        spec.setContent(R.id.action_list_tab1);
        tabHost.addTab(spec);
        // The indicator for each tab is taken by position in the TabWidget, so the tab order here
        // decides which indicator gets which width.
        tabIndicator = (LinearLayout)tabHost.getTabWidget().getChildAt(0);
        tabIndicator.setPadding(indicatorPadding,indicatorPadding,indicatorPadding,indicatorPadding);
        params = (LinearLayout.LayoutParams)tabIndicator.getLayoutParams();
        params.width = tab1Width;
        tabIndicator.setLayoutParams(params);
        // Child 1 of each indicator is used as its title TextView, set to 8 sp in the body colour.
        indicatorText = (TextView)tabIndicator.getChildAt(1);
        indicatorText.setTextSize(8);
        indicatorText.setTextColor(bodyTextColor);
        params = (LinearLayout.LayoutParams)indicatorText.getLayoutParams();
        params.setMargins(leftMargin,leftMargin,leftMargin,leftMargin);
        indicatorText.setLayoutParams(params);
        ((ListView)view.findViewById(R.id.action_list_tab1)).setAdapter(adapterProvider.getTab1Adapter());
        ((ListView)view.findViewById(R.id.action_list_tab1)).setOnItemClickListener(this);
        
        spec = tabHost.newTabSpec("tab2");
        spec.setIndicator(activity.getResources().getString(R.string.dialog_tab_text_relationships));
        spec.setContent(R.id.action_list_tab2);
        tabHost.addTab(spec);
        tabIndicator = (LinearLayout)tabHost.getTabWidget().getChildAt(1);
        tabIndicator.setPadding(indicatorPadding,indicatorPadding,indicatorPadding,indicatorPadding);
        params = (LinearLayout.LayoutParams)tabIndicator.getLayoutParams();
        params.width = tab2Width;
        tabIndicator.setLayoutParams(params);
        indicatorText = (TextView)tabIndicator.getChildAt(1);
        indicatorText.setTextSize(8);
        indicatorText.setTextColor(bodyTextColor);
        params = (LinearLayout.LayoutParams)indicatorText.getLayoutParams();
        params.setMargins(leftMargin,leftMargin,leftMargin,leftMargin);
        indicatorText.setLayoutParams(params);
        ((ListView)view.findViewById(R.id.action_list_tab2)).setAdapter(adapterProvider.getTab2Adapter());
        ((ListView)view.findViewById(R.id.action_list_tab2)).setOnItemClickListener(this);

        spec = tabHost.newTabSpec("tab3");
        spec.setIndicator(activity.getResources().getString(R.string.dialog_tab_text_action));
        spec.setContent(R.id.action_list_tab3);
        tabHost.addTab(spec);
        tabIndicator = (LinearLayout)tabHost.getTabWidget().getChildAt(2);
        tabIndicator.setPadding(indicatorPadding,indicatorPadding,indicatorPadding,indicatorPadding);

        params = (LinearLayout.LayoutParams)tabIndicator.getLayoutParams();
        params.width = tab3Width;
        tabIndicator.setLayoutParams(params);

        indicatorText = (TextView)tabIndicator.getChildAt(1);
        indicatorText.setTextSize(8);
        indicatorText.setTextColor(bodyTextColor);
        params = (LinearLayout.LayoutParams)indicatorText.getLayoutParams();
        params.setMargins(leftMargin,leftMargin,leftMargin,leftMargin);
        indicatorText.setLayoutParams(params);
        ((ListView)view.findViewById(R.id.action_list_tab3)).setAdapter(adapterProvider.getTab3Adapter());
        ((ListView)view.findViewById(R.id.action_list_tab3)).setOnItemClickListener(this);
        
        // Tabs 4 and 5 keep their indicators' default width; only padding and text are adjusted.
        spec = tabHost.newTabSpec("tab4");
        spec.setIndicator(activity.getResources().getString(R.string.dialog_tab_text_diet));
        spec.setContent(R.id.action_list_tab4);
        tabHost.addTab(spec);
        tabIndicator = (LinearLayout)tabHost.getTabWidget().getChildAt(3);
        tabIndicator.setPadding(indicatorPadding,indicatorPadding,indicatorPadding,indicatorPadding);
        indicatorText = (TextView)tabIndicator.getChildAt(1);
        indicatorText.setTextSize(8);
        indicatorText.setTextColor(bodyTextColor);
        params = (LinearLayout.LayoutParams)indicatorText.getLayoutParams();
        params.setMargins(leftMargin,leftMargin,leftMargin,leftMargin);
        indicatorText.setLayoutParams(params);
        ((ListView)view.findViewById(R.id.action_list_tab4)).setAdapter(adapterProvider.getTab4Adapter());
        ((ListView)view.findViewById(R.id.action_list_tab4)).setOnItemClickListener(this);
        
        spec = tabHost.newTabSpec("tab5");
        spec.setIndicator(activity.getResources().getString(R.string.dialog_tab_text_colors));
        spec.setContent(R.id.action_list_tab5);
        tabHost.addTab(spec);
        tabIndicator = (LinearLayout)tabHost.getTabWidget().getChildAt(4);
        tabIndicator.setPadding(indicatorPadding,indicatorPadding,indicatorPadding,indicatorPadding);
        indicatorText = (TextView)tabIndicator.getChildAt(1);
        indicatorText.setTextSize(8);
        indicatorText.setTextColor(bodyTextColor);
        params = (LinearLayout.LayoutParams)indicatorText.getLayoutParams();
        params.setMargins(leftMargin,leftMargin,leftMargin,leftMargin);
        indicatorText.setLayoutParams(params);
        ((ListView)view.findViewById(R.id.action_list_tab5)).setAdapter(adapterProvider.getTab5Adapter());
        ((ListView)view.findViewById(R.id.action_list_tab5)).setOnItemClickListener(this);

        // Tints every tab background with the body colour using LIGHTEN blending.
        TabWidget childTabWidget = tabHost.getTabWidget();
        for (int i = 0; i < childTabWidget.getChildCount(); i++) {

            childTabWidget.getChildAt(i)
                    .getBackground().setColorFilter(bodyTextColor, PorterDuff.Mode.LIGHTEN);
        }

        view.findViewById(R.id.dialog_action_choose_first_separator).setBackgroundColor(bodyTextColor);
        view.findViewById(R.id.dialog_action_choose_second_separator).setBackgroundColor(bodyTextColor);

        return view;
    }


    /**
     * Shows the reminder dialog only while no worker thread is running, then styles its buttons
     * after show.
     */
    public void setAlarmShow(){
        if(noThreads()) {
            AlertDialog alarmDialog = buildSetAlarmDialog();
            alarmDialog.show();
            Button cancel = alarmDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancel != null) {
                cancel.setBackgroundResource(R.color.dialogBackground);
                cancel.setTextColor(bodyTextColor);
                cancel.setShadowLayer(20, 0, 0, bodyTextColor);
            }
            Button ok = alarmDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok != null) {
                ok.setBackgroundResource(R.color.dialogBackground);
                ok.setTextColor(bodyTextColor);
                ok.setShadowLayer(20, 0, 0, bodyTextColor);
            }
        }
    }

    /**
     * Builds the reminder dialog. On Set it reads the lead minutes and message, computes the
     * reminder time from the selected hour's start, rejects times already past, and hands the
     * result to ReminderSetter.
     */
    public AlertDialog buildSetAlarmDialog(){
        final View mainView = View.inflate(activity,R.layout.set_reminder_dialog,null);

        ((TextView)mainView.findViewById(R.id.reminder_setting)).setTextColor(bodyTextColor);
        ((TextView)mainView.findViewById(R.id.notify_before)).setTextColor(bodyTextColor);
        ((TextView)mainView.findViewById(R.id.notification_text)).setTextColor(bodyTextColor);
        ((TextView)mainView.findViewById(R.id.min)).setTextColor(bodyTextColor);

        // The message field's background is cast to GradientDrawable, so the layout must give it a
        // shape drawable; its stroke is 1 dp in the body colour.
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1f,activity.getResources().getDisplayMetrics());
        GradientDrawable gradientDrawable = (GradientDrawable) mainView.findViewById(R.id.reminder_message)
                .getBackground();
        gradientDrawable.setStroke(strokeWidth, bodyTextColor);

        ((TextView)mainView.findViewById(R.id.reminder_message)).setTextColor(bodyTextColor);
        ((TextView)mainView.findViewById(R.id.reminder_before_minutes)).setTextColor(bodyTextColor);
        mainView.findViewById(R.id.reminder_before_minutes)
                .getBackground()
                .setColorFilter(bodyTextColor, PorterDuff.Mode.SRC_IN);

        mainView.findViewById(R.id.set_reminder_dialog_first_separator).setBackgroundColor(bodyTextColor);
        mainView.findViewById(R.id.set_reminder_dialog_second_separator).setBackgroundColor(bodyTextColor);

        AlertDialog.Builder builder=new AlertDialog.Builder(activity, R.style.MyDialogTheme);

        builder.setView(mainView);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Dialog buttons close the dialog after onClick returns, so the early returns below still
        // close it after their toast.
        builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TextView minutesView = (TextView) mainView.findViewById(R.id.reminder_before_minutes);
                mainView.findViewById(R.id.reminder_before_minutes).getBackground().setColorFilter(bodyTextColor, PorterDuff.Mode.SRC_ATOP);
                String message = ((TextView)mainView.findViewById(R.id.reminder_message)).getText().toString();
                String minutesStr = minutesView.getText().toString();
                int min;
                // Empty text means zero lead minutes; text that parseInt rejects shows a toast and
                // sets nothing.
                try{
                    if(minutesStr.isEmpty()){
                        min = 0;
                    }else{
                        min = Integer.parseInt(minutesStr);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.wrong_minute_quantity,Toast.LENGTH_LONG).show();
                    return;
                }
                // Works on a clone so searchMainIntervalCalendar is unchanged. For example, an
                // hour starting at 14:00 with 15 lead minutes gives 13:45.
                Calendar calendar = (Calendar) searchMainIntervalCalendar.clone();
                calendar.setTime(new Date(calendar.getTime().getTime() - (min * 60 * 1000)));

                // A reminder time earlier than now is refused with a toast.
                if(calendar.before(Calendar.getInstance(Locale.ENGLISH))){
                    Toast.makeText(activity, R.string.past_time_reminder,Toast.LENGTH_LONG).show();
                    return;
                }

                Log.e(LOG_TAG,"time ="+new SimpleDateFormat("HH:mm").format(calendar.getTime().getTime()));
                PlanetStandardization planetStandardization = new PlanetStandardization(activity);
                // The reminder gets the computed time, the lead minutes, the message and the
                // planet name derived from searchHourPlanet.
                new ReminderSetter(activity).setAlarm(calendar, min,message , planetStandardization.getPlanetStringFromPlanetSymbol(searchHourPlanet));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SimpleDateFormat dateFormat = new SimpleDateFormat(prefs.getString(DATE_FORMAT, DATE_FORMAT_DEFAULT), Locale.ENGLISH);
                SimpleDateFormat timeFormat = new SimpleDateFormat(prefs.getString(TimeStandardization.TIME_FORMAT, TimeStandardization.TIME_FORMAT_DEFAULT), Locale.ENGLISH);

                // The confirmation shows the reminder's time in the place's time, in the user's
                // date and time formats.
                Date placeTime = new com.soldanex.mobile.astroclock.Core.LocalTime(activity).convertPhoneToLocalTime(calendar).getTime();
                Toast.makeText(activity,
                    activity.getString(R.string.reminder_is_set_on)+" "+dateFormat.format(placeTime)+" "+timeFormat.format(placeTime)+"\n"+
                            activity.getString(R.string.planet)+" "+planetStandardization.getPlanetStringFromPlanetSymbol(searchHourPlanet),
                        Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Shows the stored reminders while no worker thread is running; only the Close button is
     * styled.
     */
    public void alarmsListShow(){
        if(noThreads()){
            AlertDialog dialog = buildAlarmsListDialog();
            dialog.show();
            Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(cancel!=null){
                cancel.setBackgroundResource(R.color.dialogBackground);
                cancel.setTextColor(bodyTextColor);
                cancel.setShadowLayer(20,0,0,bodyTextColor);
            }
        }

    }

    /**
     * Lists stored reminders from ReminderSetter's cursor. Tapping a row asks for confirmation,
     * and Yes cancels that reminder by its id and reloads the list from a fresh cursor.
     */
    public AlertDialog buildAlarmsListDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(activity, R.style.MyDialogTheme);

        builder.setCancelable(true);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final ReminderSetter reminderSetter = new ReminderSetter(activity);
        final Cursor cursor = reminderSetter.getAllAlarmsCursor();
        View view = View.inflate(activity,R.layout.reminder_list_dialog,null);
        view.findViewById(R.id.reminder_list_dialog_separator).setBackgroundColor(bodyTextColor);
        ((TextView)view.findViewById(R.id.reminder_list_text)).setTextColor(bodyTextColor);
        final ListView listView = (ListView)view.findViewById(R.id.reminder_list);

        // Reads and closes the cursor while building the adapter, so the dialog holds only copied
        // row values.
        assignListViewAdapter(listView, cursor, reminderSetter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
                AlertDialog.Builder builder=new AlertDialog.Builder(activity, R.style.MyDialogTheme);
                View deleteDialogView = View.inflate(activity,R.layout.delete_reminder_dialog,null);

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                // The tapped row's shown time is reused in the confirmation text.
                TextView deleteTimeTextView = (TextView) view.findViewById(R.id.reminder_list_time_date);
                deleteTimeTextView.setTextColor(bodyTextColor);
                String deleteReminderTime = deleteTimeTextView.getText().toString();

                TextView deleteSuperText = (TextView) deleteDialogView.findViewById(R.id.delete_reminder_text);
                deleteSuperText.setText(activity.getString(R.string.delete_reminder)+" "+deleteReminderTime+" ?");
                deleteSuperText.setTextColor(bodyTextColor);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The id comes from the row's reminder_list_id TextView, which the adapter
                        // fills from the _id column.
                        int id = Integer.parseInt(((TextView) view.findViewById(R.id.reminder_list_id)).getText().toString());
                        reminderSetter.cancelAlarm(id);
                        Cursor newCursor = reminderSetter.getAllAlarmsCursor();
                        assignListViewAdapter(listView, newCursor, reminderSetter);
                        dialogInterface.dismiss();
                    }
                });
                builder.setView(deleteDialogView);
                AlertDialog dialog = builder.create();
                dialog.show();
                Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if(button!=null){
                    button.setBackgroundResource(R.color.dialogBackground);
                    button.setTextColor(bodyTextColor);
                    button.setShadowLayer(20,0,0,bodyTextColor);
                }
                button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if(button!=null){
                    button.setBackgroundResource(R.color.dialogBackground);
                    button.setTextColor(bodyTextColor);
                    button.setShadowLayer(20,0,0,bodyTextColor);
                }
            }

        });
        builder.setView(view);
        return builder.create();
    }

    /**
     * Copies every cursor row into maps and binds them to reminder_list_item. It is used both for
     * the first fill and for each reload after a deletion, replacing remindersListAdapter each
     * time.
     */
    private void assignListViewAdapter(ListView listView, Cursor cursor, ReminderSetter reminderSetter){
        List<Map<String, Object>> data = new ArrayList<>();
        Map<String, Object> m;
        // moveToFirst comes before the count check so that, with rows present, the do-while starts
        // on the first row; an empty cursor gives an empty list.
        cursor.moveToFirst();
        if(cursor.getCount()!=0) {
            do {
                m = new HashMap<>();
                m.put("_id", cursor.getString(cursor.getColumnIndex("_id")));

                DateStandardization dateStandardization = new DateStandardization(activity);
                // The stored date is parsed by ReminderSetter, then converted from phone time
                // before being formatted.
                String time = cursor.getString(cursor.getColumnIndex("date"));
                // The stored phone time is shown in the place's time.
                time = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new com.soldanex.mobile.astroclock.Core.LocalTime(activity)
                        .convertPhoneToLocalTime(reminderSetter.parseStringToCalendar(time)).getTime());
                // The formatted text has the shape "dd.MM.yyyy HH:mm", so characters 0 to 9 are
                // the date and everything from index 11 is the time; each part is passed through
                // its own standardization.
                time = ((dateStandardization.standardize(time.substring(0,10)))+" "+
                        new TimeStandardization(activity).deStandardize(time.substring(11,time.length())));
                m.put("date", time);



                m.put("planet", cursor.getString(cursor.getColumnIndex("planet")));
                m.put("ci", cursor.getString(cursor.getColumnIndex("ci")));
                data.add(m);
            } while (cursor.moveToNext());
        }
        // The cursor is closed here, so callers must pass a new cursor each time.
        cursor.close();

        String[] from = { "_id", "date", "planet", "ci" };

        int[] to = { R.id.reminder_list_id, R.id.reminder_list_time_date, R.id.reminder_list_planet, R.id.reminder_list_city };


        // getView recolours the four text fields on each bind, since SimpleAdapter only sets their
        // text.
        remindersListAdapter = new SimpleAdapter(activity, data,
                R.layout.reminder_list_item, from,
                to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mainView = super.getView(position,convertView,parent);
                ((TextView)mainView.findViewById(R.id.reminder_list_time_date)).setTextColor(bodyTextColor);
                ((TextView)mainView.findViewById(R.id.reminder_list_planet)).setTextColor(bodyTextColor);
                ((TextView)mainView.findViewById(R.id.reminder_list_city)).setTextColor(bodyTextColor);
                ((TextView)mainView.findViewById(R.id.reminder_x)).setTextColor(bodyTextColor);
                return mainView;
            }
        };

        listView.setAdapter(remindersListAdapter);
    }

    /**
     * Shows the keyword text for the selected day's planet when hourOrDay is 0, and for the
     * selected hour's planet for any other value.
     */
    public void showKeywordsDialog(int hourOrDay){
        final AlertDialog.Builder builder=new AlertDialog.Builder(activity, R.style.MyDialogTheme);
        View view = View.inflate(activity, R.layout.keywords_dialog,null);
        TextView textView = ((TextView)view.findViewById(R.id.text));

        KeywordsDescriptions keywordsDescriptions = new KeywordsDescriptions(activity);
        // The text comes from the resource id that KeywordsDescriptions maps the planet's resource
        // id to.
        if(hourOrDay==0){
            textView.setText(activity.getString(keywordsDescriptions.getKeywordsFromPlanetResourceId(searchMainDayPlanetResource)));
        }else{
            textView.setText(activity.getString(keywordsDescriptions.getKeywordsFromPlanetResourceId(searchMainHourPlanetResource)));
        }
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();

        ((Button)view.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }


}
