/*
 * Builds the five tabs of the background editor and wires each one to the shared BackgroundLayer
 * in the public background field. That field must be set before any tab is built, since the
 * listeners write to it and the rotation and opacity tabs read it at once. Each tab view is
 * created lazily, cached in a field and returned again on later visits, while its listener is
 * re-attached on every visit and replaces the earlier one. The color, theme and image tabs all end
 * in background.setImageBackgroundName, where a name that loads as an asset becomes an image and
 * anything else is parsed as a color.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.ColorUtils;
import app.core.Localizer;
import app.ui.themes.ThemeCatalog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuracion de fondo.
 */

public class BackgroundConfiguration extends ConfigurationContent {

    // MARK: Campos...
    private BackgroundSelectionView themeSelector;
    /**
     * This field and the ones around it, including themeSelector above, cache tab views that are
     * built on first use by createTabView and kept for the life of this view.
     */
    private BackgroundSelectionView imageSelector;
    private ColorPaletteView colorSelector;
    private OpacityConfiguration opacitySelector;
    private ConfigurationSliderView rotationSelector;

    /**
     * Layer that every tab reads and writes; it is assigned from outside this class.
     */
    public BackgroundLayer background;

    // Constructor.
    public BackgroundConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getTabCount() {
        // Must equal the number of icons in getTabIconRes and of cases in createTabView.
        return 5;
    }

    @Override
    public int getTabIconRes(int index) {
        // The icon order matches the case numbers in createTabView: 0 color, 1 themes, 2 image, 3
        // rotation, 4 opacity. An index outside 0..4 throws IndexOutOfBoundsException from the
        // list.
        List<Integer> icons = new ArrayList<Integer>();
        // Color.
        icons.add(R.drawable.ic_ab_color_picker);
        // Temas.
        icons.add(R.drawable.ic_theater_comedy_white_24dp);
        // Imagen.
        icons.add(R.drawable.ic_image_white_24dp);
        // Rotación.
        icons.add(R.drawable.ic_rotate_90_degrees_ccw_white_24dp);
        // Opacidad.
        icons.add(R.drawable.ic_brightness_medium_black_24dp);
        // Final.
        return icons.get(index);
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Background";
    }

    @Override
    public ViewGroup createTabView(int index) {
        // Hide theme color selector
        this.toggleTwo.setVisibility(View.INVISIBLE);

        // Procesar
        switch (index) {
            case 0:
                // Seleccionar color de fondo.
                if (this.colorSelector == null) {
                    this.colorSelector = new ColorPaletteView(this.getContext(), null);
                }
                // toggleTwo was hidden above for every tab. Here it is handed to the palette as
                // its picker button, so this is the only tab that uses it.
                this.colorSelector.setColorPickerButton(this.toggleTwo);
                this.colorSelector.setColorSelectionViewListener(new ColorPaletteView.ColorSelectionListener() {
                    @Override
                    public void onColorChanged(String hexColor) {
                        // The layer first looks for an asset with this hex string as its name and,
                        // finding none, parses the string as a color.
                        background.setImageBackgroundName(hexColor);
                    }
                });

                // Final.
                return this.colorSelector;

            case 1:
                // Temas
                if (this.themeSelector == null) {
                    // Theme items come from the standard theme catalog, and the view preselects
                    // the first item on construction.
                    this.themeSelector = new BackgroundSelectionView(this.getContext(), null, ThemeCatalog.getStandardThemes());
                }
                this.themeSelector.setBackgroundSelectionViewListener(new BackgroundSelectionView.BackgroundSelectionListener() {
                    @Override
                    public void onBackgroundSelected(String identifier) {
                        background.setImageBackgroundName(identifier);
                    }
                });

                // Final.
                return this.themeSelector;

            case 2:
                // Selección de imagen.
                if (this.imageSelector == null) {
                    this.imageSelector = new BackgroundSelectionView(this.getContext(), null, ThemeCatalog.getBackgrounds());
                    // This item color is set only once, at creation; the theme view built above is
                    // not given it.
                    this.imageSelector.setBackgroundItemColor(ColorUtils.parseHexColor("#f8d028"));
                }
                this.imageSelector.setBackgroundSelectionViewListener(new BackgroundSelectionView.BackgroundSelectionListener() {
                    @Override
                    public void onBackgroundSelected(String identifier) {
                        background.setImageBackgroundName(identifier);
                    }
                });

                // Final.
                return this.imageSelector;

            case 3:
                // Rotación.
                if (this.rotationSelector == null) {
                    this.rotationSelector = new ConfigurationSliderView(this.getContext(), null);
                    // The range and step are fixed at creation: -180 to 180 in steps of 10,
                    // starting at 0 until the value is synced below.
                    this.rotationSelector.minValue = -180;
                    this.rotationSelector.maxValue = 180;
                    this.rotationSelector.step = 10;
                    this.rotationSelector.currentValue = 0;
                    this.rotationSelector.title = Localizer.localize("Rotate");
                    this.rotationSelector.live = true;
                    this.rotationSelector.setSelectionViewListener(new ConfigurationSliderView.ValueChangeListener() {
                        @Override
                        public void onValueChanged(float newValue) {
                            background.setAngle(newValue);
                        }
                    });
                    // rebuildItems runs after all the settings above are assigned, so it sees the
                    // final range, step and title.
                    this.rotationSelector.rebuildItems();
                }
                // The value is synced from the layer on every visit, while the range and listener
                // are set only once. For example, a layer at angle 30 reopens the slider at 30.
                this.rotationSelector.setValue(this.background.getAngle(), false);

                // El selector.
                return this.rotationSelector;

            case 4:
                // Opacidad...
                if (this.opacitySelector == null) {
                    this.opacitySelector = new OpacityConfiguration(this.getContext(), null);
                }

                // The opacity view is primed with the layer's current alpha on each visit, before
                // its listener is replaced.
                this.opacitySelector.setOpacity(this.background.getAlpha());
                this.opacitySelector.setOpacitySelectionViewListener(new OpacityConfiguration.OpacityChangeListener() {
                    @Override
                    public void onOpacityChanged(float newOpacity) {
                        background.setAlpha(newOpacity);
                    }
                });

                // El selector.
                return this.opacitySelector;

        }
        // Fuera de rango.
        return null;
    }

    // End.
}
