/*
 * A non-interactive guide that draws two nested outline rectangles into a bitmap the size of the
 * layer and shows it stretched over the whole layer. Beyond the base keys, its only state is the
 * colour, kept as a hex string. The colour is saved as a colour map under "grid-color", and both
 * setColor and applyState redraw the bitmap. The layer takes no touches, does not rotate and stays
 * off the timeline.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.ColorUtils;
import app.core.SizeD;
import app.ui.dialogs.RoundedBadgeRenderer;

import data.PropertyMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.welvilin.stopmotionstudio.R;

/**
 * Broadcast-safe overlay: the action-safe rectangle at 90 % and the title-safe rectangle at 80 %
 * of the frame.
 */
public class TVSafeGuideLayer extends PainterLayer {

    private final ImageView imageView;
    private String color = "#ffffff";

    public TVSafeGuideLayer(Context context, SizeD size) {
        super(context, size);

        imageView = new ImageView(context);
        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);
        // FIT_XY stretches the bitmap to the view, so it covers the whole view even if the view's
        // size differs from layerSize.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setEnabled(false);
        this.addView(imageView);

        this.refreshGuide();
        this.completeSetup();
    }

    private void refreshGuide() {
        // Each side is at least 1 pixel, because createBitmap rejects a size of zero.
        int width = Math.max(1, (int) this.layerSize.getWidth());
        int height = Math.max(1, (int) this.layerSize.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // parseColor throws IllegalArgumentException for a string it cannot parse, so the colour
        // must be a valid colour string such as the default "#ffffff".
        paint.setColor(Color.parseColor(this.color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        // Action safe: 5 % margin; title safe: 10 % margin.
        canvas.drawRect(width * 0.05f, height * 0.05f, width * 0.95f, height * 0.95f, paint);
        // For a 1000 by 500 layer, the rectangles run from (50, 25) to (950, 475) and from (100,
        // 50) to (900, 450).
        canvas.drawRect(width * 0.1f, height * 0.1f, width * 0.9f, height * 0.9f, paint);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public LayerType getPainterLayerType() {
        return LayerType.GuideTVSafe;
    }

    @Override
    public Bitmap getThumbnail() {
        Drawable image = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_layer_tvsafe, null);
        // A new 100 by 100 badge is rendered on every call.
        return RoundedBadgeRenderer.createBadge(getContext(), image, null, new SizeD(100.0, 100.0), Color.WHITE, 25, 15, Color.TRANSPARENT);
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean supportsRotation() {
        return false;
    }

    @Override
    public boolean isTimelineLayer() {
        return false;
    }

    @Override
    public String getColor() {
        return color;
    }

    @Override
    public void setColor(String color) {
        this.color = color;
        this.refreshGuide();
    }

    @Override
    public PropertyMap saveState() {
        PropertyMap map = super.saveState();
        map.put("grid-color", ColorUtils.toColorMap(Color.parseColor(this.color)));
        return map;
    }

    @Override
    public void applyState(PropertyMap state) {
        super.applyState(state);
        if (state.containsKey("grid-color")) {
            // The stored colour map is read as ARGB and turned back into the hex string form that
            // refreshGuide and getColor use.
            this.color = ColorUtils.toHexString(ColorUtils.toArgb((PropertyMap) state.get("grid-color")));
        }
        // The guide is redrawn whether or not a colour key was present.
        this.refreshGuide();
    }
}
