/*
 * Shows a horizontal, snapping store carousel with one page per entry of a fixed product id list,
 * where the first page is the feature pack. Titles and descriptions come from string resources
 * named after each product id, and products are then requested from the shared store manager. When
 * products load, the list is rebuilt in the fixed id order from the returned data, and the adapter
 * is refreshed on the UI thread. Tapping a price starts a purchase. A finished purchase refreshes
 * the pages and broadcasts the product id, and store errors are reported and shown, and they hide
 * the wait view. The hosting context must be an Activity, because callbacks and purchases cast it
 * to one.
 */
package com.welvilin.stopmotionstudio.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.n;

import com.welvilin.stopmotionstudio.R;
import analytics.AnalyticsTracker;
import app.core.AppUtils;
import app.core.DeviceInfo;
import app.core.LocalBroadcaster;
import app.core.FileManager;
import app.core.Localizer;
import com.welvilin.stopmotionstudio.ui.CAPageIndicatorGallery;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Class to show store dialog.
 */
public class CAStoreView extends LinearLayout {
    /**
     * View constructor.
     *
     * @param context context
     * @param attrs   attributes.
     */
    public CAStoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.castoreview, this);

        // init store manager.
        storeManager =  StoreManager.getInstance();

        // create data for collection view.
        items = new ArrayList<StoreItem>();
        for (String productId:productIds) {
            StoreItem item = new StoreItem();
            item.setProductId(productId);

            // Strings are looked up by name: "stopmotion_paint" uses stopmotion_paint_title and
            // stopmotion_paint_description, and getIdentifier yields 0 when no such string exists.
            int titleId = getContext().getResources().getIdentifier(productId+"_title", "string", getContext().getPackageName());
            item.setTitle(Localizer.getString(titleId));

            int descriptionId = getContext().getResources().getIdentifier(productId+"_description", "string", getContext().getPackageName());
            item.setDescription(Localizer.getString(descriptionId));

            items.add(item);
        }

        gallery = (CAPageIndicatorGallery) findViewById(R.id.castore_gallery);
        n snapHelper = new n();
        snapHelper.a(gallery);

        // The layout is horizontal and not reversed, so position 0, the feature pack, is the first
        // page.
        gallery.setLayoutManager(new CACaruselLayoutManager(this.getContext(), LinearLayout.HORIZONTAL, false));
        final StoreAdapter adapter = new StoreAdapter(this.getContext(), items);
        gallery.setAdapter(adapter);

        storeManager.addListener(new StoreManager.StoreListener() {
            @Override
            public void onProductsLoaded(final List<StoreItem> data) {

                // A missing or empty result is shown as a store error and leaves the locally built
                // items on screen.
                if (data == null || data.size() == 0) {
                    AppUtils.showSimpleError(getContext(), Localizer.getString(R.string.error_store), (Exception) null);
                    return;
                }

                final List<StoreItem> newItems = new ArrayList<StoreItem>();
                // Iterating the fixed id list rather than the returned data keeps page order
                // stable. Ids the store did not return are dropped, and extra products are
                // ignored.
                for (String productId : productIds) {
                    StoreItem item = findItem(data, productId);
                    if (item != null) {
                        newItems.add(item);
                    }
                }

                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is swapped on the UI thread, in step with the adapter, which
                        // reads this same field for every bind and count.
                        items = newItems;
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onProductPurchased(final String productId) {
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Rebinding every page turns the purchased item's price into the purchased
                        // label.
                        adapter.notifyDataSetChanged();

                        // The product id is sent under the key "PRODUCTID"; the wait view is
                        // hidden while that data map is being built.
                        LocalBroadcaster.sendWithData(getContext(), "NotificationItemPurchased", new Hashtable<String, Object>() {{
                            put("PRODUCTID", productId);
                            findViewById(R.id.castore_waitview).setVisibility(GONE);
                        }});
                    }
                });
            }

            @Override
            public void onError(int i, final Throwable error) {
                // An error without a Throwable is ignored, and the wait view stays as it is.
                if (error != null) {
                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.castore_waitview).setVisibility(GONE);
                            AnalyticsTracker.getInstance().reportError("CAStoreView",new Exception(error));
                            AppUtils.showError(CAStoreView.this.getContext(), new Exception(error), "CAStoreView", 101);
                        }
                    });
                }
            }

        });

        final TextView cancelButton = (TextView) findViewById(R.id.castore_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        // The fetch starts only after the listener is added, so a quickly delivered result is not
        // missed; the ids are passed as a set.
        storeManager.fetchProducts(new HashSet<String>(productIds));
        AnalyticsTracker.getInstance().logEvent("store_open");
    }

    /**
     * Find an item in given list.
     *
     * @param items     The list.
     * @param productId The products id to find.
     * @return Item to find or null.
     */
    private StoreItem findItem(List<StoreItem> items, String productId) {
        for (StoreItem item : items) {
            // The match ignores case, unlike scrollToProduct, which needs an exact match.
            if (item.getProductId().compareToIgnoreCase(productId) == 0) {
                return item;
            }
        }
        return null;
    }

    /**
     * Start the store view as activity.
     */
    public static void start(Context ctx, String productId) {
        // Passes the product id to the store activity as the "productID" extra.
        Intent storeActivity = new Intent(ctx, CAStoreActivity.class);
        storeActivity.putExtra("productID", productId);
        ctx.startActivity(storeActivity);
    }

    /**
     * Scroll to the feature pack.
     *
     * @param productId
     */
    public void scrollToProduct(String productId) {
        // Searches the current items, so before products load it searches the locally built list;
        // an unknown id leaves the scroll position unchanged.
        for (int pos = 0; pos < items.size(); ++pos) {
            StoreItem si = items.get(pos);
            if (si.getProductId().compareTo(productId) == 0) {
                gallery.scrollToPosition(pos);
                return;
            }
        }
    }
    /**
     * List of hexa numbers for color
     */
    private final String[] colors = {
            "#fff37338",
            "#ffc22326",
            "#ff801638",
            "#ff027878",
            "#fffdb632",
            "#fff37338",
            "#ffc22326",
            "#fff37338",
            "#ff801638",
            "#ff027878",
            "#fffdb632",
            "#fff37338",
            "#ffc22326"
    };

    /**
     * Replaced as a whole when products load; the adapter reads positions from this list.
     */
    private List<StoreItem> items;
    /**
     * The order here sets the page order, and the first entry becomes the feature pack page.
     */
    private final List<String> productIds = Arrays.asList("stopmotion_featurepack",
            "stopmotion_import",
            "stopmotion_remotecamera",
            "stopmotion_movieeffects",
            "stopmotion_paint",
            "stopmotion_greenscreen",
            "stopmotion_moviethemes",
            "stopmotion_soundfx",
            "stopmotion_4kuhdtv",
            "stopmotion_rotoscoping"
    );

    private StoreManager storeManager;

    /**
     * Store view listener.
     */
    public interface StoreViewListener {
        void onClose();
    }

    protected StoreViewListener listener;

    /**
     * Add listener.
     *
     * @param value listener to add.
     */
    public void setStoreViewListener(StoreViewListener value) {
        listener = value;
    }

    /**
     * Adapter for store view items.
     */
    private class StoreAdapter extends RecyclerView.Adapter<ItemHolder> {

        /**
         * Default constructor.
         *
         * @param context Context.
         */
        StoreAdapter(Context context, List<StoreItem> items) {
            inflater = LayoutInflater.from(context);
            // The adapter keeps no list of its own and stores the given list in the outer field.
            CAStoreView.this.items = items;
        }

        /**
         * Creates the view for item at position.
         *
         * @param parent   parent.
         * @param viewType view type.
         * @return View item.
         */
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Saves the parent's measured height, which onBindViewHolder needs for the tablet
            // device offset.
            itemHeight = parent.getMeasuredHeight();

            View view;
            if (viewType == 0) {
                view = inflater.inflate(R.layout.castorefeatureview, parent, false);
            } else {
                view = inflater.inflate(R.layout.castoreitemview, parent, false);
            }

            ItemHolder holder = new ItemHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, final int position) {

            final StoreItem item = items.get(position);

            // Title
            holder.titleView.setText(item.getTitle());

            // Description
            holder.descriptionView.setText(item.getDescription());

            // Price
            if (storeManager.isPurchased(item.getProductId()) == true) {
                // A purchased item gets a click handler that does nothing, replacing any purchase
                // handler left on a recycled holder.
                holder.priceView.setText(Localizer.getString(R.string.storeviewpage_purchased_text));
                holder.priceView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            } else {
                // A null price means prices have not loaded yet, so a waiting label is shown, but
                // a tap still starts a purchase.
                if (item.getPrice() == null) {
                    holder.priceView.setText(R.string.store_wait_label);
                } else {
                    holder.priceView.setText(item.getPrice());
                }

                holder.priceView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startPurchase(item);
                    }
                });
            }

            // Feature pack link scrolls back to the first page.
            holder.featurePackView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    gallery.smoothScrollToPosition(0);
                }
            });

            // bg color.
            holder.backgroundView.setBackgroundColor(Color.parseColor(colors[position]));

            // On tablets the device image moves up when the page is short. With a 600 dp page, 600
            // - 450 = 150 and 210 - 150 = 60, so it shifts up by 60 dp converted to pixels. Pages
            // of 660 dp or more get no shift.
            if (DeviceInfo.isTablet() == true && holder.deviceView != null) {
                int titleHeight = 450;
                int delta = 210;
                int dpItemHeght = DeviceInfo.pxToDp(itemHeight);
                int d = dpItemHeght-titleHeight;
                d = delta-d;
                d = DeviceInfo.dpToPx(d);
                if (d > 0) {
                    holder.deviceView.setTranslationY(d*-1);
                }
            }

            // The feature pack page uses a static image and overrides the per-position background
            // color set above.
            if (position == 0) {
                // Featurpack
                holder.imageView.setImageResource(R.drawable.store_bg);
                holder.backgroundView.setBackgroundColor(Color.parseColor("#0404ff"));
            } else {

                // Featurpackitem
                String productId = item.getProductId();

                // On tablets, a product such as stopmotion_paint loads stopmotion_paint_tablet.gif
                // instead of stopmotion_paint.gif.
                if (DeviceInfo.isTablet() == true) {
                    productId = String.format(Locale.US, "%s_tablet",productId);
                }
                String fileName = String.format(Locale.US,"%s.gif",productId);
                // The animation is copied from assets into the cache so the web view can load it
                // by path. If the copy fails, the bare file name is kept and an error is reported.
                File file = FileManager.getInstance().copyAssetToCache(fileName);
                if (file != null) {
                    fileName = file.getPath();
                } else {
                    AnalyticsTracker.getInstance().reportError("CAStoreView", new Exception(String.format(Locale.US,"File not found %s",fileName)));
                }

                // Clears default margins and padding so the image fills the page width.
                String text = "<style>\n" +
                        "* {\n" +
                        "  margin: 0;\n" +
                        "  padding: 0;\n" +
                        "}\n" +
                        "</style>" +
                        "<img src='"+fileName+"' style='width:100%;' />";
                // A bare file name, left when the cache copy failed, is resolved against this
                // drawable base URL.
                holder.webView.loadDataWithBaseURL("file:///android_res/drawable/", text,  "text/html", "utf-8",null);
                holder.webView.getSettings().setBuiltInZoomControls(false);
                holder.webView.getSettings().setDisplayZoomControls(false);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the first position uses the feature layout; every other page uses the item
            // layout.
            if (position == 0) {
                return 0;
            }
            return 1;
        }

        private LayoutInflater inflater;

        private int itemHeight;

    }

    /**
     * Start the store to buy the feature pack.
     *
     * @param item Item to start purchasse for.
     */
    private void startPurchase(StoreItem item) {
        // Logs the purchase start with the product id, then hands the item and the hosting
        // activity to the store manager.
        AnalyticsTracker.getInstance().logEvent("store_start_purchase", item.getProductId());
        Activity activity = (Activity) getContext();
        storeManager.purchase(activity,item);
    }

    /**
     * Item holder.
     */
    private class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageView;
        TextView titleView;
        TextView descriptionView;
        TextView priceView;
        TextView featurePackView;
        View deviceView;
        View backgroundView;
        WebView webView;
        View textView;


        ItemHolder(View itemView) {

            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.castoreitem_title);
            descriptionView = (TextView) itemView.findViewById(R.id.castoreitem_description);
            priceView = (TextView) itemView.findViewById(R.id.castoreitem_pricetext);
            featurePackView = (TextView) itemView.findViewById(R.id.castoreitem_featurepack);
            backgroundView = (View) itemView.findViewById(R.id.castoreitem_bg);
            imageView = (ImageView) itemView.findViewById(R.id.castoreitem_image);
            webView = (WebView) itemView.findViewById(R.id.castoreitem_webview);
            deviceView = itemView.findViewById(R.id.castoreitem_device);
            textView = itemView.findViewById(R.id.castoreitem_text);
        }

        @Override
        public void onClick(View v) {

        }

    }

    /**
     * Gallery view.
     */
    private CAPageIndicatorGallery gallery;
}
