/*
 * Lists nineteen foreground images and stores the chosen one as an integer on a movie record. It
 * then broadcasts NotificationDidChangeForeground with that value. setSettings selects the item
 * that matches the stored value.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.model.MovieRecord;
import app.core.LocalBroadcaster;
import com.welvilin.stopmotionstudio.ui.SelectionItem;
import com.welvilin.stopmotionstudio.ui.SelectionView;

import java.util.ArrayList;
import java.util.Hashtable;

public class CAForegroundSelectionView extends SelectionView {

    public CAForegroundSelectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Init the image list.
        ArrayList<SelectionItem> list = new ArrayList<SelectionItem>();
        for(int index = 20; index < 39; ++index)
        {
            // Get the image icon file.
            String icon = String.format("/foreground/foreground_%d.png", index);
            SelectionItem item = new SelectionItem(icon);
            // Icons are numbered 20 to 38 but values start at 0, so each value equals its list
            // position; foreground_25.png has value 5, and setSettings can pass the stored value
            // straight to setSelectedIndex.
            item.setValue(index - 20);
            // Add the item to the list.
            list.add(item);
        }

        // Set the list as the default list.
        setSelectionItems(list);
    }

    @Override
    protected void onItemSelected(SelectionItem item)
    {
        // Change the theme settings.
        final int value = item.getValue();
        this.settings.putInt("META_RECORD_FOREGROUND", value);
        LocalBroadcaster.sendWithData(getContext(), "NotificationDidChangeForeground", new Hashtable<String, Object>() {
            {
                put("FOREGROUND", value);
            }
        });
    }

    private MovieRecord settings;
    public void setSettings(MovieRecord settings)
    {
        this.settings = settings;
        setSelectedIndex(this.settings.getInt("META_RECORD_FOREGROUND"));
    }

    @Override
    protected String getFeatureID()
    {
        // The theme selector returns this same feature ID, so both views report one feature to the
        // base class.
        return "stopmotion_moviethemes";
    }

}
