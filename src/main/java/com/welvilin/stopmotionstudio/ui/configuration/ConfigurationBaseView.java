/*
 * Base class for configuration views built on SelectionView. After the superclass constructor has
 * set up caruselView, it switches that view's width and height to WRAP_CONTENT.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class ConfigurationBaseView extends SelectionView {

    public ConfigurationBaseView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        ViewGroup.LayoutParams layoutParams = caruselView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        caruselView.setLayoutParams(layoutParams);
    }

}
