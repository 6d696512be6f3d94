package com.soldanex.mobile.astroclock.Preference;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;

/**
 * Zde udrzuji hodnoty klíčů z SharedPreferences, které se týkají mého Preference objektu
 * Zároveň zde řeším metody, které pracují s daty preferencí (třídy SilentModePreference)
 */
public final class SilentModeData {
    /**
     * название файла настроек
     */
    private static final String KEY = "personalizing_alarms";
    /**
     * Key for minimum value
     */
    private static final String KEY_MIN = "MIN";
    /**
     * Key for maximum value
     */
    private static final String KEY_MAX = "MAX";


    /**
     * Metoda pro ziskani maxima
     * @param context context host aktivity
     * @return maximální hodnota
     */
    public static int getMaxInt(Context context) {
        // Both bounds default to 72, so with nothing stored they are equal and isSilent returns
        // false.
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getInt(KEY_MAX, 72);
    }

    /**
     * Metoda pro ziskani minima
     * @param context context host aktivity
     * @return minimální hodnota
     */
    public static int getMinInt(Context context) {
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getInt(KEY_MIN, 72);
    }

    /**
     * Metoda pro kontrolu, zda mám vypnout zvuk
     * @param context context host aktivity
     * @param now kontrolovaný čas
     * @return true, pokud čas spadá do tichého rozsahu
     */
    public static boolean isSilent(Context context, Calendar now) {
        // One unit is 10 minutes (600000 ms). A stored value v means (v + 72) * 10 minutes after
        // midnight, so 0 is 12:00, 72 is the next midnight and 144 is the next noon.
        int step = 600000;
        long minT = (getMinInt(context) + 72) * step;
        long maxT = (getMaxInt(context) + 72) * step;

        Log.e("my_logs", minT + " " + maxT);

        if (minT != maxT) {
            Calendar min = (Calendar) now.clone();
            Calendar max = (Calendar) now.clone();

            // Hour and minute are zeroed, but the seconds and milliseconds of now are kept.
            min.set(Calendar.HOUR_OF_DAY, 0);
            min.set(Calendar.MINUTE, 0);

            min.setTimeInMillis(min.getTimeInMillis() + minT);

            max.set(Calendar.HOUR_OF_DAY, 0);
            max.set(Calendar.MINUTE, 0);
            max.setTimeInMillis(max.getTimeInMillis() + maxT);

            // When both ends fall after the next midnight, the whole range is moved back to the
            // early hours of the current day.
            if (SilentModeData.getMaxInt(context) > 72 && SilentModeData.getMinInt(context) > 72) {
                min.add(Calendar.DAY_OF_YEAR, -1);
                max.add(Calendar.DAY_OF_YEAR, -1);
            }
            // Strict comparisons, so a time equal to either end is not silent.
            if (min.before(now) && now.before(max)) {
                return true;
            }
            // try the same range one day earlier
            min.add(Calendar.DAY_OF_YEAR, -1);
            max.add(Calendar.DAY_OF_YEAR, -1);
            if (min.before(now) && now.before(max)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Metoda pro přiřazení hodnot do SharedPreferences
     * @param context context host aktivity
     * @param min minimální hodnota k uložení
     * @param max maximální hodnota k uložení
     */
    public static void putValues(Context context, int min, int max) {
        // The two values go through separate apply() calls.
        context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putInt(KEY_MIN, min).apply();
        context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putInt(KEY_MAX, max).apply();
    }
}
