package com.welvilin.stopmotionstudio.capture.chromakeycamera;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;

/**
 * Offers backdrops numbered 20 to 25. Each item's value is its backdrop number, not its list
 * position.
 */
public class CAChromakeyBackgroundSelectionView extends SelectionView {

    public CAChromakeyBackgroundSelectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Init the backdrop list.
        ArrayList<SelectionItem> list = new ArrayList<SelectionItem>();
        for(int index = 20; index < 26; ++index)
        {
            // Get the icon file.
            String icon = String.format("/foreground/background_%d.png", index);
            SelectionItem item = new SelectionItem(icon);
            item.setValue(index);
            // Add the item to the list.
            list.add(item);
        }

        // Set the list as the default list.
        setSelectionItems(list);
    }

    // Set the selected item for a given backdrop.
    public void setSelectedBackdrop(int index)
    {
        // Maps a backdrop number back to a list position, for example 22 to position 2. Numbers
        // outside 20 to 25 give positions outside the list.
        setSelectedIndex(index - 20);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // Call the backdrop listener.
        if (backdropListener != null) {
            // Passes the backdrop number (20 to 25). With no listener set, selections are ignored.
            backdropListener.onBackdropSelected((Integer) item.getValue());
        }
    }

    // Chromakey configuration listener interface ....................................
    public interface BackdropListener {
        void onBackdropSelected(int index);
    }

    // Chromakey configuration listener ....................................
    protected BackdropListener backdropListener;
    public void setChromakeyConfigurationListener(BackdropListener listener) {
        backdropListener = listener;
    }
}
