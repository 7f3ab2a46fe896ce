/*
 * Translates keys into display text and rewrites placeholders for String.format. localize is the
 * single implementation; the many alias methods and localizeViews all route through it. Resource
 * lookup only works once the shared context is set, either by init or by assigning the public
 * field.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * String lookup. Keys are the English source text or a string resource name; a key with no
 * resource is its own text. iOS placeholders (%@, %1$@) become Java's %s so the result can be
 * passed to String.format.
 */
public abstract class Localizer {

    public static Context context;

    public static void init() {
        // A context that is already set, for example directly through the field, is kept.
        if (context == null) {
            context = ContextHolder.getInstance().getContext();
        }
    }

    public static String localize(String key) {
        if (key == null) {
            return null;
        }
        String text = key;
        // Only identifier-shaped keys are looked up, so English sentences with spaces or
        // punctuation skip the resource search and are returned as given.
        if (context != null && key.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            // getIdentifier returns 0 when no string resource has that name; the key is then its
            // own text.
            if (id != 0) {
                text = context.getString(id);
            }
        }
        // "%@" becomes "%s" and "%2$@" becomes "%2$s"; this rewrite also runs on text that came
        // from resources.
        return text.replaceAll("%(\\d+\\$)?@", "%$1s");
    }

    public static String getString(int resId) {
        // Unlike localize, this needs context to be set, and it does not rewrite placeholders.
        return context.getString(resId);
    }

    /**
     * Replaces the text and hint of every TextView under root (buttons included) with their
     * localized text.
     */
    public static void localizeViews(ViewGroup root) {
        if (root == null) {
            return;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                if (textView.getText() != null) {
                    textView.setText(localize(textView.getText().toString()));
                }
                if (textView.getHint() != null) {
                    textView.setHint(localize(textView.getHint().toString()));
                }
            } else if (child instanceof ViewGroup) {
                // Nested groups are searched recursively, so every TextView in the tree is
                // translated in place.
                localizeViews((ViewGroup) child);
            }
        }
    }

    // MARK: names the callers use for localize

    public static String translate(String key) { return localize(key); }

    public static String localized(String key) { return localize(key); }

    public static String localizeText(String key) { return localize(key); }

    public static String localizeLabel(String key) { return localize(key); }

    public static String get(String key) { return localize(key); }

    public static String getString(String key) { return localize(key); }

    public static String localizeTitle(String key) { return localize(key); }

    public static String localizeString(String key) { return localize(key); }

    public static String getLocalizedString(String key) { return localize(key); }

    public static String localizeMessage(String key) { return localize(key); }

    public static String localizedText(String key) { return localize(key); }

    public static String localizedString(String key) { return localize(key); }

    public static String getText(String key) { return localize(key); }

    public static String translateMessage(String key) { return localize(key); }
}
