/*
 * Offers shape items as previews, each drawn as its text in its own font, and forwards a picked
 * item to the listener. The constructor wraps each ShapeItem in a SelectionItem and preselects the
 * first.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.FileManager;
import app.core.Localizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationBaseView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.List;

public class ShapeSelectionView extends ConfigurationBaseView {
    public interface ShapeSelectionListener {
        void onShapeSelected(ShapeItem item);
    }

    private ShapeSelectionListener shapeSelectionListener;

    public ShapeSelectionView(Context context, AttributeSet attrs, List<ShapeItem> shapeData) {
        super(context, attrs);

        List<SelectionItem> shapeSelections = new ArrayList<>();
        for (ShapeItem item : shapeData) {
            shapeSelections.add(new SelectionItem(item));
        }
        this.setSelectionItems(shapeSelections);
        // shapeData must not be empty: get(0) throws on an empty list.
        this.setSelectedIdentifier(shapeSelections.get(0).getValue());
    }

    @Override
    protected String getFeatureID() {
        // Every item reports this same feature ID through getItemFeature.
        return "stopmotion_moviethemes";
    }

    @Override
    protected String getItemFeature(SelectionItem item) {
        return this.getFeatureID();
    }

    @Override
    public Bitmap getItemBitmap(SelectionItem item) {
        // Draws the item's text centred in white, at half the item height, or 60% for the
        // "symbols-rock" font. The text then shrinks 1 px at a time until it fits the width. For a
        // 100 px high item, the text starts at 50 px.
        Bitmap aBitmap = Bitmap.createBitmap(getItemWidth(), getItemHeight(), Bitmap.Config.ARGB_8888);
        Canvas aCanvas = new Canvas(aBitmap);
        Paint aPaint = new TextPaint();
        aPaint.setAntiAlias(true);
        aPaint.setDither(true);
        aPaint.setColor(Color.WHITE);
        aPaint.setTextSize(0.5f * getItemHeight());
        aPaint.setTextAlign(Paint.Align.CENTER);

        ShapeItem shapeItem = (ShapeItem) item.getValue();
        if (shapeItem.fontName.compareToIgnoreCase("symbols-rock") == 0) {
            // .. larger text for this font
            aPaint.setTextSize(0.6f * getItemHeight());
        }

        Typeface tf = FileManager.getInstance().findTypeface(shapeItem.fontName);
        aPaint.setTypeface(tf);

        String text = shapeItem.text;

        float measuredWidth = aPaint.measureText(text);

        // .. shrink the text until it fits the item width
        while (measuredWidth > aBitmap.getWidth()) {
            aPaint.setTextSize(aPaint.getTextSize() - 1f);
            measuredWidth = aPaint.measureText(text);
        }


        int tx = aCanvas.getWidth() / 2;
        // Puts the baseline so the glyphs sit centred vertically; ascent is negative. With height
        // 100, ascent -40 and descent 10, the baseline is 50 - (-15) = 65.
        int ty = (int) (aCanvas.getHeight() / 2 - ((aPaint.descent() + aPaint.ascent()) / 2));
        aCanvas.drawText(shapeItem.text, tx, ty, aPaint);
        return aBitmap;
    }

    @Override
    protected String getItemTitle(SelectionItem item) {
        // Every item gets the same translated title.
        return Localizer.translate("Shape");
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // Forwards the ShapeItem stored as the item's value; with no listener set, the pick is
        // ignored.
        if (this.shapeSelectionListener != null) {
            this.shapeSelectionListener.onShapeSelected((ShapeItem) item.getValue());
        }
    }

    public void setShapeSelectionViewListener(ShapeSelectionListener listener) {
        shapeSelectionListener = listener;
    }
}
