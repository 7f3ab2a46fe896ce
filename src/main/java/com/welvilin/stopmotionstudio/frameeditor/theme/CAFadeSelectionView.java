/*
 * Offers four fade choices and maps them to two booleans on a movie record: item 0 is none, 1 fade
 * in, 2 fade in and out, 3 fade out. setSettings must be given a record before any selection,
 * since onItemSelected writes to it without a null check. setSettings also picks the list item
 * that matches the record's current flags.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.model.MovieRecord;
import app.core.Localizer;
import com.welvilin.stopmotionstudio.ui.SelectionItem;
import com.welvilin.stopmotionstudio.ui.SelectionView;

import java.util.ArrayList;

public class CAFadeSelectionView extends SelectionView {

    public CAFadeSelectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Init the fade list.
        ArrayList<SelectionItem> list = new ArrayList<SelectionItem>();
        // Each item's value equals its position, so setSelectedIndex in setSettings and the switch
        // in onItemSelected share the same 0 to 3 numbering.
        for(int index = 0; index < 4; ++index)
        {
            // Get the icon file.
            String icon = String.format("/fade/fade_%d.png", index);
            SelectionItem item = new SelectionItem(icon);
            // The none text is only a starting value; the switch overwrites it for every index the
            // loop produces.
            String label = Localizer.getString(R.string.fade_menu_label_none);
            switch (index)
            {
                case 0:
                    label = Localizer.getString(R.string.fade_menu_label_none);
                    break;
                case 1:
                    label = Localizer.getString(R.string.fade_menu_label_fade_in);
                    break;
                case 2:
                    label = Localizer.getString(R.string.fade_menu_label_fade_in_out);
                    break;
                case 3:
                    label = Localizer.getString(R.string.fade_menu_label_fade_out);
                    break;
            }
            item.setLabel(label);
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
        // A value outside 0 to 3 matches no case and leaves both flags unchanged; this view sends
        // no broadcast, unlike the foreground and mask selectors.
        switch (item.getValue())
        {
            case 0:
                settings.putBoolean("META_RECORD_THEME_FADE_IN", false);
                settings.putBoolean("META_RECORD_THEME_FADE_OUT", false);
                break;
            case 1:
                settings.putBoolean("META_RECORD_THEME_FADE_IN", true);
                settings.putBoolean("META_RECORD_THEME_FADE_OUT", false);
                break;
            case 2:
                settings.putBoolean("META_RECORD_THEME_FADE_IN", true);
                settings.putBoolean("META_RECORD_THEME_FADE_OUT", true);
                break;
            case 3:
                settings.putBoolean("META_RECORD_THEME_FADE_IN", false);
                settings.putBoolean("META_RECORD_THEME_FADE_OUT", true);
                break;
        }
    }

    private MovieRecord settings;
    public void setSettings(MovieRecord settings)
    {
        this.settings = settings;
        boolean fadeIn = this.settings.getBoolean("META_RECORD_THEME_FADE_IN");
        boolean fadeOut =this.settings.getBoolean("META_RECORD_THEME_FADE_OUT");
        // Both flags are tested first so in-and-out wins over the single cases; for example fade
        // in true and fade out false skips this branch and selects item 1, while both false fall
        // through to item 0.
        if(fadeIn && fadeOut)
        {
            setSelectedIndex(2);
        }
        else if(fadeIn)
        {
            setSelectedIndex(1);
        }
        else if(fadeOut)
        {
            setSelectedIndex(3);
        }
        else
        {
            setSelectedIndex(0);
        }
    }

}
