/*
 * Switches planet labels between localized names and single-character astrological symbols
 * according to the "planet_format" entry in the default shared preferences. A missing entry or the
 * value "text" selects names in the Open Sans asset font; any other value selects symbols in the
 * FreeMono asset font. A label's current state is judged from its text length: names are written
 * only over text of at most one character, and symbols over text of any other length, so a
 * repeated call on an already converted label leaves it as it is. Names and symbols are paired
 * through the string resource ids of the seven planets.
 */
package com.soldanex.mobile.astroclock.Core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.soldanex.mobile.astroclock.R;

public class PlanetStandardization {

    /**
     * This value selects names; it is also the default when "planet_format" is unset.
     */
    public static String PLANET_DEFAULT = "text";
    public static String PLANET_SYMBOL = "symbol";
    public static String PLANET_FORMAT = "planet_format";

    /**
     * These are file names of fonts in the app's assets, loaded anew with createFromAsset on each
     * use.
     */
    public static String FREE_MONO = "FreeMono.ttf";
    public static String OPEN_SANS = "open_sans.ttf";

    Context context;
    SharedPreferences prefs;

    public PlanetStandardization (Context context) {
        this.context=context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isStandard() {

        if (prefs.getString(PLANET_FORMAT, PLANET_DEFAULT).equals(PLANET_DEFAULT))
            return true;
        else
            return false;
    }

    /**
     * Used for list rows. The planet's string resource id is read as a decimal integer from a
     * companion id view in the same row, chosen by whether textView is the hour or the day planet
     * label; id text that is not numeric makes parseInt throw NumberFormatException.
     */
    public void standardize(View convertView, TextView textView) {
        int planetResource;

        if (textView.getId() == R.id.list_hour_planet_text)
            planetResource = Integer.parseInt(((TextView) convertView.findViewById(R.id.list_hour_planet_id)).getText().toString());
        else
            planetResource = Integer.parseInt(((TextView) convertView.findViewById(R.id.list_day_planet_id)).getText().toString());

        // Standardization.
        if (isStandard()) {
            if (textView.getText().toString().length() <=1) {
                textView.setText(context.getString(planetResource));
                textView.setTypeface(Typeface.createFromAsset(context.getAssets(), OPEN_SANS));
                // setTextSize takes sp, so names are drawn at 14 sp here and symbols at 22 sp
                // below.
                textView.setTextSize(14);
            }
        } else  {
            // A single character means the symbol is already shown.
            if (textView.getText().toString().length() != 1) {
                // An unknown resource id gives an empty symbol, whose length of 0 makes the next
                // call try again.
                textView.setText(getPlanetSymbolFromResourceId(planetResource));
                textView.setTypeface(Typeface.createFromAsset(context.getAssets(), FREE_MONO));
                textView.setTextSize(22);
            }
        }
    }

    /**
     * Recolours the seven planet checkbox labels of the search view on every call, then converts
     * all seven together. Only the moon label's text length decides whether they are already in
     * the wanted form.
     */
    public void standardize(View convertView, int color) {
        // Initializing views.
        TextView moon = (TextView) convertView.findViewById(R.id.search_checkbox_moon_text);
        TextView mars = (TextView) convertView.findViewById(R.id.search_checkbox_mars_text);
        TextView mercury = (TextView) convertView.findViewById(R.id.search_checkbox_mercury_text);
        TextView jupiter = (TextView) convertView.findViewById(R.id.search_checkbox_jupiter_text);
        TextView venus = (TextView) convertView.findViewById(R.id.search_checkbox_venus_text);
        TextView saturn = (TextView) convertView.findViewById(R.id.search_checkbox_saturn_text);
        TextView sun = (TextView) convertView.findViewById(R.id.search_checkbox_sun_text);

        // Setting colors.
        moon.setTextColor(color);
        mars.setTextColor(color);
        mercury.setTextColor(color);
        jupiter.setTextColor(color);
        venus.setTextColor(color);
        saturn.setTextColor(color);
        sun.setTextColor(color);

        // Standardization.
        if (isStandard()) {
            if (moon.getText().toString().length() <= 1) {
                moon.setText(context.getString(R.string.moon));
                mars.setText(context.getString(R.string.mars));
                mercury.setText(context.getString(R.string.mercury));
                jupiter.setText(context.getString(R.string.jupiter));
                venus.setText(context.getString(R.string.venus));
                saturn.setText(context.getString(R.string.saturn));
                sun.setText(context.getString(R.string.sun));
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), OPEN_SANS);
                moon.setTypeface(typeface);
                mars.setTypeface(typeface);
                mercury.setTypeface(typeface);
                jupiter.setTypeface(typeface);
                venus.setTypeface(typeface);
                saturn.setTypeface(typeface);
                sun.setTypeface(typeface);
                // These sizes are also in sp: 9 for names here and 20 for symbols below.
                moon.setTextSize(9);
                mars.setTextSize(9);
                mercury.setTextSize(9);
                jupiter.setTextSize(9);
                venus.setTextSize(9);
                saturn.setTextSize(9);
                sun.setTextSize(9);
            }
        } else  {
            // A single character means the symbols are already shown.
            if (moon.getText().toString().length() != 1) {
                moon.setText("\u263D");
                mars.setText("\u2642");
                mercury.setText("\u263F");
                jupiter.setText("\u2643");
                venus.setText("\u2640");
                saturn.setText("\u2644");
                sun.setText("\u2609");
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), FREE_MONO);
                moon.setTypeface(typeface);
                mars.setTypeface(typeface);
                mercury.setTypeface(typeface);
                jupiter.setTypeface(typeface);
                venus.setTypeface(typeface);
                saturn.setTypeface(typeface);
                sun.setTypeface(typeface);
                moon.setTextSize(20);
                mars.setTextSize(20);
                mercury.setTextSize(20);
                jupiter.setTextSize(20);
                venus.setTextSize(20);
                saturn.setTextSize(20);
                sun.setTextSize(20);
            }
        }
    }

    /**
     * Applies the same rule to text that is not yet in a view. With names selected, an empty
     * string or a symbol becomes the name of resourceId and a longer name is kept; with symbols
     * selected, a one-character string is kept and anything else becomes the symbol.
     */
    public String standardize(String planetString, int resourceId) {
        String stringToReturn;

        if (isStandard()) {
            if (planetString.length() <= 1)
                stringToReturn = context.getString(resourceId);
            else
                stringToReturn = planetString;
        } else {
            if (planetString.length() != 1)
               stringToReturn = getPlanetSymbolFromResourceId(resourceId);
            else
                stringToReturn = planetString;
        }

        return stringToReturn;
    }

    /**
     * Sets only the font and the size, in sp, and leaves the text unchanged.
     */
    public void standardizeTypeface(TextView tv, int standardSize, int symbolSize) {

        if (isStandard()) {
            tv.setTypeface(Typeface.createFromAsset(context.getAssets(), OPEN_SANS));
            tv.setTextSize(standardSize);
        } else {
            tv.setTypeface(Typeface.createFromAsset(context.getAssets(), FREE_MONO));
            tv.setTextSize(symbolSize);
        }
    }

    /**
     * Maps each of the seven symbols back to its localized name; any other string, names included,
     * comes back unchanged.
     */
    public String getPlanetStringFromPlanetSymbol(String string) {

        switch (string) {
            case "\u263D":
                string = context.getString(R.string.moon);
                break;
            case "\u2642":
                string = context.getString(R.string.mars);
                break;
            case "\u263F":
                string = context.getString(R.string.mercury);
                break;
            case "\u2643":
                string = context.getString(R.string.jupiter);
                break;
            case "\u2640":
                string = context.getString(R.string.venus);
                break;
            case "\u2644":
                string = context.getString(R.string.saturn);
                break;
            case "\u2609":
                string = context.getString(R.string.sun);
                break;
        }

        return string;
    }

    /**
     * Maps the seven planet string resource ids to their symbols and returns an empty string for
     * any other id.
     */
    public String getPlanetSymbolFromResourceId(int resource) {

        switch (resource) {
            case R.string.moon:
                return "\u263D";
            case R.string.mars:
                return "\u2642";
            case R.string.mercury:
                return "\u263F";
            case R.string.jupiter:
                return "\u2643";
            case R.string.venus:
                return "\u2640";
            case R.string.saturn:
                return "\u2644";
            case R.string.sun:
                return "\u2609";
            default:
                return "";
        }
    }

}
