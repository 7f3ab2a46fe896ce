/*
 * Offers six aspect-ratio masks and stores the choice on a movie record as an on/off flag plus a
 * double ratio, then broadcasts NotificationDidChangeMask with both. setSettings reverses the
 * mapping by comparing the stored pair with the same ratio literals. The record must be set before
 * any selection reaches onItemSelected.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.model.MovieRecord;
import app.core.LocalBroadcaster;
import app.core.Localizer;
import com.welvilin.stopmotionstudio.ui.SelectionItem;
import com.welvilin.stopmotionstudio.ui.SelectionView;

import java.util.ArrayList;
import java.util.Hashtable;

public class CAMaskSelectionView extends SelectionView {

    public CAMaskSelectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Init the mask list.
        ArrayList<SelectionItem> list = new ArrayList<SelectionItem>();
        for(int index = 0; index < 6; ++index)
        {
            // Get the icon file.
            String icon = String.format("/mask/mask_%d.png", index);
            SelectionItem item = new SelectionItem(icon);
            // The none text is only a starting value; the switch assigns a label for each of the
            // six indexes.
            String label = Localizer.getString(R.string.mask_menu_label_none);
            switch (index)
            {
                case 0:
                    label = Localizer.getString(R.string.mask_menu_label_hdtv169);
                    break;
                case 1:
                    label = Localizer.getString(R.string.mask_menu_label_cinema_mode);
                    break;
                case 2:
                    label = Localizer.getString(R.string.mask_menu_label_square);
                    break;
                case 3:
                    label = Localizer.getString(R.string.mask_menu_label_portrait);
                    break;
                case 4:
                    label = Localizer.getString(R.string.mask_menu_label_tv43);
                    break;
                case 5:
                    label = Localizer.getString(R.string.mask_menu_label_widwscreen);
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
        // Change the aspect ratio configuration from settings.
        switch (item.getValue())
        {
            // Item 0 turns the mask off and resets the ratio to 1.0; item 2 also stores 1.0 but
            // with the mask on, so only the flag tells the two apart.
            case 0:
                settings.putBoolean("META_RECORD_ASPECT_RATIO_MASK", false);
                settings.putDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT", 1.0);
                break;
            case 1:
                settings.putBoolean("META_RECORD_ASPECT_RATIO_MASK", true);
                settings.putDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT", 2.35);
                break;
            case 2:
                settings.putBoolean("META_RECORD_ASPECT_RATIO_MASK", true);
                settings.putDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT", 1.0);
                break;
            case 3:
                settings.putBoolean("META_RECORD_ASPECT_RATIO_MASK", true);
                // Stored as the quotient 9.0/16.0, which is 0.5625, so the same expression in
                // setSettings compares equal to it.
                settings.putDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT", (9.0/16.0));
                break;
            case 4:
                settings.putBoolean("META_RECORD_ASPECT_RATIO_MASK", true);
                settings.putDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT", (4.0/3.0));
                break;
            case 5:
                settings.putBoolean("META_RECORD_ASPECT_RATIO_MASK", true);
                settings.putDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT", 1.85);
                break;
        }

        // Notify aspect ratio change.
        LocalBroadcaster.sendWithData(getContext(), "NotificationDidChangeMask", new Hashtable<String, Object>() {
            {
                put("MASK", settings.getBoolean("META_RECORD_ASPECT_RATIO_MASK"));
                put("ASPECTRATIO", settings.getDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT"));
            }
        });
    }

    private MovieRecord settings;
    public void setSettings(MovieRecord settings)
    {
        this.settings = settings;
        boolean mask = this.settings.getBoolean("META_RECORD_ASPECT_RATIO_MASK");
        double ratio = this.settings.getDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT");
        // Exact double equality matches because onItemSelected stores these same literals; a ratio
        // stored any other way, such as a rounded 1.33, matches nothing and falls to item 0.
        if(mask && ratio == 2.35)
        {
            setSelectedIndex(1);
        }
        else if(mask && ratio == 1.0)
        {
            setSelectedIndex(2);
        }
        else if(mask && ratio == (9.0/16.0))
        {
            setSelectedIndex(3);
        }
        else if(mask && ratio == (4.0/3.0))
        {
            setSelectedIndex(4);
        }
        else if(mask && ratio == 1.85)
        {
            setSelectedIndex(5);
        }
        else
        {
            // Every pair that matches no branch above ends here, including every record with the
            // mask off; for example mask false with ratio 2.35 selects item 0, not item 1.
            setSelectedIndex(0);
        }
    }

}
