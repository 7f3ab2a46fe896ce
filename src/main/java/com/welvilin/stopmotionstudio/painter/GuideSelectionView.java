/*
 * A SelectionView for the guide chooser that marks every item except the grid as needing the
 * "stopmotion_featurepack" feature. It shows no subtitles and forwards each selection to a single
 * GuideSelectionListener.
 */
package com.welvilin.stopmotionstudio.painter;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * Selection view for guides.
 */
class  GuideSelectionView extends SelectionView {

    public interface GuideSelectionListener {
        /**
         * A guide selection was made.
         *
         * @param item the selected item.
         */
        void onItemSelected(SelectionItem item);
    }

    // MARK: Local variables.

    /** The listener. */
    protected GuideSelectionListener listener;

    public GuideSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getItemFeature( SelectionItem item  ) {
        // A null feature means the grid item needs no purchase; every other layer type maps to the
        // same feature name.
        if (item.getIdentifier() == PainterLayer.LayerType.GuideGrid) {
            return null;
        } else {
            return "stopmotion_featurepack";
        }
    }

    @Override
    protected String getItemSubtitle(SelectionItem item) {
        // An empty string gives every guide item a blank subtitle.
        return "";
    }

    @Override
    protected void notifyItemSelected(SelectionItem item) {
        // Selections made before a listener is set are dropped.
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }

    /**
     * Set the selection items.
     */
    public void setItems( ArrayList items) {
        this.setSelectionItems(items);
    }

    /**
     * Set the listener.
     */
    public void setItemSelectedListener( GuideSelectionListener theListener ) {
        this.listener = theListener;
    }

}
