/*
 * Shows a supplied list of background items, preselects the first one, and reports the String
 * identifier of any item the user picks to a single listener.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.List;

/**
 * Seccion para selecionar la imagen de fondo.
 */

public class BackgroundSelectionView extends SelectionView {

    public interface BackgroundSelectionListener {
        void onBackgroundSelected(String identifier);
    }

    // MARk: Campos.
    // El listener.
    private BackgroundSelectionListener listener;

    // Constructor.
    public BackgroundSelectionView(Context context, AttributeSet attrs, List items) {
        super(context, attrs);
        this.setSelectionItems(items);
        // The list must hold at least one item, because the first one is read here before anything
        // is shown.
        this.setSelectedIdentifier(((SelectionItem)items.get(0)).getIdentifier());
    }

    @Override
    protected String getItemFeature(SelectionItem item) {
        // Every item reports the same feature ID, whichever item it is.
        return this.getFeatureID();
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        if (this.listener != null) {
            // Identifiers are cast to String, so the items passed to the constructor must carry
            // String identifiers.
            String value = (String) item.getIdentifier();
            this.listener.onBackgroundSelected(value);
        }
    }

    @Override
    protected String getFeatureID() {
        return "stopmotion_moviethemes";
    }

    // Configurar el listener.
    public void setBackgroundSelectionViewListener(BackgroundSelectionListener listener) {
        this.listener = listener;
    }

    // Configurar el imagen seleccionada.
    public void setSelectBackgroundImage(String name) {
        this.setSelectedIdentifier(name);
    }
    // End.
}
