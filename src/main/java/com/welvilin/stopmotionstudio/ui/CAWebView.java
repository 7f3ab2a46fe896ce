package com.welvilin.stopmotionstudio.ui;

import app.core.DebugLog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvilin.stopmotionstudio.R;

public class CAWebView extends androidx.appcompat.app.AppCompatActivity {

    WebView webView;

    public void onBackButtonClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make the window full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hide the title bar.
        getSupportActionBar().hide();
        // Set the view.
        setContentView(R.layout.webview_activity);

        // Get the data.
        final Intent intent = getIntent();
        // The page comes from the "url" extra, and this is the only page loaded inside the
        // WebView.
        String url = intent.getStringExtra("url");

        // Get the web view.
        webView = (WebView)findViewById(R.id.webview1);

        // Enable javascript.
        webView.getSettings().setJavaScriptEnabled(true);

        // Use a web view client that opens followed links in an external app.
        webView.setWebViewClient(new WebViewClient(){

            // Every navigation the page starts is handed to an external app. Returning true keeps
            // the WebView on the first page. If no app can open the link, it is only logged.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Open the url in the default external browser app
                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(openUrlIntent);
                } catch (ActivityNotFoundException e) {
                    DebugLog.logException(e);
                }
                return true;
            }
        });

        // Request. this may take time.
        webView.loadUrl(url);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Loading stops whenever the activity is no longer visible.
        if (webView != null) {
            webView.stopLoading();
        }
    }
}
