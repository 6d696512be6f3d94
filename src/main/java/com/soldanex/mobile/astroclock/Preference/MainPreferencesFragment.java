/*
 * Builds the settings list from the preference XML and adds custom handling for three entries: the
 * alarm ringtone, the text color and the hourly signal sound. Ringtone choices go to external
 * picker activities and come back through onActivityResult, told apart by request code 0 (alarm)
 * or 1 (hourly sound). Each ringtone entry keeps its own SharedPreferences file named after its
 * key. That file holds the chosen URI under the key and a display name under RINGTONE_NAME, and
 * the name is read back as the summary. The host must call sendContext before onCreate runs, since
 * every preference read goes through that context.
 */
package com.soldanex.mobile.astroclock.Preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import com.flask.colorpicker.ColorPickerView;
import com.soldanex.mobile.astroclock.R;

/**
 * Fragment pro zobrazeni nastaveni definovaného v XML.
 */
@SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
public class MainPreferencesFragment extends PreferenceFragment {
    /**
     * Jméno pro klíč co dime do SharedPreferences(for Ringtone Preference object)
     */
    private final String RINGTONE_NAME = "RINGTONE_NAME";
    /**
     * Context aktivity, ve ktere je fragment hostovan
     */
    private Context context;
    /**
     * Volba zvoneni budiku
     */
    private ListPreference ringtonePreference;
    /**
     * Volba zvoneni hodinoveho signalu
     */
    private Preference personalizingHourRingtone;

