/*
 * Slider for a project's playback speed, offering whole frame rates from 1 to 30 and labelling
 * each with the resulting movie length. loadSettings stores the project and selects its current
 * rate, each selection updates currentValue, and applyToMovie writes that value back. Labels read
 * the project's frame count, so loadSettings must run before any label is formatted.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import app.core.AppUtils;
import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.project.Project;

public class FrameRateSelectionView extends ConfigurationSliderView {

    private Project movie;

    public FrameRateSelectionView(final Context context,
                                  final AttributeSet attrs) {
        super(context, attrs);

        final List<SelectionItem> items = new ArrayList<>();

        // Identifier, label and value are all the rate itself, so identifiers run from 1 to 30.
        for (int i = 1; i < 31; i++) {
            final SelectionItem item = new SelectionItem(i);
            item.setLabel(String.format(Locale.US, "%d", i));
            item.setValue(i);
            items.add(item);
        }

        setSelectionItems(items);

        this.title = Localizer.translate("Speed");

    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        this.currentValue = (int) item.getIdentifier();
    }

    @Override
    protected boolean isLive() {
        return false;
    }

    public void onShow() {

    }

    @Override
    protected String formatItemLabel(SelectionItem item) {
        final float frameRate = ((Integer) item.getIdentifier()).floatValue();
        // Length is frame count divided by rate, with a floor of one second: 45 frames at 12 FPS
        // is 3.75 s, which rounds to 4, and 5 frames at 30 FPS is 0.17 s, which is raised to 1.
        double duration = (double) (float) this.movie.getSequence().getFrames().size() / frameRate;
        if (duration < 1.0) {
            duration = 1.0;
        }
        final String sDuration = AppUtils.formatDuration(Math.round(duration));
        final String movieSpeed = Localizer.translate("Movie Speed (frames/sec.)");
        final String atTranslated = Localizer.translate("at");
        final String frameRateStr = String.format(Locale.US, "%s %s %d FPS",
                sDuration, atTranslated, (int) frameRate);
        final String retVal = String.format("%s %s",
                movieSpeed, frameRateStr);
        return String.format(retVal, sDuration, (int) frameRate);
    }

    public void applyToMovie() {
        movie.setFrameRate((int) this.currentValue);
    }

    public void loadSettings(final Project movie) {
        this.movie = movie;
        // Assigns currentValue and selects the matching item in one expression.
        this.setSelectedIdentifier(this.currentValue = this.movie.getFrameRate());
    }
}
