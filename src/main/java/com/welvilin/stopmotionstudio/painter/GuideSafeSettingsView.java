/*
 * Two-tab settings panel for one painter layer: tab 0 edits its color with a palette and tab 1 its
 * opacity. setLayer must be called before any tab is built, since both tabs read and write the
 * layer. Tab views are created once and reused, but on every build they are refilled from the
 * layer and given new listeners.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;

public class GuideSafeSettingsView extends ConfigurationContent {

    private PainterLayer layer;
    private ColorPaletteView colorSettingsView;
    private OpacityConfiguration opacitySettingsView;

    public GuideSafeSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getTabCount() {
        return 2;
    }

    /**
     * Icon order matches the cases in createTabView; an index other than 0 or 1 makes
     * ArrayList.get throw.
     */
    @Override
    public int getTabIconRes(int tabIndex) {
        ArrayList<Integer> theResList = new ArrayList<Integer>();
        theResList.add(R.drawable.ic_color);
        theResList.add(R.drawable.ic_properties);
        return theResList.get(tabIndex);
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-GuideTVSafeSettings";
    }

    @Override
    public ViewGroup createTabView(int tabIndex) {

        // toggleTwo is hidden for every tab; only the color tab then hands it to the palette as
        // its color picker button.
        toggleTwo.setVisibility(View.INVISIBLE);

        switch (tabIndex){
            case 0:
            {
                if (colorSettingsView == null){
                    colorSettingsView = new ColorPaletteView(getContext(),null);
                }

                colorSettingsView.setColorPickerButton(toggleTwo);

                colorSettingsView.setColor(layer.getColor());
                // The listeners read the layer field when they fire, so after a later setLayer
                // they change the new layer.
                colorSettingsView.setColorSelectionViewListener(color -> layer.setColor(color));
                return colorSettingsView;
            }
            case 1:
            {

                if(opacitySettingsView == null){
                    opacitySettingsView = new OpacityConfiguration(getContext(),null);
                }
                opacitySettingsView.setOpacity(layer.getAlpha());

                opacitySettingsView.setOpacitySelectionViewListener(new OpacityConfiguration.OpacityChangeListener() {
                    @Override
                    public void onOpacityChanged(float value) {
                        layer.setAlpha(value);
                    }
                });
                return opacitySettingsView;
            }
            default:
                return null;
        }
    }

    public void setLayer(PainterLayer layer){
        this.layer = layer;
    }

}
