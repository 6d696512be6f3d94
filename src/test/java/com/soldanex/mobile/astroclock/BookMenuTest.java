/*
 * Drives the main screen under Robolectric, launched through AppHost at a fixed place, to check
 * the book tab, the options menu and the exit question. Each test stores its controller in a field
 * so the shared tearDown can close it through AppHost, and the activity field feeds the chapter
 * helper. Menu checks read the intents the activity started from its shadow instead of running
 * them, except the privacy screen, which is built from its intent so its web view can be
 * inspected.
 */
package com.soldanex.mobile.astroclock;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.soldanex.mobile.astroclock.Preference.MainPreferencesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookMenuTest {
    /**
     * Set by each test right after launch, so tearDown can close the activity even when a later
     * assertion fails.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        AppHost.close(controller);
    }

    /**
     * Reads the first child of the book's text container as a TextView holding the chapter's
     * opening; a ClassCastException here means that child changed type.
     */
    private String chapter() {
        LinearLayout text = activity.findViewById(R.id.book_text);
        return ((TextView) text.getChildAt(0)).getText().toString();
    }

    @Test
    public void theBookOpensAtTheIntroductionAndShowsTheChosenChapter() throws Exception {
        controller = AppHost.launch(50.08, 14.42);
        activity = controller.get();
        // On first launch the selected tab is index 3, the book, not the clock.
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        Spinner spinner = activity.findViewById(R.id.book_spinner);
        // Nine chapters are expected in the spinner, with the introduction at index 0, as the next
        // check confirms.
        assertEquals(9, spinner.getAdapter().getCount());
        assertTrue(chapter().startsWith("Planetary hours"));
        spinner.setSelection(4);
        // Spinner selection is delivered through the main looper, so it is idled before the new
        // chapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The chapter text is the failure message, and the check also requires that the bold
        // markup was rendered, not shown as raw tags.
        assertTrue(chapter(), chapter().startsWith("Mercury") && !chapter().contains("<b>"));
    }

    @Test
    public void theMenuOpensSettingsAndThePrivacyPolicy() throws Exception {
        controller = AppHost.launch(50.08, 14.42);
        activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity removes the intent it returns, so each menu click is checked
        // against its own intent.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainPreferencesActivity.class.getName(), settings.getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy screen is built from the very intent the menu produced, so whatever that
        // intent carries reaches WebActivity.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, privacy).setup().get();
        ShadowWebView webView = shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view));
        assertEquals("https://policy.example/home", webView.getLastLoadedUrl());
        assertTrue(web.findViewById(R.id.progressBar) instanceof ProgressBar);
        // Up navigation must report itself handled and also finish the screen.
        assertTrue(web.onSupportNavigateUp());
        assertTrue(web.isFinishing());
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        controller = AppHost.launch(50.08, 14.42);
        activity = controller.get();
        // the back key is pressed and let go: the main screen stays behind the question
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        // The latest dialog is the exit question, and its close_question view must hold the
        // matching string.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.close_question), AppHost.text(dialog.findViewById(R.id.close_question), R.id.close_question));
        // The negative button dismisses the question; the looper is idled so the dismissal takes
        // effect before isShowing is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // the toolbar's arrow asks the same
        SearchTest.find(activity.findViewById(R.id.toolbar_actionbar), android.widget.ImageButton.class).performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog instance must be showing, so the arrow builds the question afresh rather
        // than reshowing the dismissed one.
        assertTrue(again != dialog && again.isShowing());
        assertEquals(activity.getString(R.string.yes), again.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
