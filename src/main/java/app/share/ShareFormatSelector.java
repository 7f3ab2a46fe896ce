/*
 * Selection view that lists the share formats. setFormats wraps each ShareFormat in a
 * SelectionItem whose value is the format itself, and a tap hands that format back through
 * FormatSelectionListener. The first format is preselected whenever the list is set.
 */
package app.share;

import android.content.Context;
import android.util.AttributeSet;

import app.core.Localizer;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;
import java.util.List;

class ShareFormatSelector extends SelectionView {

    protected FormatSelectionListener listener;

    public ShareFormatSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getSubtitle(SelectionItem item) {
        // Format items show no subtitle.
        return "";
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        if (listener != null) {
            // The item's value is the ShareFormat stored in setFormats, so the cast holds for the
            // items built there.
            listener.onFormatSelected((ShareFormat) item.getValue());
        }
    }

    public void setFormats(List formats) {
        List items = new ArrayList();
        for (Object obj : formats) {
            ShareFormat format = (ShareFormat) obj;
            SelectionItem item = new SelectionItem(format);
            // createLabel builds a new label object on each call, so it runs twice for every
            // format here.
            item.setLabel(Localizer.translateName(format.createLabel().getLabel()));
            item.setIconRes(format.createLabel().getIconRes());
            items.add(item);
        }

        setSelectionItems(items);
        // Preselects the first format by its identity; an empty list throws here. ShareFormatView
        // sets the listener only after this call, so any callback made during it finds no
        // listener.
        setSelectedIdentifier(formats.get(0));
    }

    public void setListener(FormatSelectionListener listener) {
        this.listener = listener;
    }

    public interface FormatSelectionListener {
        void onFormatSelected(ShareFormat format);
    }
}
