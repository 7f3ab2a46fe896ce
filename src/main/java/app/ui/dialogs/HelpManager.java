/*
 * Tutorial progress is kept as one boolean preference "helpManagerTip<i>" per tip index. nextTip
 * finds the first index whose flag is unset. show rebuilds the host's content on each call, and
 * the button's handler marks the shown tip and calls show again. Once every tip is marked, show
 * hides the host and notifies the listener.
 */
package app.ui.dialogs;

import app.core.Localizer;
import app.core.PreferenceStore;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * First-run tutorial of the frame editor: shows its tips one after the other in the host container.
 * A tip once seen is not shown again until resetTooltips; the setting "isHelpManagerEnabled"
 * (default true) turns the tutorial off.
 */
public class HelpManager {

    /**
     * The array order is the display order, and each index is part of a preference key. Inserting
     * a tip in the middle therefore shifts which tips count as seen.
     */
    private static final String[] TIPS = {
            "Tap the capture button to take a picture.",
            "Tap a frame to select it. Tap and hold for more options.",
            "Use the onion skin to see the previous frame while you capture.",
            "Tap play to watch your movie."
    };

    private final Context context;
    private final ViewGroup host;
    private HelpManagerListener listener;

    /**
     * Told when the tutorial is closed.
     */
    public interface HelpManagerListener {
        void onHelpFinished();
    }

    /**
     * extra is not used. host may be null when the manager only resets the tips.
     */
    public HelpManager(Context context, Object extra, ViewGroup host) {
        this.context = context;
        this.host = host;
    }

    public boolean shouldShowHelp() {
        // Both conditions must hold: the tutorial setting is on and at least one tip is still
        // unmarked.
        return PreferenceStore.getInstance().getBoolean("isHelpManagerEnabled", true) && nextTip() < TIPS.length;
    }

    public void setHelpManagerListener(HelpManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the next tip not seen yet; the button marks it seen and shows the following one.
     */
    public void show() {
        int tip = nextTip();
        // show uses host directly, so a manager built with a null host must not call it.
        host.removeAllViews();
        if (tip >= TIPS.length) {
            host.setVisibility(View.GONE);
            if (listener != null) {
                listener.onHelpFinished();
            }
            return;
        }
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(Localizer.localize(TIPS[tip]));
        Button next = new Button(context);
        // The last tip gets "Done" instead of "Next"; with four tips, index 3 shows "Done".
        next.setText(Localizer.localize(tip + 1 < TIPS.length ? "Next" : "Done"));
        next.setOnClickListener(v -> {
            // The lambda captures the index being shown, so the click marks exactly that tip; the
            // recursive show then finds the next gap.
            PreferenceStore.getInstance().putBoolean("helpManagerTip" + tip, true);
            show();
        });
        page.addView(text);
        page.addView(next);
        host.addView(page);
        host.setVisibility(View.VISIBLE);
    }

    /**
     * Marks every tip as not seen.
     */
    public void resetTooltips() {
        for (int i = 0; i < TIPS.length; i++) {
            PreferenceStore.getInstance().putBoolean("helpManagerTip" + i, false);
        }
    }

    private int nextTip() {
        int tip = 0;
        // Counts marked tips from index 0 up to the first gap. Flags set for 0 and 2 but not 1
        // give 1. Once tip 1 is marked, the scan passes 2 and returns 3, so tip 2 is not shown
        // again.
        while (tip < TIPS.length && PreferenceStore.getInstance().getBoolean("helpManagerTip" + tip, false)) {
            tip++;
        }
        return tip;
    }
}
