/*
 * A configuration panel for a GuideCurveLayer with four tabs: increments slider, timing choice,
 * color palette and opacity. Each tab view is created once, then refreshed from the layer's
 * current value on every createTabView call. Each tab also gets a listener that writes changes
 * straight back to the layer. setLayer must be called before any tab is built, since every tab and
 * the Play toggle dereference layer.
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

import java.util.ArrayList;

/**
 * Shows configuration options for a path layer.
 */
public class GuideSettingsView extends ConfigurationContent {

    // MARK: Local variables.

    /** The layer to configure. */
    GuideCurveLayer layer;

    /** The opacity view. */
    private OpacityConfiguration opacityView;

    /** The color view. */
    private ColorPaletteView colorView;

    /** The increments view. */
    private ConfigurationSliderView incrementsView;

    /** The timing selection view. */
    private TimingSelectionView timingView;

    public GuideSettingsView( Context context, AttributeSet attrs) {
        // Call super.
        super(context, attrs);
    }

    // MARK: Configuration panel methods.

    @Override
    public String getConfigurationID() {
        return("Configuration-GuideSettings");
    }

    @Override
    public int getTabCount() {
        // This must equal the number of icons in getTabIconRes and the cases in createTabView (0–3).
        return 4;
    }

    @Override
    public int getTabIconRes(int item) {
        ArrayList icons = new ArrayList();
        icons.add( R.drawable.ic_layer_curve );
        icons.add( R.drawable.ic_ui_dial );
        icons.add( R.drawable.ic_ui_colors );
        icons.add( R.drawable.ic_ui_opacity );

        // The icon order matches the tab cases in createTabView. An index outside 0–3 throws
        // IndexOutOfBoundsException, since the list holds exactly four entries.
        return (int)icons.get( item );
    }

    @Override
    public ViewGroup createTabView(int item) {

        // Runs for every tab: toggleOne is hidden, and toggleTwo is shown as a Play button that
        // replays the curve animation through resetCurve.
        toggleOne.setVisibility( View.INVISIBLE );
        toggleTwo.setVisibility( View.VISIBLE );
        toggleTwo.setText( Localizer.localizeTitle("Play") );
        toggleTwo.tintAlways = false;
        toggleTwo.setTintColor(getResources().getColor(R.color.colorPrimaryPathButtonHighlight));
        toggleTwo.setOnClickListener(v -> {
            layer.resetCurve();
        });

        switch (item) {
            case 0: {

                // Get the current settings.
                if (incrementsView == null) {

                    // The slider ranges from 3 to 30 in whole steps and starts at 10, which
                    // matches the increments default GuideCurveLayer sets in applyDefaults.
                    incrementsView = new ConfigurationSliderView(getContext(), null);
                    incrementsView.minValue = 3.0f;
                    incrementsView.maxValue = 30.0f;
                    incrementsView.step = 1.0f;
                    incrementsView.currentValue = 10.0f;
                    incrementsView.title = Localizer.localizeTitle("Increments");
                    incrementsView.showDecimals = false;
                    incrementsView.pendingUpdate = true;
                    incrementsView.rebuildItems();

                }

                // Get the current increments.
                int current = layer.getIncrements();
                // Overrides the initial 10 with the layer's value each time the tab is built; for
                // example, a layer restored with 20 increments shows 20.
                incrementsView.setValue(current, false);

                // Set the listener.
                incrementsView.setSelectionViewListener(value -> {
                    // The cast truncates the slider value to an int, so 12.0 becomes 12
                    // increments.
                    layer.setIncrements((int) value);
                });


                return incrementsView;
            }


            case 1:{

                if (timingView == null) {
                    timingView = new TimingSelectionView(getContext(), null);
                }

                // The timing view is reused across tab switches, so it is re-synced to the layer's
                // timing before its listener is replaced.
                timingView.setTiming(layer.getTiming());
                timingView.setPainterGuideCurveTimingSelectionViewListener(timing -> {
                    layer.setTiming(timing);
                });

                return timingView;
            }

            case 2: {

                // Get settings
                if (colorView == null) {
                    colorView = new ColorPaletteView(getContext(), null);
                }
                // The palette receives the same toggleTwo that was configured as the Play button
                // above.
                colorView.setColorPickerButton(toggleTwo);
                colorView.setColor(layer.getColor());
                colorView.setColorSelectionViewListener(color -> {
                    layer.setColor(color);
                });

                return colorView;
            }


            case 3: {

                // Get settings
                if (opacityView == null) {
                    opacityView = new OpacityConfiguration(getContext(), null);
                }
                opacityView.setOpacity(layer.getAlpha());
                opacityView.setOpacitySelectionViewListener(opacity -> {
                    layer.setAlpha(opacity);
                });

                return opacityView;
            }
        }
        // Any tab index other than 0–3 yields no view.
        return null;
    }


    /**
     * Set the layer that should be configured.
     */
    public void setLayer(GuideCurveLayer layer) {
        // Only stores the reference; tabs already built keep their listeners until createTabView
        // rebuilds them for the new layer.
        this.layer = layer;
    }
}
