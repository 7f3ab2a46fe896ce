/*
 * An opacity slider with eleven items whose values run from 0.0 to 1.0. It forwards each step
 * change to a single OpacityChangeListener, and without a listener the change goes nowhere.
 * ImageConfiguration sets the slider from a layer's alpha with setOpacity, then sets a listener
 * that writes each new value back to that alpha.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Opacity slider from 0 to 1 in steps of 0.1, starting fully opaque.
 */
public class OpacityConfiguration extends ConfigurationSliderView {
    public interface OpacityChangeListener {
        void onOpacityChanged(float value);
    }

    private OpacityChangeListener opacityListener;

    public OpacityConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);

        ArrayList<SelectionItem> theCameraItemList = new ArrayList<SelectionItem>();
        SelectionItem selectionItem;

        this.minValue = 0.0f;
        this.maxValue = 1.0f;
        this.step = 0.1f;
        this.currentValue = 1.0f;

        // Eleven items, indices 0 to 10, titled "0%" to "100%" in 10% steps.
        for(int i = 0; i < 11;i++){
            // The identifier is the Double i * 0.1, so item 3 holds 0.30000000000000004, not
            // exactly 0.3.
            selectionItem = new SelectionItem(i*0.1);
            // Locale.US keeps the digits ASCII whatever the device language; item 3 is titled
            // "30%".
            selectionItem.setTitle(String.format(Locale.US,"%d%%",i*10));
            selectionItem.setIndex(i);
            theCameraItemList.add(selectionItem);
        }
        this.setSelectionItems(theCameraItemList);
    }

    @Override
    protected String getItemTitle(SelectionItem selectionItem){
        // Both this method and formatValueLabel return the localized word for opacity, not the
        // percent titles set in the constructor.
        return Localizer.localize("Opacity");
    }

    @Override
    protected void notifyStepChanged(float value) {
        // With no listener set, slider moves are dropped.
        if(opacityListener != null){
            opacityListener.onOpacityChanged(value);
        }
    }

    @Override
    protected String formatValueLabel(float value) {
        return Localizer.localize("Opacity");
    }

    public void setOpacity(float opacity){
        this.setValue(opacity,false);
    }

    public void setOpacitySelectionViewListener(OpacityChangeListener listener){
        this.opacityListener = listener;
    }

}
