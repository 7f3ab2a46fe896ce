package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.MovieRecord;
import app.core.LocalBroadcaster;
import com.welvilin.stopmotionstudio.ui.SelectionItem;
import com.welvilin.stopmotionstudio.ui.SelectionView;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Ten themes, each in its own two-digit folder, for example theme 3 lives in /themes/10/03/.
 */
public class CAThemeSelectionView extends SelectionView {

    public CAThemeSelectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Init the theme list.
        ArrayList<SelectionItem> list = new ArrayList<SelectionItem>();
        for(int index = 0; index < 10; ++index)
        {
            // Get the icon file.
            String icon = String.format("/themes/10/%02d/theme.png", index);
            SelectionItem item = new SelectionItem(icon);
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
        // Get the theme index.
        int value = item.getValue();

        // If not changed do nothing.
        if(value == settings.getInt("META_RECORD_THEME"))
        {
            // Reselecting the current theme neither rewrites the record nor posts a notification.
            return;
        }

        // Change the theme settings.
        settings.putInt("META_RECORD_THEME", value);

        // Create the title and background files.
        String titleimage = String.format("/themes/10/%02d/theme.png", value);
        // Built with the same pattern as the list icons, so a theme's title image is the same file
        // as its icon.
        String backgroundimage = String.format("/themes/10/%02d/theme_bg.jpg", value);

        // Create a theme instance.
        final Theme theme = new Theme(value, titleimage, backgroundimage, Frame.FrameType.FrameTypeCardTitle);

        // Notify theme change.
        LocalBroadcaster.sendWithData(getContext(), "NotificationDidChangeTheme", new Hashtable<String, Object>() {
            {
                put("THEME", theme);
            }
        });
    }

    // Item settings.
    private MovieRecord settings;

    public void setSettings(MovieRecord settings)
    {
        this.settings = settings;
        // The stored theme number is used directly as the list position, so it must stay within 0
        // to 9.
        setSelectedIndex(this.settings.getInt("META_RECORD_THEME"));
    }

    @Override
    protected String getFeatureID()
    {
        return "stopmotion_moviethemes";
    }
}
