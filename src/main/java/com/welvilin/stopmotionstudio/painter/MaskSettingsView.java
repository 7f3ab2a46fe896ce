/*
 * One-tab panel that sets the size of an eraser brush used on a drawing layer. The constructor
 * makes the brush an eraser of size 10 at full opacity. setDrawLayer gives that brush to the
 * layer, and the size slider changes it, updating the brush preview on each move. setBrushPreview
 * must run before the slider is used, because the slider listener calls the preview.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.Localizer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;

import java.util.ArrayList;

public class MaskSettingsView  extends ConfigurationContent {

    /**
     * Owned by this view and handed to the draw layer in setDrawLayer.
     */
    private Brush brush = new Brush();
    private CAPainterBrushPreview brushPreview;
    private DrawingLayer drawLayer;
    private ConfigurationSliderView sizeSettingsView;

    public MaskSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A color is set, but the preview draws an eraser in white.
        brush.setColor(Color.parseColor("#e44913"));
        brush.setOpacity(1.0f);
        brush.setSize(10);
        brush.setType(Brush.BrushType.CABrushTypeEraser);
    }

    @Override
    public int getTabCount() {
        return 1;
    }

    @Override
    public int getTabIconRes(int tabIndex) {
        ArrayList<Integer> theResList = new ArrayList<Integer>();
        theResList.add(R.drawable.ic_size);
        return theResList.get(tabIndex);
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Mask";
    }

    @Override
    public ViewGroup createTabView(int tabIndex) {
        switch (tabIndex){
            case 0:
            {
                // The slider is built once: 0 to 100 in steps of 5, with live updates. Its float
                // value is cast to int, so 35.0 becomes size 35.
                if(sizeSettingsView == null){
                    sizeSettingsView = new ConfigurationSliderView(getContext(),null);
                    sizeSettingsView.minValue = 0.0f;
                    sizeSettingsView.maxValue = 100f;
                    sizeSettingsView.step = 5.0f;
                    // This start value is overwritten by setValue(brush.size) below, so the
                    // slider opens at the brush size, 10 at first.
                    sizeSettingsView.currentValue = 0.0f;
                    sizeSettingsView.title = Localizer.localize("Size");
                    sizeSettingsView.live = true;

                    sizeSettingsView.setSelectionViewListener(new ConfigurationSliderView.ValueChangeListener() {
                        @Override
                        public void onValueChanged(float value) {
                            brush.setSize((int)value);
                            brushPreview.setBrush(brush);
                        }
                    });
                    sizeSettingsView.rebuildItems();
                }
                // Runs on every build, so reopening the tab shows the brush's current size.
                sizeSettingsView.setValue(brush.size,false);

                return sizeSettingsView;
            }
            default:
                return null;
        }
    }

    public void setBrushPreview(CAPainterBrushPreview preview){
        this.brushPreview = preview;
    }

    public void setDrawLayer(DrawingLayer drawLayer){
        // A null argument throws here, since setBrush is called on it at once.
        this.drawLayer = drawLayer;
        this.drawLayer.setBrush(brush);
    }
}
