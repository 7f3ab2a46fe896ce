package app.ui.themes;

import app.core.DeviceInfo;

import P0.k_2;

import com.bumptech.glide.b_2;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Card grid for theme items with no labels. Every card needs the feature pack, and clicks go to
 * itemClickListener, which may be null.
 */
class ThemeCardListView extends SelectionView {
    protected ItemClickListener itemClickListener;
    public boolean imagesEnabled;

    public ThemeCardListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected String getRequiredProduct(SelectionItem item) {
        // Returns the same product for every item, whatever the item is.
        return "stopmotion_featurepack";
    }

    @Override
    protected String getItemLabel(SelectionItem item) {
        return "";
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        ItemClickListener listener = this.itemClickListener;
        if (listener != null) {
            listener.onItemClick(item);
        }
    }

    /**
     * Cards are 160 x 110 dp and are converted to pixels for each device.
     */
    @Override
    protected int getItemHeight() {
        return DeviceInfo.dpToPx(110);
    }

    @Override
    protected int getItemWidth() {
        return DeviceInfo.dpToPx(160);
    }

    @Override
    protected Boolean showLabels() {
        return Boolean.FALSE;
    }

    /**
     * Fills the thumbnail from the item path, showing its placeholder while loading. When
     * imagesEnabled is false the ImageView is left untouched.
     */
    @Override
    protected void loadItemImage(SelectionItem item, ImageView imageView) {
        if (this.imagesEnabled) {
            V0.f_2 options = new V0.f_2();
            ((com.bumptech.glide.k_2) b_2.t(getContext()).r(item.getPath()).a(options).R(item.getPlaceholder())).x0(k_2.h()).q0(imageView);
        }
    }

    public void setItems(ArrayList arrayList) {
        setSelectionItems(arrayList);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(SelectionItem item);
    }
}
