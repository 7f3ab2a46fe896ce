/*
 * Starts each web-based screen through Robolectric from an explicit intent and setup(), then reads
 * the WebView shadow to see which URL or HTML the screen handed to its view. Link handling is
 * tested by calling the screen's installed WebViewClient with a chosen URL. The test then checks
 * the shadow's last loaded URL and the activity shadow's next started intent, which together tell
 * whether a link stayed in the screen or went to another app. Each test builds its own activity.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.webkit.WebView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CAWebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** The help, web page, YouTube player and settings screens, each started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class CAWebPagesActivityTest {

    /**
     * Explicit intent for the given screen in the test application; the tests append their extras
     * to it.
     */
    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void helpShowsDefaultPageAndTocAndPrintLinkStaysInApp() {
        CAHelpViewActivity activity = Robolectric.buildActivity(CAHelpViewActivity.class, intent(CAHelpViewActivity.class)).setup().get();
        WebView page = activity.findViewById(R.id.cahelpview_webview);
        WebView toc = activity.findViewById(R.id.cahelpview_webview_toc);
        assertEquals(activity.getString(R.string.help), activity.getTitle().toString());
        // setup() runs the activity through resume, so both views must have been given their pages
        // by then; the shadow records the URL passed to loadUrl without fetching it.
        assertEquals(activity.getString(R.string.help_url), shadowOf(page).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.help_toc_url), shadowOf(toc).getLastLoadedUrl());

        // A TOC entry opens in the main view; the page's print request is no outside link.
        shadowOf(toc).getWebViewClient().shouldOverrideUrlLoading(toc, "http://127.0.0.1/help/capture.html");
        assertEquals("http://127.0.0.1/help/capture.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "com.welvilin.inapphelp:print");
        // getNextStartedActivity also removes what it returns, so null here means the print
        // request started no other app.
        assertNull(shadowOf(activity).getNextStartedActivity());

        RoboMenuItem tocItem = new RoboMenuItem(R.id.helpview_toc);
        // RoboMenuItem carries only the id; true means the screen handled the TOC item, and the
        // screen also marked the item checked.
        assertTrue(activity.onOptionsItemSelected(tocItem));
        assertTrue(tocItem.isChecked());
    }

    @Test
    public void helpLinksToOtherHelpPagesStayInTheHelp() {
        CAHelpViewActivity activity = Robolectric.buildActivity(CAHelpViewActivity.class, intent(CAHelpViewActivity.class)).setup().get();
        WebView page = activity.findViewById(R.id.cahelpview_webview);
        // Builds a sibling of the start page, so a start URL ending in index.html gives
        // capture.html in the same folder; a start URL without index.html would make the link
        // equal the start page.
        String link = activity.getString(R.string.help_url).replace("index.html", "capture.html");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void helpLinkThatNoAppOpensLeavesTheHelpAsItWas() {
        CAHelpViewActivity activity = Robolectric.buildActivity(CAHelpViewActivity.class, intent(CAHelpViewActivity.class)).setup().get();
        WebView page = activity.findViewById(R.id.cahelpview_webview);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when nothing
        // resolves a started intent, so this outside link has no app to open it; the client must
        // still return true and leave the page on the help start URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1/shop.html"));
        assertEquals(activity.getString(R.string.help_url), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void internalWebviewShowsTitleAndUrlOfItsIntent() {
        Intent start = intent(CAInternalWebviewActivity.class).putExtra("TITLE", "Privacy").putExtra("URL", "http://127.0.0.1/privacy/");
        CAInternalWebviewActivity activity = Robolectric.buildActivity(CAInternalWebviewActivity.class, start).setup().get();
        assertEquals("Privacy", activity.getTitle().toString());
        assertEquals("http://127.0.0.1/privacy/", shadowOf((WebView) activity.findViewById(R.id.cainternal_webView_webView)).getLastLoadedUrl());
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void youtubePlaybackEmbedsTheVideoOfItsIntent() {
        Intent start = intent(CAYoutubePlaybackActivity.class).putExtra("videoID", "abc123");
        CAYoutubePlaybackActivity activity = Robolectric.buildActivity(CAYoutubePlaybackActivity.class, start).setup().get();
        WebView player = activity.findViewById(R.id.cayoutube_webView);
        // The player gets HTML through loadData rather than a URL, so the check searches the
        // recorded data for the embed path carrying the video id.
        assertTrue(shadowOf(player).getLastLoadData().data.contains("youtube.com/embed/abc123"));
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.onBackButtonClick(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewShowsItsPageAndSendsLinksOut() {
        Intent start = intent(CAWebView.class).putExtra("url", "file:///android_asset/learn/getting_started.html");
        CAWebView activity = Robolectric.buildActivity(CAWebView.class, start).setup().get();
        WebView page = activity.findViewById(R.id.webview1);
        assertEquals("file:///android_asset/learn/getting_started.html", shadowOf(page).getLastLoadedUrl());
        // In this screen an outside link goes to another app as ACTION_VIEW and the client returns
        // true, so the page stays on its asset file.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1/more.html"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("file:///android_asset/learn/getting_started.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void movieViewPlaysTheFileOfItsIntent() throws Exception {
        Intent start = intent(CAMovieViewActivity.class).putExtra("url", "android.resource://com.welvilin.stopmotionstudio/raw/idle_thumb_shorter");
        CAMovieViewActivity activity = Robolectric.buildActivity(CAMovieViewActivity.class, start).setup().get();
        // Each round advances the main looper by 100 ms and sleeps 50 ms of real time, so work
        // finished on another thread can post back and hide the waiting label; after 50 rounds,
        // about 2.5 s, the assertion below fails.
        for (int i = 0; i < 50 && activity.findViewById(R.id.waitingLabel).isShown(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertFalse(activity.findViewById(R.id.waitingLabel).isShown());
        activity.onBackButtonClick(null);
        assertTrue(activity.isFinishing());
    }
}
