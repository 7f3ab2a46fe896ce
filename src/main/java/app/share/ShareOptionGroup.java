/*
 * One option row: its title and icon, the choices offered and the currently selected choice.
 */
package app.share;

import android.graphics.Bitmap;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.List;

class ShareOptionGroup {
    String title;

    Bitmap icon;
    List<SelectionItem> options;
    /**
     * Mutable; ShareOptionSelectedListener replaces it when the user picks a choice, and it must
     * be one of options for the popover's check mark to appear.
     */
    SelectionItem selected;

    public ShareOptionGroup(String title, Bitmap icon, List<SelectionItem> options, SelectionItem selected) {
        this.title = title;
        this.icon = icon;
        this.options = options;
        this.selected = selected;
    }
}
