/*
 * Offers four vertical alignments as titled icon items, shown in the order None, Center, Top,
 * Botton. Choosing an item passes its PainterLayer.VerticalAlignment to the listener.
 * setVerticalAlignment marks an item as selected by that same enum value.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;
import java.util.List;

public class VerticalAlignmentSelectionView extends SelectionView {

    // Listener.
    public interface VerticalAlignmentSelectionListener {
        void onVerticalAlignmentSelected(PainterLayer.VerticalAlignment alignment);
    }

    // MARK: Campos...
    // El listener.
    private VerticalAlignmentSelectionListener listener;

    // MARK: Constructor.
    public VerticalAlignmentSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Opciones.
        List<SelectionItem> options = new ArrayList<SelectionItem>();

        // One variable is reused for every option, and each new SelectionItem is added to the list
        // before the next one replaces it.
        SelectionItem item;

        // none
        item = new SelectionItem(PainterLayer.VerticalAlignment.None);
        item.setTitle(Localizer.localize("None"));
        item.setIconResource(R.drawable.imglbl_status_alert);
        options.add(item);

        // center
        item = new SelectionItem(PainterLayer.VerticalAlignment.Center);
        item.setIconResource(R.drawable.ic_format_align_center_white_24dp);
        item.setTitle(Localizer.localize("Align Center"));
        options.add(item);

        // top
        item = new SelectionItem(PainterLayer.VerticalAlignment.Top);
        item.setTitle(Localizer.localize("Align Top"));
        item.setIconResource(R.drawable.ic_format_align_top_white_24dp);
        options.add(item);

        // botton.
        item = new SelectionItem(PainterLayer.VerticalAlignment.Botton);
        item.setTitle(Localizer.localize("Align Bottom"));
        item.setIconResource(R.drawable.ic_format_align_bottom_white_24dp);
        options.add(item);

        // The items are installed before the title is set; the title belongs to the whole view,
        // not to single items.
        this.setSelectionItems(options);

        // El titulo...
        this.title = Localizer.localize("Alignment");
    }

    // MARK: Interfaz...
    @Override
    protected void onItemSelected(SelectionItem item) {
        // Delegar...
        if (this.listener != null) {
            // Delegar.
            PainterLayer.VerticalAlignment value = (PainterLayer.VerticalAlignment) item.getIdentifier();
            // The identifier is cast back to the enum, so every item must use a VerticalAlignment
            // identifier, as all four here do.
            this.listener.onVerticalAlignmentSelected(value);
        }
    }

    // Configurar el alineamiento.
    public void setVerticalAlignment(PainterLayer.VerticalAlignment alignment) {
        // Selection is matched by enum value, so Top selects the third item.
        this.setSelectedIdentifier(alignment);
    }

    // Configurar el listener.
    public void setVerticalAlignmentSelectionViewListener(VerticalAlignmentSelectionListener listener) {
        this.listener = listener;
    }
    // End.
}
