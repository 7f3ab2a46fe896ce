/*
 * Lists eight movie effect icons, writes the chosen index to the record under RecordMovieFilter
 * and broadcasts NotificationDidChangeMovieEffect with it. setSettings selects the stored index.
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

public class CAMovieEffectSelectionView extends SelectionView {

    public CAMovieEffectSelectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Init the effect list.
        ArrayList<SelectionItem> list = new ArrayList<SelectionItem>();
        for(int index = 0; index < 8; ++index)
        {
            // Get the icon file.
            String icon = String.format("/movieeffects/edit_effect_%d.png", index);
            SelectionItem item = new SelectionItem(icon);
            // Each value equals its position, 0 to 7, so the index stored by onItemSelected can be
            // passed straight back to setSelectedIndex.
            item.setValue(index);
            // Add the item to the list.
            list.add(item);
        }

        // Set the list as the default list.
        setSelectionItems(list);
    }

    @Override
    protected void onItemSelected(SelectionItem item)
    {
        final int effect = item.getValue();
        // Unlike the theme selector, there is no check for an unchanged value, so picking the
        // current effect writes and broadcasts again.
        settings.putInt("RecordMovieFilter", effect);
        LocalBroadcaster.sendWithData(getContext(), "NotificationDidChangeMovieEffect", new Hashtable<String, Object>() {
            {
                put("EFFECT", effect);
            }
        });
    }

    private MovieRecord settings;
    public void setSettings(MovieRecord settings)
    {
        this.settings = settings;
        setSelectedIndex(this.settings.getInt("RecordMovieFilter"));
    }

    @Override
    protected String getFeatureID()
    {
        // Feature ID reported to the base class; effects use their own ID, separate from the one
        // the theme and foreground selectors share.
        return "stopmotion_movieeffects";
    }

}
