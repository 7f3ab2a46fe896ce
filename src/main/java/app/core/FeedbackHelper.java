/*
 * Builds help addresses from a base that is read from the settings on each call, and opens them in
 * a web view activity started by class name.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/**
 * Opens the help pages in the in-app web view. The help address comes from the "helpUrl" setting,
 * which points at this machine unless set otherwise.
 */
public abstract class FeedbackHelper {

    /**
     * Opens the help page of a topic (an error's help line or a screen's number).
     */
    public static void openHelpPage(Context context, int topic) {
        // The topic number is appended to the base without a separator, so a base ending in a
        // slash and topic 12 gives that base followed by 12.
        open(context, String.format(Locale.US, "%s%d", getHelpUrl(), topic));
    }

    /**
     * Opens the help start page.
     */
    public static void openHelp(Context context) {
        open(context, getHelpUrl());
    }

    private static String getHelpUrl() {
        return PreferenceStore.getInstance().getString("helpUrl", "http://127.0.0.1/help/");
    }

    /**
     * Opens a web page in the in-app web view.
     */
    public static void open(Context context, String url) {
        // The web view screen is named, not referenced, so this service builds before the screens.
        Intent intent = new Intent().setClassName(context, "com.welvilin.stopmotionstudio.ui.CAWebView");
        intent.putExtra("url", url);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires a new task,
            // otherwise Android refuses the start.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
