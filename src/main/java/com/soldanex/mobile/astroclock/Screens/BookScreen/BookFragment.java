/*
 * Shows a reading screen: a spinner of nine section titles and, below it, the text of the chosen
 * section, rendered from HTML string resources. The host must pass a Context through sendContext,
 * and any colors through the setters, before the view is created, because onCreateView and
 * onItemSelected read those fields directly. onCreateView builds the spinner, tints its background
 * layers, installs an adapter whose rows use the current colors and loads a banner ad when the
 * build has one. The fragment itself listens for selections and swaps the text through
 * getIdFromPosition.
 */
package com.soldanex.mobile.astroclock.Screens.BookScreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.soldanex.mobile.astroclock.R;

public class BookFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    public static String LOG_TAG = "my_logs_book";
    /**
     * Set only by sendContext and null until then; the spinner titles and the section text are
     * both read through it.
     */
    Context context;
    /**
     * The inflated layout, kept so onItemSelected can find the text container after onCreateView
     * has returned.
     */
    View view;
    /**
     * Key in the activity's private preferences; since it is read with a default of true, a
     * missing entry means first run.
     */
    private final String FIRST_LAUNCH = "FIRST_LAUNCH";

    /**
     * Body color defaults to white, while the title color stays 0, which is fully transparent,
     * until setTextTitleColor is called.
     */
    private int textBodyColor = Color.WHITE;
    private int textTitleColor;

    /**
     * Rows read the colors each time they are bound, so a change after onCreateView reaches rows
     * built later but not the spinner border and dots, which are tinted only once.
     */
    public void setTextBodyColor(int newColor){textBodyColor = newColor;}
    public void setTextTitleColor(int newColor){textTitleColor = newColor;}

    public BookFragment() {
    }

    public void sendContext(Context context){
        this.context = context;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.book_fragment, container, false);


        String[] spinnerItemsName = {
                context.getString(R.string.introduction),
                context.getString(R.string.star_of_magi),
                context.getString(R.string.book_spinner_moon),
                context.getString(R.string.book_spinner_mars),
                context.getString(R.string.book_spinner_mercury),
                context.getString(R.string.book_spinner_jupiter),
                context.getString(R.string.book_spinner_venus),
                context.getString(R.string.book_spinner_saturn),
                context.getString(R.string.book_spinner_sun)};
        // Converts 2 dp to pixels for the border stroke; on a screen with density 3.0 this gives 6
        // px, and the int cast truncates any fraction.
        int borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

        Spinner bookSpinner = (Spinner) view.findViewById(R.id.book_spinner);
        bookSpinner.setOnItemSelectedListener(this);

//      Change color of border in drawable
        LayerDrawable background = (LayerDrawable) view.findViewById(R.id.book_spinner).getBackground();
        // The spinner background must be a LayerDrawable holding a GradientDrawable under
        // spinner_border, or these casts throw ClassCastException.
        GradientDrawable shape = (GradientDrawable) background.findDrawableByLayerId(R.id.spinner_border);
        shape.setStroke(borderWidth,textBodyColor);

//      Change color of spinner's dots
        LayerDrawable bgDots = (LayerDrawable) view.findViewById(R.id.book_spinner).getBackground();
        // SRC_IN keeps the dots' shape and replaces their pixels with the body color.
        bgDots.findDrawableByLayerId(R.id.spinner_dots).setColorFilter(textBodyColor, PorterDuff.Mode.SRC_IN);


        // Adapter over the nine titles, putting each title into the text1 view of
        // book_spinner_item; both overrides recolor that view on every bind so recycled rows pick
        // up the current color.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.book_spinner_item, R.id.text1, spinnerItemsName){

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                // Drop-down rows are built through super.getView, so they reuse the closed
                // spinner's item layout, which must therefore contain the spinner_separator view
                // looked up below.
                View item = super.getView(position, convertView, parent);

                TextView text1 = (TextView) item.findViewById(R.id.text1);
                text1.setTextColor(textBodyColor);

                // Alpha AA, 170 of 255, gives each drop-down row a roughly two-thirds opaque black
                // backdrop.
                item.setBackgroundColor(Color.parseColor("#AA000000"));

                View separator = item.findViewById(R.id.spinner_separator);
                // Separator lines take the title color, not the body color.
                separator.setBackgroundColor(textTitleColor);

                return item;
            }

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {


                View itemView = super.getView(position, convertView, parent);
                TextView textView = (TextView) itemView.findViewById(R.id.text1);


                textView.setTextColor(textBodyColor);
                return itemView;
            }
        };


        adapter.setDropDownViewResource(R.layout.book_spinner_dropdown_item);
        bookSpinner.setAdapter(adapter);

        /*When run app first time this block will set first element (Introduction) of Book*/
        if (getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(FIRST_LAUNCH, true)){
            bookSpinner.setSelection(0);
            // Writing false at once limits the forced selection to the first view creation; apply
            // writes to disk in the background.
            getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean(FIRST_LAUNCH, false).apply();
        }


        //Fetch AdView ID from build
        int adId = getResources().getIdentifier("admob_banner", "id", getContext().getPackageName());
        // getIdentifier returns 0 when this build has no id named admob_banner, and then the ad
        // block is skipped.
        if (adId != 0){
            AdView adView = (AdView) view.findViewById(adId);
            AdRequest.Builder builder = new AdRequest.Builder();
            AdRequest request = builder.build();
            adView.loadAd(request);
        }

        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {

        // Clearing first keeps exactly one section's text in the container, however often the
        // selection changes.
        LinearLayout textList = (LinearLayout) view.findViewById(R.id.book_text);

        textList.removeAllViews();

        TextView textView = new TextView(context);

        // The position is mapped to a string resource, and that string's HTML markup becomes
        // styled text.
        textView.setText(Html.fromHtml(context.getString(getIdFromPosition(selectedItemPosition))));

        textView.setTextColor(textBodyColor);

        textList.addView(textView);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Positions follow the order of spinnerItemsName in onCreateView, so adding or reordering a
     * section means changing both lists together; positions outside 0 to 8 are logged and yield
     * -1.
     */
    public int getIdFromPosition(int i){
        switch (i) {
            case 0:
                return R.string.book_text_intro;
            case 1:
                return R.string.book_text_star;
            case 2:
                return R.string.book_text_moon;
            case 3:
                return R.string.book_text_mars;
            case 4:
                return R.string.book_text_mercury;
            case 5:
                return R.string.book_text_jupiter;
            case 6:
                return R.string.book_text_venus;
            case 7:
                return R.string.book_text_saturn;
            case 8:
                return R.string.book_text_sun;
            default:
                Log.v(LOG_TAG, "-1");
                return -1;
        }
    }


}
