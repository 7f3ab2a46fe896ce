/*
 * Offers the four text styles as selectable tiles, each drawn as white "ABC" in the matching bold
 * or italic variant of the default typeface. Choosing a tile passes its TextLayer.TextStyle to the
 * listener. setTextStyle marks an item as selected by that same enum value.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.Localizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;
import java.util.List;

public class TextStyleSelectionView extends SelectionView {

    // Listener.
    public interface TextStyleSelectionListener {
        void onTextStyleSelected(TextLayer.TextStyle style);
    }

    // MARK: Campos...
    // El listener.
    private TextStyleSelectionListener listener;

    // MARK: Constructor.
    public TextStyleSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Opciones.
        List<SelectionItem> options = new ArrayList<SelectionItem>();
        // The identifiers are the enum values themselves, which createItemBitmap and
        // onItemSelected cast back to TextLayer.TextStyle.
        options.add(new SelectionItem(TextLayer.TextStyle.Regular));
        options.add(new SelectionItem(TextLayer.TextStyle.Italic));
        options.add(new SelectionItem(TextLayer.TextStyle.Bold));
        options.add(new SelectionItem(TextLayer.TextStyle.Bold_Italic));
        this.setSelectionItems(options);
    }

    // MARK: SelectionView
    // Obterner el título del item.
    @Override
    protected String getItemTitle(SelectionItem item) {
        // Obtener el título.
        return Localizer.localize("Style");
    }

    @Override
    public Bitmap createItemBitmap(SelectionItem item) {
        // Crear el bitmap de salida.
        Bitmap tileBitmap = Bitmap.createBitmap(this.getItemWidth(), this.getItemHeight(), Bitmap.Config.ARGB_8888);
        Canvas tileCanvas = new Canvas(tileBitmap);

        // Pintura.
        Paint p = new TextPaint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setColor(Color.WHITE);
        // The text is sized to half the tile height, so a 100-pixel tile draws at size 50.
        p.setTextSize(this.getItemHeight() * 0.5f);
        p.setTextAlign(Paint.Align.CENTER);

        Typeface systemTypeFace = Typeface.DEFAULT;
        // NORMAL is the fallback and is kept for Regular, which has no case in the switch below.
        Typeface tface = Typeface.create(systemTypeFace, Typeface.NORMAL);

        // Set the typeface.
        TextLayer.TextStyle style = (TextLayer.TextStyle) item.getIdentifier();
        switch (style) {
            case Italic:
                tface = Typeface.create(systemTypeFace, Typeface.ITALIC);
                break;

            case Bold:
                tface = Typeface.create(systemTypeFace, Typeface.BOLD);
                break;

            case Bold_Italic:
                tface = Typeface.create(systemTypeFace, Typeface.BOLD_ITALIC);
                break;
        }

        p.setTypeface(tface);

        // Adjust y position
        int yPos = (int) (tileCanvas.getHeight() / 2 - ((p.descent() + p.ascent()) / 2));
        // yPos is the baseline that centers the glyphs vertically: ascent is negative and descent
        // positive, so with height 100, ascent -46 and descent 12 it is 50 - (-17) = 67.
        tileCanvas.drawText("ABC", tileCanvas.getWidth() / 2, yPos, p);

        // Final.
        return tileBitmap;
    }

    // MARK: Interfaz...
    @Override
    protected void onItemSelected(SelectionItem item) {
        // Delegar...
        if (this.listener != null) {
            // Delegar.
            TextLayer.TextStyle value = (TextLayer.TextStyle) item.getIdentifier();
            // The pick is forwarded only when a listener is set; otherwise it goes no further
            // here.
            this.listener.onTextStyleSelected(value);
        }
    }

    // Configurar el estilo.
    public void setTextStyle(TextLayer.TextStyle style) {
        this.setSelectedIdentifier(style);
    }

    // Configurar el listener.
    public void setTextStyleSelectionViewListener(TextStyleSelectionListener listener) {
        this.listener = listener;
    }
    // End.
}
