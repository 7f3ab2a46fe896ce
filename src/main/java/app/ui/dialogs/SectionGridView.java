/*
 * Lays out configuration items as titled grids, one per section, and keeps one item selected
 * across them. The constructor calls the subclass's initLayout to fill sections (a list of item
 * lists) and the parallel sectionTitles. It then inflates a header and a GridView with an
 * ItemGridAdapter for each section. Tapping a cell selects its ConfigItem and runs its listener;
 * on wide screens it also redraws every grid so the accessory mark follows. A set selection is
 * saved as a flat index under a title-based preference key on detach and restored on attach when
 * the controller is wide.
 */
package app.ui.dialogs;

import app.core.DeviceInfo;
import app.core.Localizer;
import app.core.PreferenceStore;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration view. Section base view. This presents views in grids.
 */
public abstract class SectionGridView extends CardListView {
    /**
     * Selection item.
     */
    public static class ConfigItem extends SelectionItem {
        /**
         * Invoked by selectItem only when the item becomes newly selected; null means no callback.
         */
        public SelectionListener selectionListener;

        public ConfigItem(Object identification) {
            super(identification);
        }
    }

    /**
     * Selection listener. Called when item is selected.
     */
    public interface SelectionListener {
        /**
         * Called upon selection.
         */
        void onSelected();
    }

    private class ItemGridAdapter extends BaseAdapter {
        private final List items;

        ItemGridAdapter(List items) {
            super();
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        // Inflate or reuse the cell for the item at the given position.
        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // if it's not recycled, initialize some attributes
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // Cells are recycled, so everything below, including the click listener and
                // selected state, is rebound on every call.
                view = inflater.inflate(R.layout.gridcell_section_item, null);
            }
            final ConfigItem item = (ConfigItem) this.items.get(i);
            ImageView imageView = view.findViewById(R.id.itemimageview);
            imageView.setImageBitmap(item.getImage());
            TextView textView = view.findViewById(R.id.itemtextview);
            textView.setText(Localizer.localize(item.getName()));
            TextView detailTextView = view.findViewById(R.id.itemdetailtextview);
            detailTextView.setVisibility(GONE);

            // Handle on click.
            view.setOnClickListener(view1 -> selectItem(item));

            View accessoryImageView = view.findViewById(R.id.itemaccessoryimageview);
            // Compared by identity against the view's current selection; a cell picks up a change
            // only when it is bound again, as refreshGrids forces.
            accessoryImageView.setSelected(selectedItem == item);