    /*
   On Create s nastavenimi preferencemi
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference);

        // manually perform ringtone summary setting
        ringtonePreference = (ListPreference) findPreference("personalizing_ringtone");
        // The summary comes from the stored display name, falling back to the default ringtone
        // label when nothing has been picked yet.
        ringtonePreference.setSummary(context.getSharedPreferences(ringtonePreference.getKey(), Context.MODE_PRIVATE).getString(RINGTONE_NAME, context.getString(R.string.alarm_ringtone_default)));
        ringtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Any value other than "default" opens the audio library picker, and the picked
                // file arrives in onActivityResult under request code 0. Returning true lets the
                // list preference store newValue itself.
                if (!newValue.toString().equals("default")) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 0);
                }

                else {
                    // Choosing "default" clears the stored URI to an empty string and resets both
                    // the summary and the stored name to the default label.
                    context.getSharedPreferences(ringtonePreference.getKey(), Context.MODE_PRIVATE).edit().putString(ringtonePreference.getKey(), "").apply();
                    ringtonePreference.setSummary(context.getString(R.string.alarm_ringtone_default));
                    context.getSharedPreferences(ringtonePreference.getKey(), Context.MODE_PRIVATE).edit().putString(RINGTONE_NAME, context.getString(R.string.alarm_ringtone_default)).apply();
                }

                return true;
            }
        });

        // handle UI actions about text color
        findPreference("personalizing_color").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The color is stored as a "#AARRGGBB" string; opaque white is used when none is
                // saved yet.
                int colorValue = Color.parseColor(PreferenceManager.getDefaultSharedPreferences(context).getString("personalizing_color",
                        "#FFFFFFFF"));

                View layout = View.inflate(getActivity(), R.layout.color_picker_dialog, null);
                final ColorPickerView colorPickerView = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
                colorPickerView.setInitialColor(colorValue, false);
                new AlertDialog.Builder(getActivity())
                        .setView(layout)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK saves. The picked ARGB int is written as eight lowercase
                                // hex digits, e.g. opaque red 0xFFFF0000 becomes "#ffff0000",
                                // which Color.parseColor reads back on the next click. Cancel
                                // leaves the stored value untouched.
                                PreferenceManager.getDefaultSharedPreferences(context).edit()
                                        .putString("personalizing_color", String.format("#%08x", colorPickerView.getSelectedColor()))
                                        .commit();
                            }
                        }).show();

                return true;
            }
        });

        // hour ringtone Preference object
        personalizingHourRingtone = findPreference("personalizing_hour_ringtone");
        // The entry may be absent from the XML, so all hourly-sound handling is skipped when
        // findPreference returns null.
        if (personalizingHourRingtone != null) {


                // starting with Android Oreo and up 8 a ringtone Preference object is notification settings object
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.0 the sound belongs to the notification channel, so the summary
                // is cleared and a click opens the system channel settings instead of a picker.
                personalizingHourRingtone.setTitle(R.string.preference_notofication_sound_title);
                personalizingHourRingtone.setSummary(null);
            }
            else {
                // Before 8.0 the summary shows the stored sound name, or the 'none' label if no
                // sound has been picked.
                personalizingHourRingtone.setSummary(context.getSharedPreferences(personalizingHourRingtone.getKey(), Context.MODE_PRIVATE).getString(RINGTONE_NAME, getString(R.string.hour_alarm_none)));
            }

            personalizingHourRingtone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // open notification channel settings
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                        // Opens the system settings page of the channel with this id, belonging to
                        // this package.
                        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "AstroClockNotification");
                        startActivity(intent);
                    }

                    // wanna get notification ringtone
                    else {
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        // find is there our ringtone?
                        String ringtoneURI = context.getSharedPreferences(personalizingHourRingtone.getKey(), Context.MODE_PRIVATE).getString(personalizingHourRingtone.getKey(), null);
                        // A previously saved URI is passed to the picker so it opens with that
                        // sound preselected; on first use no existing URI is sent.
                        if (ringtoneURI != null) {
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneURI));
                        }
                        // choose ringtone
                        startActivityForResult(intent, 1);
                    }

                    return true;
                }
            });
        }
    }
    /*
    Zpracovani vysledku vyberu zvoneni
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // general ringtone manipulation
        if (requestCode == 0 && data != null) {
            // Request 0 is handled whenever data is present, whatever the result code. A missing
            // data URI is stored as an empty string, which plays the bundled sound, and shown with
            // the default ringtone's name.
            Uri pickedUri = data.getData();
            context.getSharedPreferences(ringtonePreference.getKey(), Context.MODE_PRIVATE).edit().putString(ringtonePreference.getKey(), (pickedUri == null
                    ? ""
                    : pickedUri.toString())).apply();
            // The readable name, not the URI, is what onCreate later shows as the summary, so it
            // is stored alongside the URI.
            String ringtoneName = pickedUri == null ? context.getString(R.string.alarm_ringtone_default) : getFileName(pickedUri);
            ringtonePreference.setSummary(ringtoneName);
            context.getSharedPreferences(ringtonePreference.getKey(), Context.MODE_PRIVATE).edit().putString(RINGTONE_NAME, ringtoneName).apply();
        }
        // hour ringtone picker result
        else if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // pick ringtone object
            Uri pickedRingtoneUri;
            // The hourly picker is handled only on RESULT_OK, so cancelling keeps both the old URI
            // and the old summary. After either branch below, the URI is saved under the
            // preference key; a null removes that key, so the next picker opens with no
            // preselection.
            if (data != null) {
                pickedRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            }
            else {
                pickedRingtoneUri = null;
            }

            // nothing choose
            if (pickedRingtoneUri == null || pickedRingtoneUri.toString().equals("com.mediatek.uri.silent_notificaton")) {
                // A null pick (the picker's silent choice) or one specific silent URI string are
                // both treated as no sound and shown with the 'none' label.
                context.getSharedPreferences(personalizingHourRingtone.getKey(), Context.MODE_PRIVATE).edit().putString(RINGTONE_NAME, getString(R.string.hour_alarm_none)).apply();
                personalizingHourRingtone.setSummary(R.string.hour_alarm_none);
            }
            // some value to save
            else {
                // Any other URI is resolved through RingtoneManager to get its title for the
                // summary and stored name, and stop is called on the Ringtone once the title is
                // read.
                Ringtone ringtone = RingtoneManager.getRingtone(context, pickedRingtoneUri);
                personalizingHourRingtone.setSummary(ringtone.getTitle(context));
                context.getSharedPreferences(personalizingHourRingtone.getKey(), Context.MODE_PRIVATE).edit().putString(RINGTONE_NAME, ringtone.getTitle(context)).apply();
                ringtone.stop();
            }

            // save value to SharedPreferences
            context.getSharedPreferences(personalizingHourRingtone.getKey(), Context.MODE_PRIVATE).edit().putString(personalizingHourRingtone.getKey(), (pickedRingtoneUri == null) ? null : pickedRingtoneUri.toString()).apply();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Predam referenci aktivity, ve ktere je fragment hostovan
     * @param context Context host aktivity
     */
    public void sendContext(Context context) {
        // Must be called before onCreate; the fragment keeps this reference and uses it for every
        // SharedPreferences read and write and for content queries.
        this.context = context;
    }

    /**
     * pomocna metoda pro ziskani jmena vybraneho souboru
     * @param uri Objekt uri, z ktereho chci ziskat jmeno
     */
    private String getFileName(Uri uri) {
        String result = null;
        // Only content URIs are looked up in their provider for a display name; the cursor is
        // closed whether or not it had a row.
        if (uri.getScheme().equals("content") && context != null) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                result = cursor.getString(columnIndex);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Fallback for other schemes or a missing name is the last path segment, e.g.
        // /storage/Music/bell.mp3 gives bell.mp3; a path with no slash is returned whole.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }
}
