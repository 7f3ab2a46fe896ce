/*
 * Offers grid counts 2 through 6 as items, each previewed by a grid drawn with a private
 * GuideGridLayer. That layer serves only as a renderer and is not added to the view. Selecting an
 * item reports its count to the listener, and setGrid selects an item by count.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.Localizer;
import app.core.SizeD;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;
import java.util.List;

public class GuideGridSelectionView extends SelectionView {

    public interface GuideGridSelectionListener {

        public void onGridChanged(int count);
    }
    private GuideGridLayer gridLayer;
    private GuideGridSelectionListener gridListener;

    public GuideGridSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        List<SelectionItem> selectionItems = new ArrayList<>();

        SizeD size = new SizeD(152, 88);
        gridLayer = new GuideGridLayer(context, size);

        for (int i = 2; i <= 6; i++) {
            SelectionItem item = new SelectionItem(i);

            selectionItems.add(item);
        }

        this.setSelectionItems(selectionItems);
        this.title = Localizer.localizeLabel("Grid");
    }

    @Override
    public Bitmap createItemBitmap(SelectionItem item) {
        SizeD size = new SizeD(152, 88);
        // Reads the count back from the item value, which must be an Integer. Previews are white
        // lines on a transparent 152 by 88 bitmap.
        return this.gridLayer.renderGrid((int) item.getValue(), size, "#FFFFFF", "#00000000", 2.0f);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        if (gridListener != null) {
            gridListener.onGridChanged((int) item.getValue());
        }
    }

    public void setGrid(int count) {
        this.setSelectedIdentifier((int) count);
    }

    public void setPainterGuideGridSelectionListener(GuideGridSelectionListener l) {
        gridListener = l;
    }
}
