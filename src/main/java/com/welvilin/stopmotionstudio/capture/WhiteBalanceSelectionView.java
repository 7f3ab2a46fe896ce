/*
 * Turns the white balance modes a CaptureSource reports into picker items and applies the chosen
 * one back to that source. populate walks the source's mode list in the order given and gives each
 * recognised mode an icon and the label the source supplies. It then selects the current mode and
 * sets a fixed title. Choosing an item runs the base handling first and then calls
 * setWhiteBalanceMode on the same source.
 */
package com.welvilin.stopmotionstudio.capture;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;
import java.util.List;

public class WhiteBalanceSelectionView extends SelectionView {

    /**
     * Source passed to populate. Building the items and applying a choice both go through it, so
     * populate must run before any selection.
     */
    private CaptureSource controller;

    public WhiteBalanceSelectionView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        super.onItemSelected(item);
        // The identifier is the WhiteBalanceMode the item was built with in populate.
        controller.setWhiteBalanceMode((CaptureSource.WhiteBalanceMode)item.getIdentifier());
    }

    public void populate(CaptureSource source) {
        controller = source;

        // Items follow this list's order, and a mode that appears twice gives two items.
        List<CaptureSource.WhiteBalanceMode> modes = controller.getWhiteBalanceModes();

        List<SelectionItem> items = new ArrayList<>();
        for (CaptureSource.WhiteBalanceMode mode : modes) {
            // The cases differ only in their drawable. Each title is the entry for that mode in
            // the map from getWhiteBalanceLabels, which is fetched again for every item.
            switch (mode) {
                case Sunrise:
                    SelectionItem sunrise = new SelectionItem(mode);
                    sunrise.setImageResource(R.drawable.wb_sunrise);
                    sunrise.setTitle(controller.getWhiteBalanceLabels().get(mode));
                    items.add(sunrise);
                    break;
                case AutoWhiteBalance:
                    SelectionItem automatic = new SelectionItem(mode);
                    automatic.setImageResource(R.drawable.wb_auto);
                    automatic.setTitle(controller.getWhiteBalanceLabels().get(mode));
                    items.add(automatic);
                    break;
                case Locked:
                    SelectionItem locked = new SelectionItem(mode);
                    locked.setImageResource(R.drawable.wb_locked);
                    locked.setTitle(controller.getWhiteBalanceLabels().get(mode));
                    items.add(locked);
                    break;
                case Warm_Fluorescent:
                    SelectionItem warm_fluorescent = new SelectionItem(mode);
                    warm_fluorescent.setImageResource(R.drawable.wb_warm_fluorescent);
                    warm_fluorescent.setTitle(controller.getWhiteBalanceLabels().get(mode));
                    items.add(warm_fluorescent);
                    break;
                case Twilight:
                    SelectionItem twilight = new SelectionItem(mode);
                    twilight.setImageResource(R.drawable.wb_twilight);
                    twilight.setTitle(controller.getWhiteBalanceLabels().get(mode));
                    items.add(twilight);
                    break;
                case Incandescent:
                    SelectionItem incandescent = new SelectionItem(mode);
                    incandescent.setImageResource(R.drawable.wb_incandescent);
                    incandescent.setTitle(controller.getWhiteBalanceLabels().get(mode));
                    items.add(incandescent);
                    break;
                case Fluorescent:
                    SelectionItem fluorescent = new SelectionItem(mode);
                    fluorescent.setImageResource(R.drawable.wb_fluorescent);
                    fluorescent.setTitle(controller.getWhiteBalanceLabels().get(mode));
                    items.add(fluorescent);
                    break;
                case Daylight:
                    SelectionItem daylight = new SelectionItem(mode);
                    daylight.setImageResource(R.drawable.wb_daylight);
                    daylight.setTitle(controller.getWhiteBalanceLabels().get(mode));
                    items.add(daylight);
                    break;
                case Cloudy:
                    SelectionItem cloudy = new SelectionItem(mode);
                    cloudy.setImageResource(R.drawable.wb_cloudy);
                    cloudy.setTitle(controller.getWhiteBalanceLabels().get(mode));
                    items.add(cloudy);
                    break;
                case Overcast:
                    SelectionItem overcast = new SelectionItem(mode);
                    overcast.setImageResource(R.drawable.wb_overcast);
                    overcast.setTitle(controller.getWhiteBalanceLabels().get(mode));
                    items.add(overcast);
                    break;
                case Shade:
                    SelectionItem shade = new SelectionItem(mode);
                    shade.setImageResource(R.drawable.wb_shade);
                    shade.setTitle(controller.getWhiteBalanceLabels().get(mode));
                    items.add(shade);
                    break;
                // Any mode not named above is skipped, so it gets no item even when the source
                // reports it.
                default:
                    break;
            }
        }

        setSelectionItems(items);
        // If the switch skipped the source's current mode, no item carries it.
        setSelectedIdentifier(controller.getWhiteBalanceMode());
        title = Localizer.localize("White Balance");
    }
}
