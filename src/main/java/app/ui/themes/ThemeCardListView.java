/*
 * Adapts SelectionView into a list of untitled 160x110 dp cards that all report the same feature
 * string, and forwards a selected item to a single click listener. Images are bound with Glide
 * from the item's path only when imagesEnabled is set; otherwise the image view is left untouched.
 */
package app.ui.themes;

import app.core.DeviceInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

class ThemeCardListView extends SelectionView {
    /**
     * Null until set; onItemSelected checks for null before forwarding.
     */
    protected ItemClickListener itemClickListener;
    public boolean imagesEnabled;

    public ThemeCardListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected String getItemFeature(SelectionItem item) {
        // Every item reports the same feature string, whatever the item is.
        return "stopmotion_featurepack";
    }

    @Override
    protected String getItemLabel(SelectionItem item) {
        // Labels are empty, matching showsTitles returning false.
        return "";
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        ItemClickListener listener = this.itemClickListener;
        if (listener != null) {
            listener.onItemClick(item);
        }
    }

    @Override
    protected int getItemHeight() {
        return DeviceInfo.dpToPx(110);
    }

    @Override
    protected int getItemWidth() {
        return DeviceInfo.dpToPx(160);
    }

    @Override
    protected Boolean showsTitles() {
        return Boolean.FALSE;
    }

    @Override
    protected void bindItemImage(SelectionItem item, ImageView imageView) {
        // With images disabled, nothing is bound, so the image view keeps whatever it already
        // shows.
        if (this.imagesEnabled) {
            RequestOptions options = new RequestOptions();
            // Loads the item's path, showing its placeholder while loading and a cross-fade once
            // the image arrives.
            Glide.with(getContext()).load(item.getPath()).apply(options).placeholder(item.getPlaceholder()).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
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
