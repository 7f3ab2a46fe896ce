/*
 * Full-screen help viewer that shows the page named by the "URL" and "TITLE" intent extras, or the
 * help title and URL from string resources when no URL is given. A main WebView shows the content.
 * A second table-of-contents WebView sits on top of it and is moved off to the right by its
 * translation. After each page load, a script replaces window.print so that printing navigates to
 * a private print scheme; the main view's client catches that and starts Android printing. A
 * toolbar toggle slides the contents panel in and out, with the item's checked state as the open
 * flag. The menu is stored so the contents view's client can reset the toggle after a link is
 * chosen.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.R;
import app.core.DebugLog;

public class CAHelpViewActivity extends AppCompatActivity {

    /**
     * Saved by onCreateOptionsMenu and null until then; the contents link handler checks it before
     * resetting the toggle.
     */
    Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_cahelpview);
        Intent intent = getIntent();

        String title = intent.getStringExtra("TITLE");
        String url = intent.getStringExtra("URL");
        // Only a missing URL triggers the fallback, and then the title is replaced too. A URL
        // given without "TITLE" leaves the title null.
        if (url == null) {
            title = getString(R.string.help);
            url = getString(R.string.help_url);
        }

        setTitle(title);
        final WebView webView = (WebView) findViewById(R.id.cahelpview_webview);
        final WebView tocWebView = (WebView) findViewById(R.id.cahelpview_webview_toc);
        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL that is neither on the help site nor the print scheme goes to an external
                // app through ACTION_VIEW. If no app can handle it, the URL is only logged, and it
                // is never loaded in the help view.
                if (!url.startsWith("https://www.app-vendor.example") && !url.startsWith("com.welvilin.inapphelp:print")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        DebugLog.log(url);
                    }
                    return true;
                }

                else if (url.startsWith("com.welvilin.inapphelp:print")) {
                    // A print request from the page prints the main help view, whichever view sent
                    // the request.
                    printWebView((WebView) findViewById(R.id.cahelpview_webview));
                } else {
                    DebugLog.log(url);
                    // Help-site URLs are loaded explicitly in the same view, because the method
                    // returns true, which stops the WebView from loading the URL by itself.
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // evaluateJavascript needs API 19, so older devices get no print hook and
                // window.print keeps its default behaviour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Each page load starts with a fresh window object, so the override is
                    // injected again after every finished page. A page calling print() then
                    // navigates to the print scheme that shouldOverrideUrlLoading intercepts.
                    final String script = "(function(){var originalPrintFn = window.print;window.print = function(){window.location = 'com.welvilin.inapphelp:print';}})();";
                    // The callback only logs the value the script returns.
                    webView.evaluateJavascript(script, new ValueCallback() {

                        @Override
                        public void onReceiveValue(Object value) {
                            String jsonValue = (String) value;
                            logResult(jsonValue);
                        }

                        public void logResult(String jsonValue) {
                            DebugLog.logf("LogName" , jsonValue);
                        }
                    });
                }
            }

        });

        webView.loadUrl(url);

        // Table of contents view
        tocWebView.getSettings().setJavaScriptEnabled(true);
        tocWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DebugLog.log(url);
                // A click that resolves to the contents page itself is ignored, so the panel keeps
                // its own page. Any other link loads in the main view and closes the panel.
                if (url.equalsIgnoreCase(getString(R.string.help_toc_url))){
                } else {
                    webView.loadUrl(url);
                    if (menu != null) {
                        MenuItem tocMenuItem = menu.findItem(R.id.helpview_toc);
                        tocMenuItem.setIcon(R.drawable.ic_toc);
                        tocMenuItem.setChecked(false);
                        // A translation equal to the main view's width moves the panel just off
                        // the right edge. This only happens when the menu exists, because the
                        // toggle item must be reset at the same time.
                        tocWebView.animate().translationX(webView.getWidth());
                    }
                }
                return true;
            }

        });
        tocWebView.loadUrl(getString(R.string.help_toc_url));

        // Set toc webview
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.cahelpview_rootlayout);
        // Widths are still 0 during onCreate. Posting to the root layout runs after layout, when
        // the main view's width is known, so the panel starts hidden off screen.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                tocWebView.setTranslationX(webView.getWidth());
            }
        });

    }


    // ! Add buttons
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cahelpview, menu);
        this.menu = menu;
        return true;
    }

    // ! Menu buttons clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        else if (itemId == R.id.helpview_toc) {
            final WebView webView = (WebView) findViewById(R.id.cahelpview_webview);
            final WebView tocWebView = (WebView) findViewById(R.id.cahelpview_webview_toc);
            // Checked means the panel is open. The handler flips the icon and checked state, then
            // slides the panel either to 0 (shown) or to the main view's width (hidden).
            if (item.isChecked()) {
                item.setIcon(R.drawable.ic_toc);
                item.setChecked(false);
                tocWebView.animate().translationX(webView.getWidth());
            }
            else {
                item.setIcon(R.drawable.ic_toc_selected);
                item.setChecked(true);
                tocWebView.animate().translationX(0);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @TargetApi(19)
    private void printWebView(WebView webView) {
        // Printing needs API 19; on older devices the print request does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
            String jobName = getString(R.string.app_name) + " Document";
            // The default PrintAttributes leave page settings to the system print dialog.
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
        }
    }

    /**
     * Close activity.
     */
    @Override
    public void onBackPressed() {
        // Back always closes the activity and does not step back through pages visited in the
        // WebView.
        finish();
    }
}
