/*
 * Edits a TextLayer through seven tabs: font, style, horizontal alignment, vertical alignment,
 * color, rotation and opacity. Each tab view is built on first request and cached in a field.
 * Every createTabView call re-syncs the view from textLayer and attaches a listener that writes
 * the user's choice straight back to the layer. The rotation slider is configured and wired only
 * when it is created, so later calls refresh only its value.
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
import java.util.List;

/**
 * Panel for a TextLayer with seven tabs, all using icon resources. Case order in createTabView must
 * match the icon list.
 */
public class TextConfiguration extends ConfigurationContent {

    /**
     * Must be assigned before createTabView runs, because every tab reads it or writes to it.
     */
    public TextLayer textLayer;
    /**
     * Cached tab views, created lazily in createTabView and reused across tab switches.
     */
    private FontSelectionView fontView;
    private TextStyleSelectionView styleView;
    private TextAlignmentConfiguration alignmentView;
    private VerticalAlignmentSelectionView verticalAlignmentView;
    private ColorPaletteView colorPicker;
    private ConfigurationSliderView rotationSlider;
    private  OpacityConfiguration opacitySlider;
    public TextConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getTabCount() {
        // Must equal the size of the icon list and the number of cases in createTabView.
        return 7;
    }

    @Override
    public int getTabIconRes(int index) {
        // Icons are looked up by position, so index must be 0–6. The list is rebuilt on every
        // call.
        List<Integer> icons = new ArrayList<Integer>();
        icons.add(R.drawable.ic_text_fields_white_36dp);
        icons.add(R.drawable.ic_format_bold_white_36dp);
        icons.add(R.drawable.imc_format_align_center_24dp);
        icons.add(R.drawable.ic_vertical_align_center_white_36dp);
        icons.add(R.drawable.ic_linear_scale_white_36dp);
        icons.add(R.drawable.ic_rotate_right_white_36dp);
        icons.add(R.drawable.ic_opacity_white_36dp);
        return icons.get(index);
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Text";
    }

    @Override
    public ViewGroup createTabView(int index) {
        // Hides toggleTwo on every tab switch. Only the color tab passes it on to the color
        // picker.
        toggleTwo.setVisibility(View.INVISIBLE);
        switch (index){
            case 0:
                if (this.fontView == null)
                    this.fontView = new FontSelectionView(this.getContext(), null);
                // Syncs the cached view to the layer's current font before the listener is
                // attached.
                this.fontView.setFont(this.textLayer.getTextFont());
                this.fontView.setFontSelectionViewListener(new FontSelectionView.FontSelectionListener() {
                    @Override
                    public void onFontChanged(String font) {
                        textLayer.setTextFont(font);
                    }
                });
                return this.fontView;
            case 1:
                if (this.styleView == null)
                    this.styleView = new TextStyleSelectionView(this.getContext(), null);
                // Loads the layer's current style so a reused view shows the right selection.
                this.styleView.setTextStyle(this.textLayer.getTextStyle());
                this.styleView.setTextStyleSelectionViewListener(new TextStyleSelectionView.TextStyleSelectionListener() {
                    @Override
                    public void onTextStyleSelected(TextLayer.TextStyle style) {
                        // TextLayer.setTextStyle reloads the typeface from its font name and
                        // applies the style on top of it.
                        textLayer.setTextStyle(style);
                    }
                });
                return this.styleView;
            case 2:
                if (this.alignmentView == null)
                    this.alignmentView = new TextAlignmentConfiguration(this.getContext(), null);
                this.alignmentView.setTextAlignment(this.textLayer.getTextLayerAlignment());
                this.alignmentView.setTextAlignmentSelectionViewListener(new TextAlignmentConfiguration.TextAlignmentListener() {
                    @Override
                    public void onAlignmentChanged(TextLayer.TextAlignment alignment) {
                        // setTextLayerAlignment sets the horizontal gravity and then re-applies
                        // the layer's vertical alignment through updateTextLayout.
                        textLayer.setTextLayerAlignment(alignment);
                    }
                });
                return this.alignmentView;
            case 3:
                if (this.verticalAlignmentView == null)
                    this.verticalAlignmentView = new VerticalAlignmentSelectionView(this.getContext(), null);
                this.verticalAlignmentView.setVerticalAlignment(this.textLayer.getVerticalAlignment());
                this.verticalAlignmentView.setVerticalAlignmentSelectionViewListener(new VerticalAlignmentSelectionView.VerticalAlignmentSelectionListener() {
                    @Override
                    public void onVerticalAlignmentSelected(PainterLayer.VerticalAlignment alignment) {
                        textLayer.setVerticalAlignment(alignment);
                    }
                });
                return this.verticalAlignmentView;
            case 4:
                if (this.colorPicker == null)
                    this.colorPicker = new ColorPaletteView(this.getContext(), null);
                // The color picker receives toggleTwo as its button each time this tab opens.
                this.colorPicker.setColorPickerButton(toggleTwo);
                this.colorPicker.setColor(this.textLayer.getTextColor());
                this.colorPicker.setColorSelectionViewListener(new ColorPaletteView.ColorSelectionListener() {
                    @Override
                    public void onColorChanged(String colorHex) {
                        // TextLayer passes the string to Color.parseColor, so it must be a hex
                        // form that parseColor accepts.
                        textLayer.setTextColor(colorHex);
                    }
                });
                return this.colorPicker;
            case 5:
                // The slider is configured once. Its range of −180 to 180 is fed straight to
                // TextLayer.setAngle, which stores degrees as the view's rotation.
                if (this.rotationSlider == null) {
                    this.rotationSlider = new ConfigurationSliderView(this.getContext(), null);
                    this.rotationSlider.minValue = -180;
                    this.rotationSlider.maxValue = 180;
                    this.rotationSlider.step = 10;
                    this.rotationSlider.currentValue = 0;
                    this.rotationSlider.title = Localizer.translate("Rotate");
                    this.rotationSlider.live = true;
                    this.rotationSlider.setSelectionViewListener(new ConfigurationSliderView.ValueChangeListener() {
                        @Override
                        public void onValueChanged(float value) {
                            textLayer.setAngle(value);
                        }
                    });
                    this.rotationSlider.rebuildItems();
                }
                // Re-syncs the slider to the layer's angle on each visit, since the slider's setup
                // block runs only once.
                this.rotationSlider.setValue(this.textLayer.getAngle(),false);
                return this.rotationSlider;
            case 6:
                if (this.opacitySlider == null)
                    this.opacitySlider= new OpacityConfiguration(this.getContext(), null);
                // Reads the layer's alpha into the opacity view and writes changes back through
                // setAlpha.
                this.opacitySlider.setOpacity(this.textLayer.getAlpha());
                this.opacitySlider.setOpacitySelectionViewListener(new OpacityConfiguration.OpacityChangeListener() {
                    @Override
                    public void onOpacityChanged(float opacity) {
                        textLayer.setAlpha(opacity);
                    }
                });
                return this.opacitySlider;
        }
        // Any index outside 0–6 returns null.
        return null;
    }

}
