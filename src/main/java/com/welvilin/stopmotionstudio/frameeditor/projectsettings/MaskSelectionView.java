/*
 * Lets the user pick a mask by aspect ratio from the presets, in their listed order, drawing each
 * thumbnail with a black background colour and a fully transparent mask colour. Each pick is
 * broadcast so previews can update, and applyMask writes the chosen ratio and name to the project
 * stored by loadSettings. Items are identified by preset name, which is also what the project
 * stores as the mask name.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import app.core.DeviceInfo;
import app.core.LocalBroadcaster;
import app.core.Localizer;
import app.core.SizeD;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.frameeditor.CAPreviewMaskView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.project.Project;

/**
 * Mask selection view.
 */
public class MaskSelectionView extends SelectionView {

    private Project movie;

    /* Current selected item. */
    private SelectionItem selectedItem;

    public MaskSelectionView(final Context context,
                             final AttributeSet attrs) {
        super(context, attrs);

        final List<SelectionItem> items = new ArrayList<>();

        final Map<String, Double> mAspectRatios = new AspectRatioPresets().getRatiosByName();
        // Every name in this array is a key of the map, so setNumericValue always receives a
        // ratio.
        final String[] names = new AspectRatioPresets().getNames();

        int index = 0;
        for (String value : names) {
            final SelectionItem item = new SelectionItem(value);
            item.setNumericValue(mAspectRatios.get(value));
            // Index follows list order, so the first preset gets 0.
            item.setIndex(index++);
            item.setLabel(Localizer.localize(value));
            items.add(item);
        }

        setSelectionItems(items);

        this.title = Localizer.translate("Aspect Ratio");
    }

    @Override
    public Bitmap createThumbnail(SelectionItem item) {
        final int backgroundColor = 0xff000000;
        final int maskColor = 0x00000000;
        final Double aspectRatio = (Double) item.getNumericValue();
        // Thumbnails are always 16:9 in size, so items differ only in the ratio passed to the
        // renderer.
        final double thumbWidth = DeviceInfo.dpToPx(48) * 16.0 / 9.0;
        final double thumbHeight = DeviceInfo.dpToPx(48);

        return CAPreviewMaskView.renderMask(aspectRatio, new SizeD(thumbWidth, thumbHeight),
                backgroundColor, maskColor);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        this.selectedItem = item;
        // Copied into a local so the anonymous initializer below can capture it.
        final double ratio = (double) item.getNumericValue();
        LocalBroadcaster.sendWithData(getContext(), "NotificationDidChangeMask",
                new Hashtable<String, Object>() {{
                    // MASK is true for every item except the one at index 0, which is broadcast as
                    // no mask while still carrying its ratio.
                    put("MASK",
                            (selectedItem.getIndex() > 0));
                    put("ASPECTRATIO", ratio);
                }});
    }

    /**
     * Discard the mask change.
     */
    public void discardMaskNotification() {
        LocalBroadcaster.send(getContext(), "NotificationDidChangeMask");
    }

    /**
     * Apply the mask options to a project.
     */
    public void applyMask() {
        // Nothing is written if no item was picked since the view was created.
        if (selectedItem != null) {
            double aspectRatio = (double) this.selectedItem.getNumericValue();
            this.movie.setMaskAspectRatio(aspectRatio);
            String maskName = (String) this.selectedItem.getIdentifier();
            this.movie.setMaskName(maskName);
        }
    }

    /**
     * Load the settings.
     */
    public void loadSettings(final Project movie) {
        this.movie = movie;
        // Selects the item whose preset name equals the stored mask name.
        this.setSelectedIdentifier(movie.getMaskName());
    }
}
