/*
 * Offers three horizontal text alignments (center, left and right) as selection items, each
 * identified by its TextLayer.TextAlignment value, with a translated label and an icon. A pick is
 * cast back to TextAlignment and forwarded to the registered listener. setTextAlignment preselects
 * an item by that same identifier.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

public class TextAlignmentConfiguration extends SelectionView {
    private TextAlignmentListener listener;
    public TextAlignmentConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Insertion order sets item order, so Center comes first.
        List<SelectionItem> items = new ArrayList<>();
        SelectionItem sit = new SelectionItem(TextLayer.TextAlignment.Center);
        sit.setLabel(Localizer.translate("Align Center"));
        sit.setIconResId(R.drawable.imc_format_align_center_24dp);
        items.add(sit);

        sit = new SelectionItem(TextLayer.TextAlignment.Left);
        sit.setLabel(Localizer.translate("Align Left"));
        sit.setIconResId(R.drawable.imc_format_align_left_24dp);
        items.add(sit);

        sit = new SelectionItem(TextLayer.TextAlignment.Right);
        sit.setLabel(Localizer.translate("Align Right"));
        sit.setIconResId(R.drawable.imc_format_align_right_24dp);
        items.add(sit);

        this.setSelectionItems(items);
        this.title = Localizer.translate("Alignment");
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // With no listener a selection is dropped. The cast holds because every item was created
        // with a TextAlignment identifier.
        if (this.listener != null)
            this.listener.onAlignmentChanged((TextLayer.TextAlignment) item.getIdentifier());
    }

    public void setTextAlignment(TextLayer.TextAlignment alignment){
        this.setSelectedIdentifier(alignment);
    }

    public void setTextAlignmentSelectionViewListener(TextAlignmentListener listener){
        this.listener = listener;
    }
    public interface TextAlignmentListener{
        void onAlignmentChanged(TextLayer.TextAlignment alignment);
    }

}
