/*
 * Lists the font files in the fonts asset directory as selectable items, each previewed by its
 * title drawn in that font. The list is sorted case-insensitively by base name, and six named
 * files are left out. Selecting an item passes the font name without extension to the
 * FontSelectionListener, and setFont selects a font by that same name.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.DebugLog;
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

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;
import java.util.List;

public class FontSelectionView extends SelectionView {

    public interface FontSelectionListener {

        public void onFontChanged(String font);
    }
    private FontSelectionListener fontListener;

    public FontSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<String> names = FileManager.getInstance().listAssetDirectory("fonts");
        // Sorts in place the list returned by listAssetDirectory, comparing base names without
        // regard to case.
        names.sort((o1, o2) -> FileManager.getBaseName(o1).compareToIgnoreCase(FileManager.getBaseName(o2)));

        List<SelectionItem> validItems = new ArrayList<>();

        for (String name : names) {
            DebugLog.logDebugFormat("names: %s", name);
            if (name.compareToIgnoreCase("symbols-rock.ttf") == 0 ||
                    name.compareToIgnoreCase("PWFreeArrows.ttf") == 0 ||
                    name.compareToIgnoreCase("Elbow-c64.otf") == 0 ||
                    name.compareToIgnoreCase("CarrBalloons.ttf") == 0 ||
                    name.compareToIgnoreCase("Comicfx.ttf") == 0 ||
                    name.compareToIgnoreCase("Tombats.ttf") == 0) {
                // ignore this ones 
                continue;
            }
            String baseName = FileManager.removeExtension(name);
            // Item value and identifier are the file name without extension. The title is only its
            // first space-separated word, so fonts sharing a first word show the same title.
            String[] vs = baseName.split(" ");

            SelectionItem item = new SelectionItem(baseName);
            item.setValue(baseName);
            item.setTitle(vs[0]);
            validItems.add(item);
        }

        this.setSelectionItems(validItems);
    }

    @Override
    public Bitmap createItemBitmap(SelectionItem item) {
        Bitmap bitmap = Bitmap.createBitmap(this.getItemWidth(), this.getItemHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint textPaint = new TextPaint();

        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(Color.WHITE);
        // Starts at half the item height and shrinks one unit at a time until the title fits the
        // bitmap width.
        textPaint.setTextSize((float) this.getItemHeight() * 0.5f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Typeface typeface = FileManager.getInstance().findTypeface((String) item.getValue());
        textPaint.setTypeface(typeface);

        float textWidth = textPaint.measureText(item.getTitle());

        while (textWidth > bitmap.getWidth()) {
            textPaint.setTextSize(textPaint.getTextSize() - 1);
            textWidth = textPaint.measureText(item.getTitle());
        }

        int xPos = canvas.getWidth() / 2;
        // Centers the text vertically. Ascent is negative, so with height 100, ascent -30 and
        // descent 8 the baseline is 50 - (-22 / 2) = 61.
        int yPos = (int) ((canvas.getHeight() / 2.0f) - ((textPaint.descent() + textPaint.ascent()) / 2.0f));
        canvas.drawText(item.getTitle(), xPos, yPos, textPaint);
        return bitmap;
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        if (fontListener != null) {
            fontListener.onFontChanged((String) item.getValue());
        }
    }

    @Override
    protected String getItemLabel(SelectionItem item) {
        return Localizer.localizeLabel("Font");
    }

    public void setFont(String font) {
        this.setSelectedIdentifier(font);
    }

    public void setFontSelectionViewListener(FontSelectionListener l) {
        fontListener = l;
    }
}
