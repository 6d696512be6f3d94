/*
 * Displays the planetary hour list, four day and night length texts and a banner ad, with the data
 * pushed in from outside through updateHourList, scrollTo and updateMetaData. Each of those stores
 * its input in a field before touching views, so a call made while no view exists is not lost:
 * onCreateView reattaches the saved adapter, redraws the saved lengths and repeats the saved
 * scroll. Tapping a row opens a dialog with the keywords for that row's planet. sendContext must
 * be called before any view or dialog work, because those paths read the context field.
 */
package com.soldanex.mobile.astroclock.Screens.ClockScreen;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldanex.mobile.astroclock.Core.KeywordsDescriptions;
import com.soldanex.mobile.astroclock.R;
import com.soldanex.mobile.astroclock.RetrofitQuery;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ClockFragment extends Fragment implements AdapterView.OnItemClickListener{


    public static final String LOG_TAG = "My_logs_clock";

    Context context;
    View view;

    /**
     * Read once per instance from a system property, falling back to the public sunrise-sunset
     * endpoint; Retrofit requires a base URL that ends with a slash.
     */
    private final String BASE_URL = System.getProperty("astroclock.sun_url", "http://api.sunrise-sunset.org/");
    private Gson gson = new GsonBuilder().create();
    private Retrofit retrofit = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create(gson)).baseUrl(BASE_URL).build();
    /**
     * Field initializers run in declaration order, so gson and retrofit exist before this proxy is
     * created.
     */
    RetrofitQuery retrofitQuery = retrofit.create(RetrofitQuery.class);

    /*ListAdapter and scroll flag for list of astrological hours*/
    ListView hourList = null;
    /**
     * Last adapter received; while it is non-null, onCreateView can rebuild the list without
     * waiting for the next update.
     */
    SimpleAdapter simpleAdapter = null;
    /**
     * Last requested row index, or null if no scroll has ever been requested.
     */
    Integer scroll = null;
    /**
     * Day length, night length, day hour length and night hour length, in the same order as the
     * ids and labels in showMetaData.
     */
    String[] metaData = null;

    private int bodyTextColor = Color.WHITE;
    public void setBodyTextColor(int newColor){
        bodyTextColor = newColor;
    }

    public ClockFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.clock_fragment, container, false);
        Log.v(LOG_TAG, "ON CREATE VIEW");

        // Restores the list in a recreated view from the adapter saved by an earlier update.
        if (simpleAdapter != null){
            hourList = (ListView) view.findViewById(R.id.hours_list_view);
            hourList.setAdapter(simpleAdapter);
            hourList.setOnItemClickListener(this);
        }

        AdView adView = (AdView) view.findViewById(R.id.admob_banner);
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest request = builder.build();
        // Unlike the book screen, this layout is expected to contain admob_banner, so the view is
        // looked up directly.
        adView.loadAd(request);


        showMetaData();

        if (scroll != null)
            scrollTo(scroll);

        return view;
    }

    public void sendContext(Context context){
        this.context = context;
    }

    //Clock Update Code
    public void updateHourList(SimpleAdapter adapter) {
        try {

            // Stored before any view access: if no view exists yet, findViewById on the null view
            // throws, the catch swallows the exception, and onCreateView attaches the saved
            // adapter later.
            simpleAdapter = adapter;
            hourList = (ListView) view.findViewById(R.id.hours_list_view);
            hourList.setAdapter(adapter);
            hourList.setOnItemClickListener(this);

        } catch (Exception e){
            e.printStackTrace();
        }


    }
    /**
     * The index is saved first, so a call made before the list exists is replayed by onCreateView.
     */
    public void scrollTo(final int s) {
        scroll = s;

        if (hourList != null){

            // Posting waits until the list has been laid out, and the runnable reads the scroll
            // field when it runs, so the latest request wins over this call's parameter.
            hourList.post(new Runnable() {
                @Override
                public void run() {

                    // Selects one row above the target so the preceding hour stays visible; index
                    // 5 selects row 4, while index 0 stays at 0.
                    hourList.setSelection((scroll == 0 ? scroll : scroll - 1));
                }
            });

            Log.v(LOG_TAG, "SET SELECTION");

        }
    }

    public View getClockFragmentView() {
        return view;
    }

    /**
     * The view parameter is the tapped row and hides the fragment's view field inside this method.
     * The row's hidden planet id becomes a string resource through KeywordsDescriptions and is
     * shown in a cancelable dialog whose text, separator and close button use the body color.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        View dialogView = View.inflate(context, R.layout.keywords_dialog, null);

        TextView text = (TextView) dialogView.findViewById(R.id.text);
        text.setTextColor(bodyTextColor);

        View separator = dialogView.findViewById(R.id.dialog_keywords_separator);
        separator.setBackgroundColor(bodyTextColor);

        //Get planet ID from hidden field of clicked item
        TextView planetViewFromList = (TextView) view.findViewById(R.id.list_hour_planet_id);
        String planetIdString = planetViewFromList.getText().toString();
        // Integer.parseInt throws NumberFormatException if the hidden field does not hold integer
        // text.
        int planetId = Integer.parseInt(planetIdString);

        KeywordsDescriptions keywordsDescriptions = new KeywordsDescriptions(context);

        int dialogTextSource = keywordsDescriptions.getKeywordsFromPlanetResourceId(planetId);
        String dialogText = context.getString(dialogTextSource);

        text.setText(dialogText);


        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        final AlertDialog dialog = dialogBuilder.create();
        // The close button sits in the inflated dialogView, so it can still be found and wired
        // after show().
        dialog.show();

        Button okButton = (Button) dialogView.findViewById(R.id.close_button);
        okButton.setTextColor(bodyTextColor);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Shows the day length, night length and the day and night hour lengths. They are kept so a
     * recreated view shows them again.
     */
    public void updateMetaData(String first, String second, String third, String fourth) {
        metaData = new String[]{first, second, third, fourth};
        showMetaData();
    }

    private void showMetaData() {
        // Either piece may arrive first: updateMetaData before the view exists only stores the
        // values, and onCreateView calls this again once the view exists.
        if (view == null || metaData == null)
            return;
        int[] ids = {R.id.day_length_text, R.id.night_length_text, R.id.day_hour_length_text, R.id.night_hour_length_text};
        int[] labels = {R.string.day_length, R.string.night_length, R.string.day_hour_length, R.string.night_hour_length};
        // ids, labels and metaData are parallel arrays indexed by i, so all three must keep the
        // same order and a length of four.
        for (int i = 0; i < ids.length; i++) {
            TextView lengthText = (TextView) view.findViewById(ids[i]);
            lengthText.setText(context.getString(labels[i]) + ": " + metaData[i]);
            lengthText.setTextColor(bodyTextColor);
        }
    }

}
