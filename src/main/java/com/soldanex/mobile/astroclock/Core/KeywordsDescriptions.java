/*
 * Maps string resource IDs between three kinds of planet text. Each keyword ID maps back to its
 * planet's name, and each planet name maps to one description resource and one combined keywords
 * resource. The planet names are the same R.string.moon to R.string.sun IDs held in AstroDay's
 * planet arrays. Unknown IDs give negative sentinel values rather than an exception.
 */
package com.soldanex.mobile.astroclock.Core;

import android.content.Context;

import com.soldanex.mobile.astroclock.R;

public class KeywordsDescriptions {
    Context context;

    /**
     * Keyword IDs per planet, from 9 for Jupiter up to 12 for Mars and Saturn; only membership is
     * checked, so order within an array does not matter.
     */
    int[]
            moonKeywords = new int [] {R.string.moon_kw_1, R.string.moon_kw_2, R.string.moon_kw_3,
            R.string.moon_kw_4, R.string.moon_kw_5, R.string.moon_kw_6, R.string.moon_kw_7,
            R.string.moon_kw_8, R.string.moon_kw_9, R.string.moon_kw_10, R.string.moon_kw_11},
            marsKeywords = new int [] {R.string.mars_kw_1, R.string.mars_kw_2, R.string.mars_kw_3,
            R.string.mars_kw_4, R.string.mars_kw_5, R.string.mars_kw_6, R.string.mars_kw_7,
            R.string.mars_kw_8, R.string.mars_kw_9, R.string.mars_kw_10, R.string.mars_kw_11,
            R.string.mars_kw_12},
            mercuryKeywords = new int [] {R.string.mercury_kw_1, R.string.mercury_kw_2,
            R.string.mercury_kw_3, R.string.mercury_kw_4, R.string.mercury_kw_5,
            R.string.mercury_kw_6, R.string.mercury_kw_7, R.string.mercury_kw_8,
            R.string.mercury_kw_9, R.string.mercury_kw_10, R.string.mercury_kw_11},
            jupiterKeywords = new int [] {R.string.jupiter_kw_1, R.string.jupiter_kw_2,
            R.string.jupiter_kw_3, R.string.jupiter_kw_4, R.string.jupiter_kw_5, R.string.jupiter_kw_6,
            R.string.jupiter_kw_7, R.string.jupiter_kw_8, R.string.jupiter_kw_9},
            venusKeywords = new int [] {R.string.venus_kw_1, R.string.venus_kw_2, R.string.venus_kw_3,
            R.string.venus_kw_4, R.string.venus_kw_5, R.string.venus_kw_6, R.string.venus_kw_7,
            R.string.venus_kw_8, R.string.venus_kw_9, R.string.venus_kw_10},
            saturnKeywords = new int [] {R.string.saturn_kw_1, R.string.saturn_kw_2,
            R.string.saturn_kw_3, R.string.saturn_kw_4, R.string.saturn_kw_5, R.string.saturn_kw_6,
            R.string.saturn_kw_7, R.string.saturn_kw_8, R.string.saturn_kw_9, R.string.saturn_kw_10,
            R.string.saturn_kw_11, R.string.saturn_kw_12},
            sunKeywords = new int [] {R.string.sun_kw_1, R.string.sun_kw_2, R.string.sun_kw_3,
            R.string.sun_kw_4, R.string.sun_kw_5, R.string.sun_kw_6, R.string.sun_kw_7,
            R.string.sun_kw_8, R.string.sun_kw_9, R.string.sun_kw_10};

    public KeywordsDescriptions(Context c) {
        context = c;
    }

    /**
     * Checks the arrays in the fixed order Moon, Mars, Mercury, Jupiter, Venus, Saturn, Sun and
     * returns the first planet whose array holds the ID, or -9999999 when none does.
     */
    public int getPlanetResourceIdFromKeyword(int resourceId) {
        if (arrayContain(moonKeywords, resourceId))
            return R.string.moon;

        if (arrayContain(marsKeywords, resourceId))
            return R.string.mars;

        if (arrayContain(mercuryKeywords, resourceId))
            return R.string.mercury;

        if (arrayContain(jupiterKeywords, resourceId))
            return R.string.jupiter;

        if (arrayContain(venusKeywords, resourceId))
            return R.string.venus;

        if (arrayContain(saturnKeywords, resourceId))
            return R.string.saturn;

        if (arrayContain(sunKeywords, resourceId))
            return R.string.sun;

        return -9999999;
    }

    /**
     * Linear scan that stops at the first match; an empty array gives false.
     */
    public boolean arrayContain(int [] arr, int targetValue) {
        for (int value : arr) {
            if (value == targetValue)
                return true;
        }
        return false;
    }

    /**
     * Switch labels on R.string fields compile only while those fields are constant expressions;
     * an ID that is not one of the seven planet names gives -99999.
     */
    public int getDescriptionFromPlanetResourceId(int resourceId) {
        switch (resourceId) {
            case R.string.moon:
                return R.string.book_text_moon;
            case R.string.mars:
                return R.string.book_text_mars;
            case R.string.mercury:
                return R.string.book_text_mercury;
            case R.string.jupiter:
                return R.string.book_text_jupiter;
            case R.string.venus:
                return R.string.book_text_venus;
            case R.string.saturn:
                return R.string.book_text_saturn;
            case R.string.sun:
                return R.string.book_text_sun;
        }
        return -99999;
    }

    /**
     * Same seven planet names as getDescriptionFromPlanetResourceId, mapped to each planet's
     * keywords text; any other ID gives -99999.
     */
    public int getKeywordsFromPlanetResourceId(int resourceId) {
        switch (resourceId) {
            case R.string.moon:
                return R.string.keywords_moon;
            case R.string.mars:
                return R.string.keywords_mars;
            case R.string.mercury:
                return R.string.keywords_mercury;
            case R.string.jupiter:
                return R.string.keywords_jupiter;
            case R.string.venus:
                return R.string.keywords_venus;
            case R.string.saturn:
                return R.string.keywords_saturn;
            case R.string.sun:
                return R.string.keywords_sun;
        }
        return -99999;
    }
}
