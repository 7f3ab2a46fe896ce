/*
 * Handles taps on an option row: it looks up the tapped option group from the format and builds
 * one checkable menu item per choice in that group. The items are shown in a popover anchored at
 * the tapped row. Each item carries a ShareOptionSelectedListener that holds this listener,
 * through which it reaches the format, the format view and the grid to apply the choice and
 * redraw.
 */
package app.share;

import app.ui.menu.ListMenuItem;
import app.ui.menu.ListPopover;
import app.ui.popover.PopoverHelper;
import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

class ShareOptionClickListener implements AdapterView.OnItemClickListener {

    /**
     * Kept so ShareOptionSelectedListener can rebuild the grid adapter after a choice.
     */
    final ShareFormatView formatView;
    final ShareFormat format;
    final GridView gridView;

    ShareOptionClickListener(ShareFormatView formatView, ShareFormat format, GridView gridView) {
        this.formatView = formatView;
        this.format = format;
        this.gridView = gridView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        List options = new ArrayList();

        // The grid position matches the index in the format's option list because the adapter was
        // built from that same list.
        ShareOptionGroup optionGroup = (ShareOptionGroup) format.getOptions(formatView.getContext()).get(position);
        for (final SelectionItem option : optionGroup.options) {
            ListMenuItem optionItem = new ListMenuItem(
                    option.getLabel(),
                    option.getDescription(),
                    new ShareOptionSelectedListener(this, option, optionGroup)
            );
            // Reference comparison: only the exact object held as the group's selection is
            // checked, so selected has to be one of the group's own items, as getOptions sets it
            // up.
            optionItem.setChecked(optionGroup.selected == option);
            options.add(optionItem);
        }

        ListPopover popover = new ListPopover(formatView.getContext(), options);
        popover.setContentSizeForViewInPopover(popover.getContentSizeForViewInPopover());

        ViewGroup popoverParentView = formatView.findViewById(R.id.share_view_host_main);
        // Anchors the popover to the tapped row's rectangle inside the format view's content view.
        popover.showAt(formatView.contentView, PopoverHelper.anchorRect(view), 15, true);
    }
}
