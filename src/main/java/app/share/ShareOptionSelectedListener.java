/*
 * Applies a choice made in the option popover by storing it as the group's selection and replacing
 * the grid adapter so the row shows it. An option marked as requiring a purchase is applied only
 * when the feature pack is bought; otherwise the store view opens and the selection stays
 * unchanged.
 */
package app.share;

import app.ui.menu.ListMenuItem;
import app.store.StoreManager;
import app.store.StoreView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

class ShareOptionSelectedListener implements ListMenuItem.Listener {

    final ShareOptionClickListener clickListener;
    final SelectionItem option;
    final ShareOptionGroup group;

    ShareOptionSelectedListener(ShareOptionClickListener clickListener, SelectionItem option, ShareOptionGroup group) {
        this.clickListener = clickListener;
        this.option = option;
        this.group = group;
    }

    @Override
    public void onClick() {
        if (option.requiresPurchase) {
            if (StoreManager.getInstance().isFeaturePackPurchased()) {
                group.selected = option;
                // A new adapter over the same option list makes the grid redraw with the updated
                // label.
                clickListener.gridView.setAdapter(clickListener.formatView.new FormatGridAdapter(clickListener.format.getOptions(clickListener.formatView.getContext())));
            } else {
                // Nothing is selected in this branch, so after buying the user has to pick the
                // option again.
                StoreView.show(clickListener.formatView.getContext());
            }
        } else {
            group.selected = option;
            clickListener.gridView.setAdapter(clickListener.formatView.new FormatGridAdapter(clickListener.format.getOptions(clickListener.formatView.getContext())));
        }
    }
}
