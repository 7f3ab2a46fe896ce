/*
 * Selection strip of audio effects that draws each choice as a bitmap of its localized name and
 * reports the chosen effect number through EffectSelectionListener. setupEffects creates items
 * whose identifiers 0–20 are indices into its name array, so each identifier is the effect value
 * stored on the clip, with 0 meaning no effect.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import app.core.Localizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationBaseView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;

public class EffectSelectionView extends ConfigurationBaseView {

    protected EffectSelectionListener effectListener;

    public EffectSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Bitmap getItemBitmap(SelectionItem item) {
        Bitmap itemBitmap = Bitmap.createBitmap(getItemWidth(), getItemHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(itemBitmap);
        // Prepare for drawing the name
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.WHITE);

        paint.setTextSize(getItemHeight() * 0.25f);
        paint.setTextAlign(Paint.Align.CENTER);

        // reduce the text size
        float itemWidth = paint.measureText(item.getTitle());
        // Lowers the font size one unit at a time until the measured title is at most twice the
        // bitmap width; the StaticLayout below wraps the text to the bitmap width.
        while (itemWidth > (itemBitmap.getWidth() * 2)) {
            float textSize = paint.getTextSize() - 1;
            paint.setTextSize(textSize);
            itemWidth = paint.measureText(item.getTitle());
        }

        // draw text to canvas centered
        int xPos = (canvas.getWidth() / 2);
        StaticLayout layout = new StaticLayout(item.getTitle(), paint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        canvas.save();
        // The layout is shifted right by half the width because the paint centers text on the x it
        // draws at, and shifted down so the text block sits vertically centered.
        canvas.translate(xPos, (canvas.getHeight() - layout.getHeight()) / 2);
        layout.draw(canvas);
        canvas.restore();

        return itemBitmap;
    }

    @Override
    protected String getItemFeature(SelectionItem item) {
        Integer effect = (Integer) item.getIdentifier();
        // Every effect other than 0 (None) is tagged with the feature key stopmotion_soundfx; None
        // returns no feature.
        if (effect > 0) {
            return "stopmotion_soundfx";
        }
        return null;
    }

    @Override
    protected void notifyItemSelected(SelectionItem selectedItem) {
        if (effectListener != null) {
            // The identifier is the effect index assigned in setupEffects.
            Integer effect = (Integer) selectedItem.getIdentifier();
            effectListener.onEffectSelected(effect);
        }
    }

    public void setupEffects(int effect) {
        String[] effectNames = new String[]{"None", "Robot", "Radio", "Walkie Talkie", "Echo", "Mystery", "Space", "Alien", "Electricity", "Android", "Evil", "Broken", "Phaser", "Tunnel", "Distorted", "Traffic Control", "Choppy", "Frog", "Reverb", "Bounce", "Reverse"};
        ArrayList<SelectionItem> items = new ArrayList<>();
        // The loop count matches the 21 names, so item i carries effectNames[i].
        for (int i = 0; i < 21; i++) {
            SelectionItem item = new SelectionItem(i);
            item.setTitle(Localizer.getString(effectNames[i]));
            items.add(item);
        }
        setSelectionItems(items);
        // Selects the item whose identifier equals the clip's current effect.
        setSelectedIdentifier(effect);
        title = Localizer.getString("Filter");
    }

    public void setEffectSelectionViewListener(EffectSelectionListener listener) {
        this.effectListener = listener;
    }

    public interface EffectSelectionListener {

        void onEffectSelected(int effect);
    }
}
