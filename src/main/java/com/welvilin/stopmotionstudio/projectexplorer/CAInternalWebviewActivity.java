/*
 * Shows a web page full screen in a WebView and lets the user print it. The page's title and
 * address come from the launching intent's "TITLE" and "URL" extras, and onCreate loads the page
 * once. The print menu item looks up the same WebView again and hands it to printPage. The back
 * button and the action-bar up arrow both finish the activity.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.stopmotionstudio.R;
import app.core.DebugLog;

import java.util.Objects;

public class CAInternalWebviewActivity extends AppCompatActivity {

    /**
     * Print page.
     */
    private void printPage(WebView webview) {
        // The system print service runs the job. The adapter renders what the WebView currently
        // holds, and the print attributes are built with nothing set.
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webview.createPrintDocumentAdapter();
        String jobName = "Stop Motion Studio Document";
        PrintAttributes attributes = new PrintAttributes.Builder().build();

        printManager.print(jobName, printAdapter, attributes);
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requireNonNull throws if the theme gives this activity no action bar, so the up arrow
        // needs a theme that has one.
        Objects.requireNonNull(this.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        this.setContentView(R.layout.activity_cainternal_webview);

        Intent intent = this.getIntent();
        String title = intent.getStringExtra("TITLE");
        String url = intent.getStringExtra("URL");

        // Set up the title.
        this.setTitle(title);

        // Load the URL.
        WebView webView = (WebView) findViewById(R.id.cainternal_webView_webView);
        // Setting a client keeps link navigation inside this WebView rather than handing it to
        // another app. Load errors are only logged.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DebugLog.log("Error " + description);
            }

        });
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_cainternal_webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen the same way back does.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        // The WebView is found again by id because onCreate keeps no field for it.
        if (id == R.id.cainternalwebview_action_print) {
            WebView webView = (WebView) this.findViewById(R.id.cainternal_webView_webView);
            this.printPage(webView);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
