/*
 * Builds SimpleAdapters for list views: 24 rows for the planetary hours of one AstroDay, hour rows
 * gathered across a date range under planet and time filters, and five fixed lists of localized
 * keyword strings. Rows are HashMaps keyed by the public string fields, and each from array is
 * paired by index with a to array of row view ids. Both hour adapters use the inner
 * CustomSimpleAdapter. After standard binding it parses the bound interval and date texts back out
 * of the row, highlights the row whose hour contains the current local time, and applies
 * bodyTextColor.
 */
package com.soldanex.mobile.astroclock.Core;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soldanex.mobile.astroclock.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AdapterProvider {

    /**
     * Map keys shared by the row HashMaps and the from arrays; each holds its own name as text.
     * CustomSimpleAdapter.getView tests whether a row has HOUR_NUMBER to tell single-day rows,
     * which carry it, from range rows, which don't.
     */
    public String HOUR_NUMBER = "HOUR_NUMBER",
            HOUR_PLANET = "HOUR_PLANET",
            HOUR_INTERVAL = "HOUR_INTERVAL",
            HOUR_BEGIN_DATE = "HOUR_BEGIN_DATE",
            HOUR_BEGIN_DATE_TEXT = "HOUR_BEGIN_DATE_TEXT",
            HOUR_END_DATE = "HOUR_END_DATE",
            HOUR_PARENT_NUMBER = "HOUR_PARENT_NUMBER",
            HOUR_MAIN_DATE = "HOUR_MAIN_DATE",
            HOUR_DAY_PLANET = "HOUR_DAY_PLANET",
            HOUR_PLANET_ID = "HOUR_PLANET_ID",
            DAY_PLANET_ID = "DAY_PLANET_ID",
            KEYWORD_STRING = "KEYWORD_STRING",
            KEYWORD_ID = "KEYWORD_ID";
    /**
     * Supplies resources, the context for the adapters, the UI thread for the no-data toast, and
     * the Context handed to LocalTime, SharedParameters and the standardization helpers.
     */
    Activity activity;
    /**
     * Colour int applied to list text by every adapter built here: keyword lists colour only the
     * keyword text, hour lists the planet, begin-date, interval and hour-number texts.
     */
    private int bodyTextColor;

    /**
     * Only stores both values; each build or getTab call afterwards creates a new adapter.
     */
    public AdapterProvider(Activity activity, int bodyTextColor) {
        this.activity = activity;
        this.bodyTextColor = bodyTextColor;
    }

    /**
     * Returns null when the day has no planet-hour list; otherwise the first 24 hours become rows
     * of the hours_list_view_item layout.
     */
    public SimpleAdapter buildFromAstroDay(AstroDay day) {
        SimpleAdapter result;

        List<PlanetHour> hours = day.getPlanetHourList();
        if (hours != null) {
            ArrayList<HashMap<String, Object>> hourList = new ArrayList<HashMap<String, Object>>();

            // Exactly 24 rows are produced, so the list must hold at least 24 entries or get
            // throws IndexOutOfBoundsException; entries past index 23 are ignored.
            for (int i = 0; i < 24; i++) {
                PlanetHour hour = hours.get(i);
                HashMap<String, Object> m = new HashMap<String, Object>();
                m.put(HOUR_NUMBER, hour.getHourNumber());
                m.put(HOUR_PLANET, hour.getHourPlanetString());
                // The interval is stored in its de-standardized display form; checkParsableDate
                // later reads it back from the row view and runs it through standardizeInterval
                // before parsing fixed character positions.
                String intervalDeStandardized = new TimeStandardization(activity).deStandardizeInterval(hour.getTimeIntervalString());
                m.put(HOUR_INTERVAL, intervalDeStandardized);
                // The raw begin and end date strings are bound into row views because the
                // highlight check parses day, month and year from them at fixed offsets.
                m.put(HOUR_BEGIN_DATE, hour.getHourBeginDateString());
                m.put(HOUR_END_DATE, hour.getHourEndDateString());
                m.put(HOUR_PLANET_ID, hour.getHourPlanetResource());
                hourList.add(m);
            }

            // HOUR_NUMBER is bound here, but getView then overwrites that view with a text of the
            // form n/hourNumber.
            String[] from = new String[]{HOUR_NUMBER, HOUR_PLANET, HOUR_INTERVAL, HOUR_BEGIN_DATE, HOUR_END_DATE, HOUR_PLANET_ID};
            int[] to = new int[]{R.id.list_hour_number_text, R.id.list_hour_planet_text, R.id.list_interval_time_text, R.id.list_hour_begin_date, R.id.list_hour_end_date, R.id.list_hour_planet_id};
            // The hours_list_view_item layout must contain list_interval_time_text,
            // list_hour_begin_date and list_hour_end_date, since checkParsableDate looks them up
            // without null checks on every row.
            result = new CustomSimpleAdapter(activity, activity, hourList, R.layout.hours_list_view_item, from, to);
        } else result = null;

        return result;
    }

    /**
     * Walks day by day from start to end and gathers matching hours into rows for
     * hours_between_list_view_item. searchCriteria 0 keeps hours whose hour planet is selected; 2
     * also keeps every hour of days whose day planet is selected; 1 keeps every hour of such days;
     * 3 keeps only those whose hour planet equals the selected day planet. Any other value gathers
     * nothing. subFilter 1 drops finished hours and 0 drops hours beginning after end; both apply
     * only to criteria 0 and 2. Only keys of selectedPlanets are checked, never their Boolean
     * values.
     */
    public SimpleAdapter buildFromBetween(Calendar start, Calendar end, Map<Integer, Boolean> selectedPlanets,
                                          int searchCriteria, int subFilter) {

        // Cloned so the day-by-day add at the bottom of the loop leaves the caller's start
        // untouched.
        Calendar iterator = (Calendar) start.clone();
        ArrayList<HashMap<String, Object>> hourList = new ArrayList<HashMap<String, Object>>();
        // Uses the default locale and time zone; comparing two formatted strings compares calendar
        // dates and ignores time of day.
        DateFormat dayFormat = new SimpleDateFormat("dd.MM.yyyy");
        // iterate between start and end, in one day interval

        while (iterator.before(end) || dayFormat.format(iterator.getTime()).equals(dayFormat.format(end.getTime() ))){

            // Each pass handles one day. The date test in the loop condition keeps the end date
            // itself even when iterator's time of day is past end's: start 10.03 at 15:00 and end
            // 12.03 at 09:00 give passes for 10.03, 11.03 and 12.03, then 13.03 fails both tests
            // and the loop stops.
            SharedParameters parameters = new SharedParameters(activity);
            // Latitude and longitude come from the SharedParameters instance built on the line
            // above, once per day.
            AstroDay day = AstroDayProvider.provide(iterator, parameters.lat, parameters.lng, activity, true);

            // A null day ends the whole walk: the toast is posted through runOnUiThread, so this
            // method may be running off the UI thread, and rows gathered for earlier days are
            // still returned.
            if (day == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.search_button_searching_noted, Toast.LENGTH_LONG).show();
                    }
                });
                break;
            }

            // Must be non-null with at least 24 entries, since both loops below index 0 to 23
            // directly.
            List<PlanetHour> hours = day.getPlanetHourList();

            // collect hours ruled by a selected planet
            if (searchCriteria == 0 || searchCriteria == 2) {
                for (int i = 0; i < 24; i++) {
                    PlanetHour hour = hours.get(i);

                    // End of the hour as a calendar in the default zone, compared below with the
                    // current local time.
                    Calendar currentCalHourEndPart = Calendar.getInstance();
                    // set calendar time to hour end time
                    currentCalHourEndPart.setTime(hour.getHourEnd());

                    // Current time from LocalTime, fetched afresh for each hour.
                    Calendar currentCal = new LocalTime(activity).getLocalTime();

                    // With subFilter 1, hours whose end lies before now are skipped; an hour
                    // ending exactly now is kept because before() is strict.
                    if (subFilter != 1 || !currentCalHourEndPart.before(currentCal)) {

                        // With subFilter 0, an hour is kept if it begins no later than end or on
                        // end's calendar date, so hours starting on the day after end are dropped.
                        // With any other subFilter, including 1, this test passes.
                        Calendar currentCalHourBeginPart = Calendar.getInstance();
                        currentCalHourBeginPart.setTime(hour.getHourBegin());
                        // skip if user not choose to show next day hours, and this is it
                        if (subFilter != 0 || !currentCalHourBeginPart.after(end) || dayFormat.format(end.getTime()).equals(dayFormat.format(currentCalHourBeginPart.getTime()))) {

                            // An hour is kept when its own planet is selected or, under criteria
                            // 2, when its day's planet is selected, so under 2 a matching day
                            // contributes all 24 hours.
                            if (selectedPlanets.containsKey(hour.getHourPlanetResource())
                                    || (searchCriteria == 2 && selectedPlanets.containsKey(day.getDayPlanetResource()))) {
                                // Range rows carry no HOUR_NUMBER key, so getView leaves the
                                // hour-number view alone; the hour's number goes under
                                // HOUR_PARENT_NUMBER instead.
                                HashMap<String, Object> m = new HashMap<String, Object>();
                                m.put(HOUR_PLANET, hour.getHourPlanetString());
                                m.put(HOUR_BEGIN_DATE, hour.getHourBeginDateString());

                                String intervalDeStandardized = new TimeStandardization(activity).deStandardizeInterval(hour.getTimeIntervalString());
                                m.put(HOUR_INTERVAL, intervalDeStandardized);

                                // Display copy of the begin date, kept apart from HOUR_BEGIN_DATE,
                                // which stays raw for the highlight parser.
                                String standardizedBeginDate = new DateStandardization(activity).standardize(hour.getHourBeginDateString());
                                // A line break goes four characters before the end, e.g.
                                // "25.03.2024" becomes "25.03.\n2024"; a standardized string
                                // shorter than four characters makes insert throw
                                // StringIndexOutOfBoundsException.
                                standardizedBeginDate = new StringBuilder(standardizedBeginDate).insert(standardizedBeginDate.length() - 4, "\n").toString();
                                m.put(HOUR_BEGIN_DATE_TEXT, standardizedBeginDate);

                                m.put(HOUR_END_DATE, hour.getHourEndDateString());
                                m.put(HOUR_PARENT_NUMBER, hour.getHourNumber());
                                // The day's main sunrise date, formatted dd.MM.yyyy, tags each row
                                // with the day it was gathered from.
                                m.put(HOUR_MAIN_DATE, dayFormat.format(day.getMainSunriseDate().getTime()));
                                m.put(HOUR_DAY_PLANET, day.getDayPlanetString());
                                m.put(HOUR_PLANET_ID, hour.getHourPlanetResource());
                                m.put(DAY_PLANET_ID, day.getDayPlanetResource());
                                hourList.add(m);
                            }
                        }
                    }
                }
            }

            // collect hours of days ruled by a selected planet
            if (searchCriteria == 1 || searchCriteria == 3) {
                // Criteria 0/2 and 1/3 are disjoint, so at most one of the two blocks runs for a
                // day and no hour is added twice. subFilter is not applied in this block, so
                // finished hours and hours beginning after end are kept.
                for (int i = 0; i < 24; i++) {
                    PlanetHour hour = hours.get(i);

                    if (!selectedPlanets.containsKey(day.getDayPlanetResource())) // if for this day the day planet is not selected - skip this day completely
                        break;

                    // Criteria 1 keeps every hour of the day; criteria 3 keeps only hours whose
                    // planet matches the day planet.
                    if (searchCriteria != 3 || (selectedPlanets.containsKey(hour.getHourPlanetResource()) && day.getDayPlanetResource() == hour.getHourPlanetResource())) {
                        HashMap<String, Object> m = new HashMap<String, Object>();
                        m.put(HOUR_PLANET, hour.getHourPlanetString());
                        m.put(HOUR_INTERVAL, new TimeStandardization(activity).deStandardizeInterval(hour.getTimeIntervalString()));

                        // Same display text as in the first block, with the line break four
                        // characters from the end.
                        String standardizedBeginDate = new DateStandardization(activity).standardize(hour.getHourBeginDateString());
                        standardizedBeginDate = new StringBuilder(standardizedBeginDate).insert(standardizedBeginDate.length() - 4, "\n").toString();

                        m.put(HOUR_BEGIN_DATE_TEXT, standardizedBeginDate);
                        m.put(HOUR_BEGIN_DATE, hour.getHourBeginDateString());

                        m.put(HOUR_END_DATE, hour.getHourEndDateString());
                        m.put(HOUR_PARENT_NUMBER, hour.getHourNumber());
                        m.put(HOUR_MAIN_DATE, dayFormat.format(day.getMainSunriseDate().getTime()));
                        m.put(HOUR_DAY_PLANET, day.getDayPlanetString());
                        m.put(HOUR_PLANET_ID, hour.getHourPlanetResource());
                        m.put(DAY_PLANET_ID, day.getDayPlanetResource());
                        hourList.add(m);
                    }
                }
            }

            // next day
            iterator.add(Calendar.DAY_OF_YEAR, 1);

        }

        // from and to are paired by index: each key's value is bound as text into the view at the
        // same position. Reordering one array without the other mixes up the columns.
        String[] from = new String[]{HOUR_PLANET, HOUR_INTERVAL, HOUR_BEGIN_DATE_TEXT, HOUR_END_DATE, HOUR_PARENT_NUMBER, HOUR_MAIN_DATE, HOUR_DAY_PLANET, HOUR_PLANET_ID, HOUR_BEGIN_DATE, DAY_PLANET_ID};
        // HOUR_BEGIN_DATE_TEXT is what the user sees. HOUR_BEGIN_DATE fills list_hour_begin_date,
        // which checkParsableDate parses, so both are bound.
        int[] to = new int[]{R.id.list_hour_planet_text, R.id.list_interval_time_text, R.id.list_hour_begin_date_text, R.id.list_hour_end_date, R.id.list_hour_parent_number, R.id.list_day_main_date, R.id.list_day_planet, R.id.list_hour_planet_id, R.id.list_hour_begin_date, R.id.list_day_planet_id};

        // An empty range or no matches yields an adapter with no rows rather than null, unlike
        // buildFromAstroDay.
        return new CustomSimpleAdapter(activity, activity, hourList, R.layout.hours_between_list_view_item, from, to);
    }

    /**
     * Fourteen keyword rows, two each for moon, mars, mercury, jupiter, venus, saturn and sun, in
     * that order.
     */
    public SimpleAdapter getTab1Adapter() {

        // Each row pairs the keyword text, resolved now from the current resources, with its
        // string resource id. The text does not follow a later locale change unless the adapter is
        // rebuilt.
        ArrayList<HashMap<String, Object>> keywordList = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.moon_kw_1));
        m.put(KEYWORD_ID, R.string.moon_kw_1);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.moon_kw_2));
        m.put(KEYWORD_ID, R.string.moon_kw_2);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mars_kw_1));
        m.put(KEYWORD_ID, R.string.mars_kw_1);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mars_kw_2));
        m.put(KEYWORD_ID, R.string.mars_kw_2);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mercury_kw_1));
        m.put(KEYWORD_ID, R.string.mercury_kw_1);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mercury_kw_2));
        m.put(KEYWORD_ID, R.string.mercury_kw_2);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.jupiter_kw_1));
        m.put(KEYWORD_ID, R.string.jupiter_kw_1);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.jupiter_kw_2));
        m.put(KEYWORD_ID, R.string.jupiter_kw_2);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.venus_kw_1));
        m.put(KEYWORD_ID, R.string.venus_kw_1);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.venus_kw_2));
        m.put(KEYWORD_ID, R.string.venus_kw_2);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.saturn_kw_1));
        m.put(KEYWORD_ID, R.string.saturn_kw_1);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.saturn_kw_2));
        m.put(KEYWORD_ID, R.string.saturn_kw_2);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.sun_kw_1));
        m.put(KEYWORD_ID, R.string.sun_kw_1);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.sun_kw_2));
        m.put(KEYWORD_ID, R.string.sun_kw_2);
        keywordList.add(m);

        // KEYWORD_ID is bound into keyword_list_id, so each row view holds the id next to its
        // visible text.
        String[] from = new String[]{KEYWORD_STRING, KEYWORD_ID};
        int[] to = new int[]{R.id.keyword_list_text, R.id.keyword_list_id};

        // Anonymous subclass used only to colour the keyword text; binding is left to
        // SimpleAdapter.
        return new SimpleAdapter(activity, keywordList, R.layout.keywords_list_view_item, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView binds or reuses the row first. The colour is set on each call, so
                // recycled rows get it too.
                View result = super.getView(position, convertView, parent);
                TextView textView = (TextView) result.findViewById(R.id.keyword_list_text);
                textView.setTextColor(bodyTextColor);
                return result;
            }
        };
    }

    /**
     * Sixteen keyword rows in the same planet order as the first tab, with no mercury entries.
     */
    public SimpleAdapter getTab2Adapter() {

        ArrayList<HashMap<String, Object>> keywordList = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.moon_kw_3));
        m.put(KEYWORD_ID, R.string.moon_kw_3);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.moon_kw_4));
        m.put(KEYWORD_ID, R.string.moon_kw_4);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.moon_kw_5));
        m.put(KEYWORD_ID, R.string.moon_kw_5);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.moon_kw_6));
        m.put(KEYWORD_ID, R.string.moon_kw_6);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.moon_kw_7));
        m.put(KEYWORD_ID, R.string.moon_kw_7);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mars_kw_3));
        m.put(KEYWORD_ID, R.string.mars_kw_3);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mars_kw_4));
        m.put(KEYWORD_ID, R.string.mars_kw_4);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.jupiter_kw_3));
        m.put(KEYWORD_ID, R.string.jupiter_kw_3);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.jupiter_kw_4));
        m.put(KEYWORD_ID, R.string.jupiter_kw_4);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.venus_kw_3));
        m.put(KEYWORD_ID, R.string.venus_kw_3);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.venus_kw_4));
        m.put(KEYWORD_ID, R.string.venus_kw_4);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.saturn_kw_3));
        m.put(KEYWORD_ID, R.string.saturn_kw_3);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.saturn_kw_4));
        m.put(KEYWORD_ID, R.string.saturn_kw_4);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.saturn_kw_5));
        m.put(KEYWORD_ID, R.string.saturn_kw_5);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.saturn_kw_6));
        m.put(KEYWORD_ID, R.string.saturn_kw_6);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.sun_kw_3));
        m.put(KEYWORD_ID, R.string.sun_kw_3);
        keywordList.add(m);

        String[] from = new String[]{KEYWORD_STRING, KEYWORD_ID};
        int[] to = new int[]{R.id.keyword_list_text, R.id.keyword_list_id};

        // Same colouring override as getTab1Adapter.
        return new SimpleAdapter(activity, keywordList, R.layout.keywords_list_view_item, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View result = super.getView(position, convertView, parent);
                TextView textView = (TextView) result.findViewById(R.id.keyword_list_text);
                textView.setTextColor(bodyTextColor);
                return result;
            }
        };
    }

    /**
     * Twenty-four keyword rows, grouped by planet in the same moon-to-sun order as the other tabs.
     */
    public SimpleAdapter getTab3Adapter() {

        ArrayList<HashMap<String, Object>> keywordList = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.moon_kw_8));
        m.put(KEYWORD_ID, R.string.moon_kw_8);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.moon_kw_9));
        m.put(KEYWORD_ID, R.string.moon_kw_9);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mars_kw_5));
        m.put(KEYWORD_ID, R.string.mars_kw_5);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mars_kw_6));
        m.put(KEYWORD_ID, R.string.mars_kw_6);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mars_kw_7));
        m.put(KEYWORD_ID, R.string.mars_kw_7);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mars_kw_8));
        m.put(KEYWORD_ID, R.string.mars_kw_8);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mars_kw_9));
        m.put(KEYWORD_ID, R.string.mars_kw_9);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mercury_kw_3));
        m.put(KEYWORD_ID, R.string.mercury_kw_3);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mercury_kw_4));
        m.put(KEYWORD_ID, R.string.mercury_kw_4);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mercury_kw_5));
        m.put(KEYWORD_ID, R.string.mercury_kw_5);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mercury_kw_6));
        m.put(KEYWORD_ID, R.string.mercury_kw_6);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mercury_kw_7));
        m.put(KEYWORD_ID, R.string.mercury_kw_7);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mercury_kw_8));
        m.put(KEYWORD_ID, R.string.mercury_kw_8);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.jupiter_kw_5));
        m.put(KEYWORD_ID, R.string.jupiter_kw_5);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.jupiter_kw_6));
        m.put(KEYWORD_ID, R.string.jupiter_kw_6);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.jupiter_kw_7));
        m.put(KEYWORD_ID, R.string.jupiter_kw_7);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.venus_kw_5));
        m.put(KEYWORD_ID, R.string.venus_kw_5);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.venus_kw_6));
        m.put(KEYWORD_ID, R.string.venus_kw_6);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.venus_kw_7));
        m.put(KEYWORD_ID, R.string.venus_kw_7);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.saturn_kw_7));
        m.put(KEYWORD_ID, R.string.saturn_kw_7);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.saturn_kw_8));
        m.put(KEYWORD_ID, R.string.saturn_kw_8);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.sun_kw_4));
        m.put(KEYWORD_ID, R.string.sun_kw_4);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.sun_kw_5));
        m.put(KEYWORD_ID, R.string.sun_kw_5);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.sun_kw_6));
        m.put(KEYWORD_ID, R.string.sun_kw_6);
        keywordList.add(m);

        String[] from = new String[]{KEYWORD_STRING, KEYWORD_ID};
        int[] to = new int[]{R.id.keyword_list_text, R.id.keyword_list_id};

        // Same colouring override as the other keyword tabs.
        return new SimpleAdapter(activity, keywordList, R.layout.keywords_list_view_item, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View result = super.getView(position, convertView, parent);
                TextView textView = (TextView) result.findViewById(R.id.keyword_list_text);
                textView.setTextColor(bodyTextColor);
                return result;
            }
        };
    }

    /**
     * Twelve keyword rows; moon and jupiter contribute one each, the other planets two.
     */
    public SimpleAdapter getTab4Adapter() {

        ArrayList<HashMap<String, Object>> keywordList = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.moon_kw_10));
        m.put(KEYWORD_ID, R.string.moon_kw_10);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mars_kw_10));
        m.put(KEYWORD_ID, R.string.mars_kw_10);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mars_kw_11));
        m.put(KEYWORD_ID, R.string.mars_kw_11);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mercury_kw_9));
        m.put(KEYWORD_ID, R.string.mercury_kw_9);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mercury_kw_10));
        m.put(KEYWORD_ID, R.string.mercury_kw_10);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.jupiter_kw_8));
        m.put(KEYWORD_ID, R.string.jupiter_kw_8);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.venus_kw_8));
        m.put(KEYWORD_ID, R.string.venus_kw_8);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.venus_kw_9));
        m.put(KEYWORD_ID, R.string.venus_kw_9);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.saturn_kw_9));
        m.put(KEYWORD_ID, R.string.saturn_kw_9);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.saturn_kw_10));
        m.put(KEYWORD_ID, R.string.saturn_kw_10);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.sun_kw_7));
        m.put(KEYWORD_ID, R.string.sun_kw_7);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.sun_kw_8));
        m.put(KEYWORD_ID, R.string.sun_kw_8);
        keywordList.add(m);

        String[] from = new String[]{KEYWORD_STRING, KEYWORD_ID};
        int[] to = new int[]{R.id.keyword_list_text, R.id.keyword_list_id};

        return new SimpleAdapter(activity, keywordList, R.layout.keywords_list_view_item, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View result = super.getView(position, convertView, parent);
                TextView textView = (TextView) result.findViewById(R.id.keyword_list_text);
                textView.setTextColor(bodyTextColor);
                return result;
            }
        };
    }

    /**
     * Nine keyword rows, one per planet except saturn and sun, which have two each.
     */
    public SimpleAdapter getTab5Adapter() {

        ArrayList<HashMap<String, Object>> keywordList = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.moon_kw_11));
        m.put(KEYWORD_ID, R.string.moon_kw_11);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mars_kw_12));
        m.put(KEYWORD_ID, R.string.mars_kw_12);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.mercury_kw_11));
        m.put(KEYWORD_ID, R.string.mercury_kw_11);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.jupiter_kw_9));
        m.put(KEYWORD_ID, R.string.jupiter_kw_9);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.venus_kw_10));
        m.put(KEYWORD_ID, R.string.venus_kw_10);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.saturn_kw_11));
        m.put(KEYWORD_ID, R.string.saturn_kw_11);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.saturn_kw_12));
        m.put(KEYWORD_ID, R.string.saturn_kw_12);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.sun_kw_9));
        m.put(KEYWORD_ID, R.string.sun_kw_9);
        keywordList.add(m);

        m = new HashMap<String, Object>();
        m.put(KEYWORD_STRING, activity.getResources().getString(R.string.sun_kw_10));
        m.put(KEYWORD_ID, R.string.sun_kw_10);
        keywordList.add(m);

        String[] from = new String[]{KEYWORD_STRING, KEYWORD_ID};
        int[] to = new int[]{R.id.keyword_list_text, R.id.keyword_list_id};

        return new SimpleAdapter(activity, keywordList, R.layout.keywords_list_view_item, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View result = super.getView(position, convertView, parent);
                TextView textView = (TextView) result.findViewById(R.id.keyword_list_text);
                textView.setTextColor(bodyTextColor);
                return result;
            }
        };
    }

    /**
     * Inner class, so it reads the outer bodyTextColor and the HOUR_NUMBER key. It serves both
     * hour layouts, so the optional planet and date views are null-checked before use.
     */
    class CustomSimpleAdapter extends SimpleAdapter {
        LayoutInflater inflater;
        /**
         * Same Activity the outer class holds, passed in by the constructor.
         */
        Activity activity;
        /**
         * The row list, kept so getView can read HOUR_NUMBER by position.
         */
        ArrayList<HashMap<String, Object>> mData;

        CustomSimpleAdapter(Activity activity, Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.activity = activity;
            // data must really be an ArrayList, as both builders pass, or this cast throws
            // ClassCastException.
            mData = (ArrayList<HashMap<String, Object>>) data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Binds the row from its map first; everything below adjusts the bound views.
            View view = super.getView(position, convertView, parent);

            // highlight the row of the current hour
            LocalTime localTime = new LocalTime(activity);
            // Cloned so setting the zone leaves the calendar returned by LocalTime unchanged.
            Calendar currentDate = (Calendar) localTime.getLocalTime().clone();
            currentDate.setTimeZone(TimeZone.getDefault());

            // checkParsableDate reads the texts super.getView just bound, so it must run after it.
            // The background is set in both branches because row views are reused, and a recycled
            // highlighted view would otherwise keep its highlight.
            if (checkParsableDate(currentDate, view))
                view.setBackgroundResource(R.color.selected_hour);
            else view.setBackgroundResource(R.color.colorTransparent);

            // One helper instance serves both planet text views of this row.
            PlanetStandardization standardization = new PlanetStandardization(activity);

            // These lookups return null when the row layout lacks the view, so each is checked
            // before use.
            TextView hourPlanetTextView = (TextView) view.findViewById(R.id.list_hour_planet_text);
            TextView dayPlanetTextView = (TextView) view.findViewById(R.id.list_day_planet);

            TextView dateTextView = (TextView) view.findViewById(R.id.list_hour_begin_date_text);

            // Colours the begin-date display text when the layout has it.
            if (dateTextView != null)
                dateTextView.setTextColor(bodyTextColor);

            if (hourPlanetTextView != null) {
                hourPlanetTextView.setTextColor(bodyTextColor);
                standardization.standardize(view, hourPlanetTextView);

                // Only single-day rows carry HOUR_NUMBER, so range rows skip the hour-number
                // rewrite.
                if (mData.get(position).containsKey(HOUR_NUMBER)) {

                    // get hour number
                    int hourNumber = (Integer) mData.get(position).get(HOUR_NUMBER);

                    // Maps the hour number into 1..12: 13 gives 1, 12 and 24 give 12, and 5 stays
                    // 5.
                    int twelveHourNumber = hourNumber % 12 == 0 ? 12 : hourNumber % 12;

                    // Twelve-hour number, then the full number, e.g. "1/13"; this replaces the
                    // plain number SimpleAdapter bound from HOUR_NUMBER.
                    String hourNumberText = twelveHourNumber + "/" + hourNumber;

                    // show it in the hour number view
                    TextView hourNumberTextView = (TextView) view.findViewById(R.id.list_hour_number_text);
                    // Looked up without a null check, so any layout whose rows carry HOUR_NUMBER
                    // must contain list_hour_number_text.
                    hourNumberTextView.setText(hourNumberText);
                    hourNumberTextView.setTextColor(bodyTextColor);
                }
            }

            // When present, the day-planet view gets the same standardization and colour as the
            // hour planet.
            if (dayPlanetTextView != null) {
                standardization.standardize(view, dayPlanetTextView);
                dayPlanetTextView.setTextColor(bodyTextColor);
            }

            return view;
        }

        /**
         * True when now lies strictly after one second before the hour's start and strictly before
         * its end. Its only inputs are the row's texts, so it also colours the interval text. The
         * standardized interval needs two five-character times at offsets 0 and 8, and the dates
         * need day, month and year at offsets 0, 3 and 6. Other text shapes throw
         * NumberFormatException or StringIndexOutOfBoundsException.
         */
        public boolean checkParsableDate(Calendar currentDate, View currentView) {
            // get hour time interval from current view
            String hourInterval = ((TextView) currentView.findViewById(R.id.list_interval_time_text)).getText().toString();
            ((TextView) currentView.findViewById(R.id.list_interval_time_text)).setTextColor(bodyTextColor);
            // convert this to standardized hour interval
            hourInterval = new TimeStandardization(activity).standardizeInterval(hourInterval);

            // get first part  - 07:25
            String hourFirst = hourInterval.substring(0, 5);
            // get last part - 08:25
            String hourEnd = hourInterval.substring(8, 13);

            // get begin date from current view
            String hourBeginDateString = ((TextView) currentView.findViewById(R.id.list_hour_begin_date)).getText().toString();
            // get end date from current view
            String hourEndDateString = ((TextView) currentView.findViewById(R.id.list_hour_end_date)).getText().toString();

            // construct begin date
            // dd.mm.yyyy + hh:mm minus one second
            Calendar beginGregorianCalendar = Calendar.getInstance(new Locale("en"));
            // Locale en gives a Gregorian calendar whatever the device locale, so the parsed year
            // is read as a Gregorian year; fields are set in the default time zone.
            Calendar endGregorianCalendar = Calendar.getInstance(new Locale("en"));
            // Month is zero-based, hence minus one. Begin is set to minute minus one at second 59,
            // so an hour starting 07:25 gives 07:24:59 and the strict after() still matches
            // 07:25:00. Minute 00 gives -1, which the lenient calendar rolls back: 08:00 becomes
            // 07:59:59.
            beginGregorianCalendar.set(Integer.parseInt(hourBeginDateString.substring(6, 10)), Integer.parseInt(hourBeginDateString.substring(3, 5)) - 1,
                    Integer.parseInt(hourBeginDateString.substring(0, 2)), Integer.parseInt(hourFirst.substring(0, 2)),
                    Integer.parseInt(hourFirst.substring(3, 5)) - 1, 59);

            // End uses the hour's end minute at second 0, so the strict before() excludes the
            // instant the next hour begins.
            endGregorianCalendar.set(Integer.parseInt(hourEndDateString.substring(6, 10)), Integer.parseInt(hourEndDateString.substring(3, 5)) - 1,
                    Integer.parseInt(hourEndDateString.substring(0, 2)), Integer.parseInt(hourEnd.substring(0, 2)),
                    Integer.parseInt(hourEnd.substring(3, 5)), 0);
            // compare local time with hour
            return currentDate.after(beginGregorianCalendar) && currentDate.before(endGregorianCalendar);

        }
    }
}
