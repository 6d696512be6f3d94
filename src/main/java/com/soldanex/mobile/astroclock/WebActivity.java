/*
 * Shows a fixed policy page in a WebView under a toolbar and keeps a progress bar visible while
 * each page loads. The toolbar's up arrow closes the screen the same way the back button does.
 */
package com.soldanex.mobile.astroclock;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class WebActivity extends AppCompatActivity {
    private final String PRIVACY_POLICY_URL = "https://policy.example/home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        // This is not null here because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        WebView webView = (WebView)findViewById(R.id.web_view);
        // With a WebViewClient set, links followed on the page load inside this WebView rather
        // than being handed to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs for each navigation, including redirects and followed links, so the bar
                // reappears on every new load.
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(PRIVACY_POLICY_URL);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Returning true tells the framework that the up navigation was handled.
        onBackPressed();

        return true;
    }
}
