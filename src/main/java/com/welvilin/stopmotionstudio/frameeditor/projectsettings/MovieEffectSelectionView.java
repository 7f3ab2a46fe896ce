/*
 * Lists the movie effects as selectable items whose identifiers are their positions in a fixed
 * name array, and previews each effect by running an image filter over one shared sample bitmap. A
 * registered listener receives the identifier of each picked effect. Subclasses can supply their
 * own sample through the public field before thumbnails are drawn.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import app.core.DeviceInfo;
import app.core.FileManager;
import app.core.ImageFilter;
import app.core.Localizer;
import app.core.SizeD;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;
import java.util.List;

public class MovieEffectSelectionView extends SelectionView {

    private MovieEffectListener listener;
    /**
     * Source image for every thumbnail; if it is still null at the first thumbnail, the bundled
     * sample is loaded.
     */
    public Bitmap sampleBitmap;

    public MovieEffectSelectionView(final Context context,
                                    final AttributeSet attrs) {
        super(context, attrs);

        final String[] effectNames = new String[]{
                "None", "Black & White", "Sepia", "Posterize", "Blast",
                "Thermal", "X-Ray", "Newspaper", "Pop Art", "Pixelate",
                "Mirror Vertical", "Mirror Horizontal", "Flipped Vertical", "Flipped Horizontal",
                "Negative", "Noir", "Sci-Fi", "Film Grain", "Blockbuster", "Glow", "Matrix",
                "Vintage", "Western", "Vivid", "Vivid Warm", "Vivid Cool", "Dramatic",
                "Dramatic Warm", "Dramatic Cool", "Blue", "Flashback", "Duotone"
        };

        final List<SelectionItem> items = new ArrayList<>();

        for (int i = 0; i < effectNames.length; i++) {
            // Identifier and index are both the position, so effect 0 is None and each other
            // identifier is the filter number passed to applyFilter.
            final SelectionItem item = new SelectionItem(i);
            item.setIndex(i);
            item.setLabel(Localizer.localize(effectNames[i]));
            items.add(item);
        }

        setSelectionItems(items);

    }

    @Override
    protected String formatItemLabel(SelectionItem item) {
        return Localizer.translate("Filter");
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // A selection is ignored when no listener has been set.
        if (listener != null) {
            listener.onEffectSelected((int) item.getIdentifier());
        }
    }

    @Override
    protected String getFeatureID() {
        return "stopmotion_movieeffects";
    }

    /**
     * Create the thumbnail showing the effect applied to the sample image.
     * @param item item.
     * @return Bitmap instance.
     */
    @Override
    public Bitmap createThumbnail(SelectionItem item) {
        final int index = item.getIndex();
        final double thumbWidth = DeviceInfo.dpToPx(48) * 1.8;
        final double thumbHeight = DeviceInfo.dpToPx(48);

        final SizeD thumbSize = new SizeD(thumbWidth, thumbHeight);

        if (this.sampleBitmap == null) {
            // Loaded once, at the size of the first thumbnail requested; later calls reuse it.
            sampleBitmap = FileManager.getInstance().loadAssetBitmap("edit_effect_sample.jpg", thumbSize);
        }

        // Index 0 returns the sample bitmap itself, unfiltered.
        if (index == 0) {
            return this.sampleBitmap;
        }

        return new ImageFilter().applyFilter(this.sampleBitmap, (int) item.getIdentifier());
    }

    public void setEffect(int effect) {
        // Selects by identifier, which equals the effect number.
        this.setSelectedIdentifier(effect);
    }

    public void setMovieEffectSelectionViewListener(MovieEffectListener listener) {
        this.listener = listener;
    }

    public interface MovieEffectListener {
        void onEffectSelected(int effect);
    }

}
