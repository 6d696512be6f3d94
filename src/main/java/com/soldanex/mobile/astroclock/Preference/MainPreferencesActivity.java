/*
 * Shows the app's settings screen by placing the preference fragment over the content area, with
 * an Up arrow and a title in the action bar. Leaving the screen by Back or by Up sends two
 * broadcasts, one carrying the MAP_QUIT action and extra, and one with the change action so
 * receivers can pick up edited settings.
 */
package com.soldanex.mobile.astroclock.Preference;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.soldanex.mobile.astroclock.MainActivity;
import com.soldanex.mobile.astroclock.R;
import com.soldanex.mobile.astroclock.UpdateService.ChangeReceiver;

/**
 * Activity třída pro zobrazeni nastaveni definovaného v XML.
 */
public class MainPreferencesActivity extends AppCompatActivity {
    /**
     * ActionBar
     */
    private ActionBar actionBar;

    /*
    Vytvoření aktivity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.PreferenceScreenTheme);
        MainPreferencesFragment preferencesFragment = new MainPreferencesFragment();
        // The fragment reads this context in its own onCreate, so it must be handed over before
        // the transaction is committed.
        preferencesFragment.sendContext(this);
        getFragmentManager().beginTransaction().replace(android.R.id.content, preferencesFragment).commit();

        actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.action_settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onKeyDown with a synthetic Back event so it sends the same two
            // broadcasts as the hardware key; finish then closes the screen.
            onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, 0));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // broadcast "MAP_QUIT"
            Intent intent = new Intent(MainActivity.MAP_QUIT);
            intent.putExtra(MainActivity.MAP_QUIT, true);
            sendBroadcast(intent);
            // notify that settings may have changed
            sendBroadcast(new Intent(ChangeReceiver.CHANGE_ACTION));
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
