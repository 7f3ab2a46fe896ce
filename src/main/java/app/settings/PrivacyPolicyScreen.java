/*
 * Settings page with a description and a link, set up after the base layout is built. A tap opens
 * the address stored under "privacyPolicyUrl" or, if that setting is unset, a built-in default.
 */
package app.settings;

import app.core.FeedbackHelper;
import app.core.Localizer;
import app.core.PreferenceStore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.stopmotionstudio.R;

/**
 * Privacy policy: a link that opens the policy page (address from the "privacyPolicyUrl" setting)
 * in the web view.
 */
public class PrivacyPolicyScreen extends OptionPickerView {
    public PrivacyPolicyScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void populate() {
        this.description = "How the app handles your data.";
        super.populate();
        View link = findViewById(R.id.optionLink);
        ((android.widget.TextView) link).setText(Localizer.localize("Privacy Policy"));
        link.setVisibility(VISIBLE);
        // The setting is read on every click, so a changed address takes effect without rebuilding
        // the screen.
        link.setOnClickListener(v -> FeedbackHelper.open(getContext(),
                PreferenceStore.getInstance().getString("privacyPolicyUrl", "http://127.0.0.1/privacy/")));
    }
}