            return view;
        }
    }

    // Sections
    protected List sections = new ArrayList();

    // Section titles
    protected List sectionTitles = new ArrayList();

    // Selected item
    protected ConfigItem selectedItem;

    // Header
    private View headerView;

    // Sections
    private final List gridViews = new ArrayList();

    public SectionGridView(Context context, AttributeSet attrs) {
        // initLayout runs before the subclass's own field initializers and constructor body, so it
        // may only rely on state it sets itself.
        super(context, attrs);

        // Init
        this.initLayout();

        // Create  a table base grid layout.
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_section_grid, this);
        LinearLayout linearLayout = findViewById(R.id.gridviewstacklayout);

        // An empty sections list leaves the stack empty and creates no grids.
        for (List items : (List<List>) this.sections) {
            // add table data rows
            View layoutCell = inflater.inflate(R.layout.view_section_grid_section, null);

            TextView headerTextView = (TextView)layoutCell.findViewById(R.id.headertextview);
            // Titles are looked up by the section's position, so sectionTitles needs at least as
            // many entries as sections.
            String sectionTitle = (String)sectionTitles.get(this. sections.indexOf(items));
            headerTextView.setText(Localizer.localizeTitle(Localizer.localizeTitle(sectionTitle).toUpperCase()));

            GridView gridView = (GridView) layoutCell.findViewById(R.id.gridView);
            gridView.setAdapter(new ItemGridAdapter(items));
            linearLayout.addView(layoutCell);

            // Store the grid
            this.gridViews.add(gridView);

            // Resize grid view height.
            ViewGroup.LayoutParams gridLayoutParams = gridView.getLayoutParams();
            // Height is a fixed 53 dp per item, e.g. 4 items give 212 dp in pixels, computed from
            // the item count alone.
            gridLayoutParams.height = items.size() * DeviceInfo.dpToPx(53);
            gridView.setLayoutParams(gridLayoutParams);
        }
    }

    protected abstract void initLayout();

    private void selectItem(ConfigItem item) {
        // Reselecting the same item (by identity) does nothing, so its listener fires only on a
        // change.
        if (this.selectedItem != item) {
            this.selectedItem = item;

            // Call the selection listener.
            if (item.selectionListener != null) {
                item.selectionListener.onSelected();
            }

            // Narrow layouts skip the redraw; their cells show the new selection the next time
            // they are bound.
            if (navigationController instanceof WideScreenController) {
                WideScreenController controller = (WideScreenController) navigationController;
                if (controller.isWideScreen()) {
                    this.refreshGrids();
                }
            }
        }
    }

    /**
     * Flat index across all sections: with sections of sizes 3 and 2, the second item of the
     * second section gives 4. With no items at all it returns -1.
     */
    private int indexOfItem(ConfigItem item) {
        int index = 0;
        for (List sectionItems : (List<List>) sections) {
            for (ConfigItem scanItem : (List<ConfigItem>)sectionItems) {
                index ++;
                if (item == scanItem) {
                    return index - 1;
                }
            }
        }
        // Not found: index of the last item.
        return index - 1;
    }

    /**
     * Inverse of indexOfItem: index 4 in that example gives the second item of the second section,
     * while negative or too large indices give null.
     */
    private ConfigItem itemAt(int index) {
        int itemIndex = -1;
        for (List items : (List<List>) sections) {
            for (ConfigItem item : (List<ConfigItem>) items) {
                itemIndex++;
                if (itemIndex == index) {
                    return item;
                }
            }
        }
        return null;
    }

    private void refreshGrids() {
        for (GridView gridView : (List<GridView>)this.gridViews) {
            gridView.invalidateViews();
        }
    }

    private void restoreSelection() {
        PreferenceStore applicationPreferences = PreferenceStore.getInstance();
        // Same key format as onDetachedFromWindow, so each title keeps its own stored index,
        // defaulting to 0.
        String key = String.format("Configuration-index-%s", this.getTitle());
        int index = applicationPreferences.getInt(key, 0);

        // Select item at index.
        ConfigItem item = this.itemAt(index);

        // If not found, select the first item.
        if (item == null && !this.sections.isEmpty() && !((List)this.sections.get(0)).isEmpty()) {
            item = (ConfigItem)((List)this.sections.get(0)).get(0);
        }

        // Select first item.
        if (item != null) {
            // selectItem ignores an item that is already selected, so restoring the same one does
            // not rerun its listener.
            this.selectItem(item);
        }
    }

    protected void setHeaderView(View view) {
        // Without a controller the view is only remembered as headerView. On wide screens the
        // previous header is dropped after the new one is pushed, so only the latest one stays.
        if (this.navigationController != null) {
            this.navigationController.pushView(view);
            if (this.navigationController instanceof WideScreenController) {
                WideScreenController controller = (WideScreenController) this.navigationController;
                if (controller.isWideScreen()) {
                    if (this.headerView != null) {
                        this.navigationController.dropView(this.headerView);
                    }
                    this.navigationController.refreshLayout();
                }
            }
        }
        this.headerView = view;
    }

    protected void pushScreen(View view) {
        setHeaderView(view);
    }

    // Called when view is attached to window.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Restore the selection on wide screens, clear it otherwise.
        if (navigationController instanceof WideScreenController) {
            WideScreenController wideScreenController = (WideScreenController)navigationController;
            if (wideScreenController.isWideScreen()) {
                this.restoreSelection();
            } else {
                // On narrow screens the selection is cleared, so no accessory mark shows and the
                // save on detach is skipped unless an item is tapped.
                this.selectedItem = null;
            }
        }
    }

    // Called when view is detached from window.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Store current selection
        if (this.selectedItem != null) {
            // Stored as a flat index, so restoring goes by position across sections, not by the
            // item itself.
            int index = this.indexOfItem(this.selectedItem);
            PreferenceStore applicationPreferences = PreferenceStore.getInstance();
            String key = String.format("Configuration-index-%s", this.getTitle());
            applicationPreferences.putInt(key, index);
        }
    }
}
