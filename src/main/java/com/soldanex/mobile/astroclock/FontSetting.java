/*
 * Replaces one of Typeface's static default font fields, chosen by its field name, with a typeface
 * loaded from the app's assets, using reflection. A failure at any step, such as a missing asset
 * or an unknown field name, is caught and logged and does not throw.
 */
package com.soldanex.mobile.astroclock;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class FontSetting {
    public static String LOG_TAG = "font_setting";

    /**
     * Asset file name, meant to be passed as customFont.
     */
    public static String OPEN_SANS = "open_sans.ttf";
    /**
     * Name of a static Typeface field, meant to be passed as defaultFontNameToOverride.
     */
    public static String SERIF = "SERIF";

    public static void overrideFont(Context ctx, String defaultFontNameToOverride, String customFont) {
        try {
            Typeface customFontTypeface = Typeface.createFromAsset(ctx.getAssets(), customFont);

            Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);

            defaultFontTypefaceField.setAccessible(true);
            // The receiver is null because the target field is static.
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Can not set custom font " + customFont + " instead of " + defaultFontNameToOverride);
        }
    }
}
