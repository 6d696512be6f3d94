/*
 * Builds the search screen's view and forwards user input to an attached SearchScreen.
 * onCreateView inflates the layout, paints separators, labels, button text, button strokes and
 * radio backgrounds in one body colour, and wires clicks to onClick and vertical swipes on the
 * date and interval labels to onTouch. Both paths map view ids to SearchScreen calls, and each
 * call is skipped while no screen is attached. setBodyTextColor and setSearchScreen should be
 * called before onCreateView, because the colour is applied there and display runs only if a
 * screen is already set. One shared listener keeps the four radio buttons mutually exclusive.
 */
package com.soldanex.mobile.astroclock.Screens.SearchScreen;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.soldanex.mobile.astroclock.R;

public class SearchFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    public final static String LOG_TAG = "my_logs_searchFragment";

    /**
     * Root of the inflated layout, set in onCreateView and returned by getView.
     */
    private View view;
    public SearchScreen searchScreen;

    private RadioButton radioHours;
    private RadioButton radioDays;
    private RadioButton radioHoursAndDays;
    private RadioButton radioHoursOrDays;

    private int bodyTextColor = Color.WHITE;

    /**
     * Stroke width of 3dp in pixels, computed in onCreateView before setColors reads it; at a
     * density of 2.0 it is 6.
     */
    private int px;

    public void setBodyTextColor(int color) {
        bodyTextColor = color;
    }

    public SearchFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.search_fragment, container, false);

        // The int cast truncates, so a density of 1.5 gives 4.5, which becomes 4.
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3, getResources().getDisplayMetrics());

        view.findViewById(R.id.search_screen_first_separator).setBackgroundColor(bodyTextColor);
        view.findViewById(R.id.search_screen_second_separator).setBackgroundColor(bodyTextColor);
        ((TextView) view.findViewById(R.id.search_filter)).setTextColor(bodyTextColor);
        Button searchNextCombinationButton = view.findViewById(R.id.search_button_next_combination);
        searchNextCombinationButton.setTextColor(bodyTextColor);
        searchNextCombinationButton.setOnClickListener(this);
        Button searchPrevCombinationButton = view.findViewById(R.id.search_button_prev_combination);
        searchPrevCombinationButton.setTextColor(bodyTextColor);
        searchPrevCombinationButton.setOnClickListener(this);
        Button prevDayCombination = view.findViewById(R.id.search_button_prev_day_combination);
        prevDayCombination.setTextColor(bodyTextColor);
        prevDayCombination.setOnClickListener(this);
        Button nextDayCombination = view.findViewById(R.id.search_button_next_day_combination);
        nextDayCombination.setTextColor(bodyTextColor);
        nextDayCombination.setOnClickListener(this);
        Button prevHourCombination = view.findViewById(R.id.search_button_prev_hour_combination);
        prevHourCombination.setTextColor(bodyTextColor);
        prevHourCombination.setOnClickListener(this);
        Button nextHourCombination = view.findViewById(R.id.search_button_next_hour_combination);
        nextHourCombination.setTextColor(bodyTextColor);
        nextHourCombination.setOnClickListener(this);
        TextView mainInterval = view.findViewById(R.id.search_main_interval);
        mainInterval.setTextColor(bodyTextColor);
        mainInterval.setOnClickListener(this);
        TextView mainDate = view.findViewById(R.id.search_main_date);
        mainDate.setTextColor(bodyTextColor);
        mainDate.setOnClickListener(this);
        Button findBetween = view.findViewById(R.id.search_button_find_between);
        findBetween.setTextColor(bodyTextColor);
        // The cast requires this button's background in the layout to be a GradientDrawable, or a
        // ClassCastException ends onCreateView; setStroke then draws its border in the body
        // colour.
        GradientDrawable findBetweenGradient = (GradientDrawable) findBetween.getBackground();
        findBetweenGradient.setStroke(px, bodyTextColor);
        findBetween.setOnClickListener(this);
        Button actionChoose = view.findViewById(R.id.search_button_action_choose);
        actionChoose.setTextColor(bodyTextColor);
        GradientDrawable actionChooseGradient = (GradientDrawable) actionChoose.getBackground();
        actionChooseGradient.setStroke(px, bodyTextColor);
        actionChoose.setOnClickListener(this);
        Button setAlarm = view.findViewById(R.id.search_button_set_alarm);
        setAlarm.setTextColor(bodyTextColor);
        GradientDrawable setAlarmGradient = (GradientDrawable) setAlarm.getBackground();
        setAlarmGradient.setStroke(px, bodyTextColor);
        setAlarm.setOnClickListener(this);
        Button lookAlarms = view.findViewById(R.id.search_button_lookup_alarms);
        lookAlarms.setTextColor(bodyTextColor);
        GradientDrawable lookAlarmsGradient = (GradientDrawable) lookAlarms.getBackground();
        lookAlarmsGradient.setStroke(px, bodyTextColor);
        lookAlarms.setOnClickListener(this);
        radioHours = view.findViewById(R.id.radio_hours);
        // The second argument chooses which edge stripe setColors draws on the unchecked
        // background: 0 right, 1 bottom, 2 left, 3 top.
        setColors(radioHours, 0);
        // Checked before any listener is attached, so this default does not reach
        // onCheckedChangeListener.
        radioHours.setChecked(true);
        radioDays = view.findViewById(R.id.radio_days);
        setColors(radioDays, 1);
        radioHoursAndDays = view.findViewById(R.id.radio_days_and_hours);
        setColors(radioHoursAndDays, 2);
        radioHoursOrDays = view.findViewById(R.id.radio_days_or_hours);
        setColors(radioHoursOrDays, 3);
        radioHours.setOnCheckedChangeListener(onCheckedChangeListener);
        radioDays.setOnCheckedChangeListener(onCheckedChangeListener);
        radioHoursAndDays.setOnCheckedChangeListener(onCheckedChangeListener);
        radioHoursOrDays.setOnCheckedChangeListener(onCheckedChangeListener);
        TextView mainDayPlanet = view.findViewById(R.id.search_day_planet);
        mainDayPlanet.setTextColor(bodyTextColor);
        mainDayPlanet.setOnClickListener(this);
        TextView mainHourPlanet = view.findViewById(R.id.search_hour_planet);
        mainHourPlanet.setTextColor(bodyTextColor);
        mainHourPlanet.setOnClickListener(this);

        mainDate.setOnTouchListener(this);
        mainInterval.setOnTouchListener(this);

        // The banner is found by name at run time; getIdentifier returns 0 when no such id exists,
        // and then no ad is requested.
        int adContainerId = getResources().getIdentifier("admob_banner", "id", getContext().getPackageName());
        if (adContainerId != 0) {
            AdView adContainer = view.findViewById(adContainerId);
            AdRequest adRequest = new AdRequest.Builder().build();
            adContainer.loadAd(adRequest);
        }

        if (searchScreen != null)
            searchScreen.display();
        return view;
    }

    /**
     * When a button becomes checked, all four are cleared and the sender is checked again. Buttons
     * that flip to unchecked call back here with isChecked false, and the if ignores them.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkedButton, boolean isChecked) {
            if (isChecked) {
                radioHours.setChecked(false);
                radioDays.setChecked(false);
                radioHoursAndDays.setChecked(false);
                radioHoursOrDays.setChecked(false);
                checkedButton.setChecked(true);
            }
        }
    };

    public void setSearchScreen(SearchScreen searchScreen) {
        this.searchScreen = searchScreen;
    }

    /**
     * Returns the root stored by onCreateView, so it is null before that runs.
     */
    public View getView() {
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_button_next_combination:
                if (searchScreen != null) searchScreen.nextCombinationStart();
                break;
            case R.id.search_button_prev_combination:
                if (searchScreen != null) searchScreen.prevCombinationStart();
                break;
            case R.id.search_button_prev_day_combination:
                if (searchScreen != null) searchScreen.prevDay();
                break;
            case R.id.search_button_next_day_combination:
                if (searchScreen != null) searchScreen.nextDay();
                break;
            case R.id.search_button_prev_hour_combination:
                if (searchScreen != null) searchScreen.setHourByShift(-1);
                break;
            case R.id.search_button_next_hour_combination:
                if (searchScreen != null) searchScreen.setHourByShift(1);
                break;
            case R.id.search_main_interval:
                if (searchScreen != null) searchScreen.mainIntervalHourListShow();
                break;
            case R.id.search_main_date:
                if (searchScreen != null) searchScreen.mainDateChooseShow();
                break;
            case R.id.search_button_find_between:
                if (searchScreen != null) searchScreen.newFindBetweenDialogShow();
                break;
            case R.id.search_button_action_choose:
                if (searchScreen != null) searchScreen.actionChooseShow();
                break;
            case R.id.search_button_set_alarm:
                if (searchScreen != null) searchScreen.setAlarmShow();
                break;
            case R.id.search_button_lookup_alarms:
                if (searchScreen != null) searchScreen.alarmsListShow();
                break;
            case R.id.search_day_planet:
                if (searchScreen != null) searchScreen.showKeywordsDialog(0);
                break;
            case R.id.search_hour_planet:
                if (searchScreen != null) searchScreen.showKeywordsDialog(1);
                break;
        }
    }

    /**
     * Start and end points of the last gesture, in the touched view's own coordinates. These
     * fields are shared by the date and interval labels.
     */
    float downX = 0;
    float downY = 0;
    float upX = 0;
    float upY = 0;
    /**
     * Minimum vertical travel, in event pixels, for a gesture to count as a swipe.
     */
    float LIMIT = 50;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                upY = event.getY();

                // Example: down at (100, 200) and up at (110, 120) gives deltaX 10 and deltaY -80.
                // Since 10 <= 50 and 80 > 50, this is an up swipe.
                float deltaX = upX - downX;
                float deltaY = upY - downY;

                // A swipe reaches the view as a cancel, so it is not taken for a click as well.
                if (isUpSwipe(deltaX, deltaY)) {
                    upAction(view);
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    Log.e(LOG_TAG, "up swipe");
                } else if (isDownSwipe(deltaX, deltaY)) {
                    downAction(view);
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    Log.e(LOG_TAG, "down swipe");
                }
        }
        // Return false, so main onTouch event can proceed
        return false;
    }

    /**
     * Only an upper bound is put on deltaX, so with deltaX -300 and deltaY -60 this still returns
     * true.
     */
    private boolean isUpSwipe(float deltaX, float deltaY) {
        return (deltaX <= LIMIT && deltaY < 0 && deltaY * -1 > LIMIT);
    }

    private boolean isDownSwipe(float deltaX, float deltaY) {
        return (deltaX <= LIMIT && deltaY > 0 && deltaY > LIMIT);
    }

    /**
     * An up swipe steps backward, doing the same work as the previous-day button or a -1 hour
     * shift, depending on which label was swiped.
     */
    private void upAction(View view) {
        switch (view.getId()) {
            case R.id.search_main_date:
                if (searchScreen != null) searchScreen.prevDay();
                break;
            case R.id.search_main_interval:
                if (searchScreen != null) searchScreen.setHourByShift(-1);
                break;
        }
    }

    /**
     * A down swipe steps forward: the next day on the date label, or a +1 hour shift on the
     * interval label.
     */
    private void downAction(View view) {
        switch (view.getId()) {
            case R.id.search_main_date:
                if (searchScreen != null) searchScreen.nextDay();
                break;
            case R.id.search_main_interval:
                if (searchScreen != null) searchScreen.setHourByShift(1);
                break;
        }
    }

    /**
     * Replaces the radio button's background with a new StateListDrawable. The checked state
     * reuses the first child of the old background with its stroke recoloured, and every other
     * state uses a PaintDrawable whose shader draws a thin stripe along one edge. The old
     * background must be a StateListDrawable whose first child is a GradientDrawable.
     */
    private void setColors(RadioButton radioButton, int buttonId) {
        StateListDrawable stateListDrawable = (StateListDrawable) radioButton.getBackground();
        DrawableContainer.DrawableContainerState containerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        GradientDrawable gradientDrawable = (GradientDrawable) containerState.getChildren()[0];
        gradientDrawable.setStroke(px, bodyTextColor);

        ShapeDrawable.ShaderFactory shaderFactory = null;

        // A buttonId outside 0 to 3 leaves shaderFactory null, so the unchecked drawable gets no
        // shader.
        switch (buttonId) {
            case 0:
                shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        // The gradient runs horizontally, so the colour depends only on x and
                        // forms a stripe at the right edge. For a width of 400, the stripe is
                        // transparent up to x = 396, fades in by 396.4, and stays solid to 400.
                        LinearGradient lg = new LinearGradient(
                                0, height - 1, width, height - 1,
                                new int[]{
                                        Color.TRANSPARENT,
                                        bodyTextColor,
                                        bodyTextColor
                                },
                                new float[]{
                                        0.99f, 0.991f, 1
                                }, Shader.TileMode.MIRROR);
                        return lg;
                    }
                };
                break;

            case 1:
                shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        // This gradient runs vertically, so it forms a bottom stripe. For a height
                        // of 100, the stripe is transparent to y = 98, fades in by 99, and stays
                        // solid to the bottom.
                        LinearGradient lg = new LinearGradient(
                                width - 1, 0, width - 1, height,
                                new int[]{
                                        Color.TRANSPARENT,
                                        bodyTextColor,
                                        bodyTextColor
                                },
                                new float[]{
                                        0.98f, 0.99f, 1
                                }, Shader.TileMode.MIRROR);
                        return lg;
                    }
                };
                break;

            case 2:
                // Day + hour
                shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        // This gradient runs horizontally from x = 0, so it forms a left-edge
                        // stripe. For a width of 400, it is solid to x = 2 and fades out by x = 4.
                        LinearGradient lg = new LinearGradient(
                                0, height - 1, width, height - 1,
                                new int[]{
                                        bodyTextColor,
                                        bodyTextColor,
                                        Color.TRANSPARENT
                                },
                                new float[]{
                                        0, 0.005f, 0.01f
                                }, Shader.TileMode.MIRROR);
                        return lg;
                    }
                };
                break;

            case 3:
                shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        // This gradient runs vertically from the top, so it forms a top stripe.
                        // For a height of 100, it is solid to y = 1 and transparent from y = 2.
                        LinearGradient lg = new LinearGradient(
                                1, 0, 1, height,
                                new int[]{
                                        bodyTextColor,
                                        bodyTextColor,
                                        Color.TRANSPARENT
                                },
                                new float[]{
                                        0, 0.01f, 0.02f
                                }, Shader.TileMode.MIRROR);
                        return lg;
                    }
                };
                break;
        }

        // ShapeDrawable calls the factory's resize whenever the drawable's bounds change, so the
        // stripe follows the button's size. bodyTextColor is read at that moment, not when
        // setColors runs.
        PaintDrawable uncheckedDrawable = new PaintDrawable();
        uncheckedDrawable.setShape(new RectShape());
        uncheckedDrawable.setShaderFactory(shaderFactory);
        stateListDrawable = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches, and the empty state set matches
        // every state. The checked entry must therefore be added first, or it would never be
        // chosen.
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, gradientDrawable);
        stateListDrawable.addState(new int[]{}, uncheckedDrawable);
        radioButton.setBackground(stateListDrawable);
        radioButton.setTextColor(bodyTextColor);
    }
}
