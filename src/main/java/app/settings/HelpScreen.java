/*
 * Settings page that has a description and no items. After the base layout is built, it shows the
 * optionLink view with a localized label that opens the help pages on tap.
 */
package app.settings;

import app.core.FeedbackHelper;
import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.stopmotionstudio.R;

/**
 * Help: a link to the help pages.
 */
public class HelpScreen extends OptionPickerView {
    public HelpScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void populate() {
        this.description = "Tutorials, tips and answers to common questions.";
        super.populate();
        View link = findViewById(R.id.optionLink);
        ((android.widget.TextView) link).setText(Localizer.localize("Open help"));
        link.setVisibility(VISIBLE);
        link.setOnClickListener(v -> FeedbackHelper.openHelp(getContext()));
    }
}
