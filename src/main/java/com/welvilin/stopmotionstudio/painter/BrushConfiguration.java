/*
 * Four-tab editor for a Brush and its drawing layer, covering size, brush opacity, color and layer
 * opacity. setBrush, setBrushPreview and setDrawLayer must be called before tabs are built: the
 * tab views read the brush and layer at once, and every brush listener pushes the changed brush to
 * the preview. Brush edits are applied in place to the caller's Brush object, and setBrush keeps a
 * copy of its color, size and opacity for onDismiss to write back. Tab views are created lazily
 * and cached, while their values and listeners are refreshed on each visit.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.ColorUtils;
import app.core.Localizer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Configurador del pincel.
 */

public class BrushConfiguration extends ConfigurationContent {

    // MARK: Campos...
    private ConfigurationSliderView sizeSelector;
    /**
     * There are two OpacityConfiguration instances: this one drives the layer alpha in tab 3, and
     * alphaSelector drives the brush opacity in tab 1.
     */
    private OpacityConfiguration opacitySelector;
    private ColorPaletteView colorSelector;
    private OpacityConfiguration alphaSelector;

    /**
     * The brush is edited in place; originalBrush keeps the values taken in setBrush so onDismiss
     * can restore them.
     */
    private Brush brush;
    private Brush originalBrush;

    private DrawingLayer drawLayer;

    /**
     * Receives the edited brush after each size, opacity or color change.
     */
    private CAPainterBrushPreview brushPreview;

    // Constructor.
    public BrushConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Restaurar.
    @Override
    public void onDismiss() {
        // Copies the snapshot back into the same Brush object, undoing size, opacity and color
        // edits. Layer alpha set in tab 3 is not part of the snapshot and stays as changed. If
        // setBrush was never called, nothing happens.
        if (this.originalBrush != null) {
            this.brush.color = this.originalBrush.color;
            this.brush.size = this.originalBrush.size;
            this.brush.opacity = this.originalBrush.opacity;
        }
    }

    @Override
    public int getTabCount() {
        // Must equal the number of icons in getTabIconRes and of cases in createTabView.
        return 4;
    }

    @Override
    public int getTabIconRes(int index) {
        // The icon order matches createTabView: 0 size, 1 brush opacity, 2 color, 3 layer opacity.
        // An index outside 0..3 throws from the list.
        List<Integer> icons = new ArrayList<Integer>();
        // Tamaño.
        icons.add(R.drawable.ic_brush_size);
        // Opacidad del pincel.
        icons.add(R.drawable.ic_opacity_white_24dp);
        // Color.
        icons.add(R.drawable.ic_ab_color_picker);
        // Opacidad de la capa.
        icons.add(R.drawable.ic_brightness_medium_black_24dp);
        // Final.
        return icons.get(index);
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Brush";
    }

    @Override
    public ViewGroup createTabView(int index) {

        // Hide theme color selector
        this.toggleTwo.setVisibility(View.INVISIBLE);

        // Procesar
        switch (index) {
            case 0:
                // Tamaño.
                if (this.sizeSelector == null) {
                    this.sizeSelector = new ConfigurationSliderView(this.getContext(), null);
                    // The range is 0 to 100 in steps of 5, fixed at creation; the brush's own size
                    // is applied further down on each visit.
                    this.sizeSelector.minValue = 0;
                    this.sizeSelector.maxValue = 100;
                    this.sizeSelector.step = 5;
                    this.sizeSelector.currentValue = 0;
                    this.sizeSelector.title = Localizer.localize("Size");
                    this.sizeSelector.live = true;
                    // The listener's float value is truncated by the int cast, so 42.7 becomes
                    // size 42.
                    this.sizeSelector.setSelectionViewListener(new ConfigurationSliderView.ValueChangeListener() {
                        @Override
                        public void onValueChanged(float newValue) {
                            // Nuevo tamaño.
                            brush.setSize((int)newValue);
                            brushPreview.setBrush(brush);
                        }
                    });
                    this.sizeSelector.rebuildItems();
                }
                // The value is synced from the brush on every visit, while the range and listener
                // stay as they were set at creation.
                this.sizeSelector.setValue(this.brush.size, false);

                // Mostrar el selector.
                return this.sizeSelector;

            case 1:
                // Opacidad
                if (this.alphaSelector == null) {
                    this.alphaSelector = new OpacityConfiguration(this.getContext(), null);
                }
                // Primed with the brush opacity, not with the layer alpha that tab 3 uses.
                this.alphaSelector.setOpacity(this.brush.opacity);
                this.alphaSelector.setOpacitySelectionViewListener(new OpacityConfiguration.OpacityChangeListener() {
                    @Override
                    public void onOpacityChanged(float newOpacity) {
                        brush.setOpacity(newOpacity);
                        brushPreview.setBrush(brush);
                    }
                });

                return this.alphaSelector;

            case 2:
                // Color.
                if (this.colorSelector == null) {
                    this.colorSelector = new ColorPaletteView(this.getContext(), null);
                }
                this.colorSelector.setColorPickerButton(this.toggleTwo);
                // The palette receives the brush's int color as a hex string and reports choices
                // back as hex, which are parsed to an int before being stored on the brush.
                this.colorSelector.setColor(ColorUtils.toHexString(this.brush.color));
                this.colorSelector.setColorSelectionViewListener(new ColorPaletteView.ColorSelectionListener() {
                    @Override
                    public void onColorChanged(String hexColor) {
                        // Nuevo color.
                        brush.setColor(Color.parseColor(hexColor));
                        brushPreview.setBrush(brush);
                    }
                });
                return this.colorSelector;

            case 3:
                // Opacidad.
                if (this.opacitySelector == null) {
                    this.opacitySelector = new OpacityConfiguration(this.getContext(), null);
                }
                // Obtener la opacidad.
                this.opacitySelector.setOpacity(this.drawLayer.getAlpha());
                // This tab edits the drawing layer directly and does not touch the brush or the
                // preview.
                this.opacitySelector.setOpacitySelectionViewListener(new OpacityConfiguration.OpacityChangeListener() {
                    @Override
                    public void onOpacityChanged(float newOpacity) {
                        // Cambiar la opacidad de la capa.
                        drawLayer.setAlpha(newOpacity);
                    }
                });
                return this.opacitySelector;

        }

        // Fuera de rango.
        return null;
    }

    // Configurar el Brush
    public void setBrush(Brush brush) {
        // The brush is kept by reference, so every edit reaches the caller's object.
        this.brush = brush;
        // The snapshot copies the three fields into a fresh Brush, so later edits to the
        // brush do not change it.
        this.originalBrush = new Brush();
        this.originalBrush.color = this.brush.color;
        this.originalBrush.size = this.brush.size;
        this.originalBrush.opacity = this.brush.opacity;
    }

    public void setBrushPreview(CAPainterBrushPreview brushPreview) {
        this.brushPreview = brushPreview;
    }

    /**
     * Layer whose alpha tab 3 reads and sets; it must be set before that tab is built.
     */
    public void setDrawLayer(DrawingLayer drawLayer) {
        this.drawLayer = drawLayer;
    }
    // End.
}
