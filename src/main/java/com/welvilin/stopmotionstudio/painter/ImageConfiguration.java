/*
 * Builds a two-tab settings panel for an ImageLayer. Tab 0 is a rotation slider and any other
 * index is an opacity slider, and each one writes its value back into the layer through a
 * listener. Both slider views are created on first request and then reused, but their shown value
 * is reloaded from the layer on every createTabView call. The public layer field is read when a
 * tab is built and again each time a slider moves, so it must be non-null at both points.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;

/**
 * Panel for the frame photo layer: rotation and opacity.
 */
public class ImageConfiguration extends ConfigurationContent {

    private ConfigurationSliderView rotationSelector;
    private OpacityConfiguration opacitySelector;

    /**
     * Must be set before the pages are created.
     */
    public ImageLayer layer;

    public ImageConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getTabCount() {
        return 2;
    }

    @Override
    public int getTabIconRes(int index) {
        return index == 0 ? R.drawable.ic_rotate_90_degrees_ccw_white_24dp : R.drawable.ic_brightness_medium_black_24dp;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Image";
    }

    @Override
    public ViewGroup createTabView(int index) {
        this.toggleTwo.setVisibility(View.INVISIBLE);
        if (index == 0) {
            if (this.rotationSelector == null) {
                this.rotationSelector = new ConfigurationSliderView(this.getContext(), null);
                this.rotationSelector.minValue = -180;
                this.rotationSelector.maxValue = 180;
                // The slider works in degrees, from -180 to 180 in steps of 10, and starts at 0,
                // which means no rotation.
                this.rotationSelector.step = 10;
                this.rotationSelector.currentValue = 0;
                this.rotationSelector.title = Localizer.localize("Rotate");
                this.rotationSelector.live = true;
                // The lambda reads the layer field when the slider moves, not when the slider is
                // built, so assigning another layer later redirects this reused slider to it.
                this.rotationSelector.setSelectionViewListener(value -> layer.setAngle(value));
                this.rotationSelector.rebuildItems();
            }
            // Resyncs the reused slider to the layer's current angle each time the tab is shown.
            this.rotationSelector.setValue(this.layer.getAngle(), false);
            return this.rotationSelector;
        }
        if (this.opacitySelector == null) {
            this.opacitySelector = new OpacityConfiguration(this.getContext(), null);
        }
        this.opacitySelector.setOpacity(this.layer.getAlpha());
        // The listener is set again on every call and replaces the previous one.
        this.opacitySelector.setOpacitySelectionViewListener(opacity -> layer.setAlpha(opacity));
        return this.opacitySelector;
    }
}
