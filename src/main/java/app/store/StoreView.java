/*
 * Store screen for the feature pack. It builds the buy UI, installs a StoreViewCallback as the
 * store manager's listener, and requests products straight away. When the price arrives, the
 * callback fills product. A buy tap before then sets awaitingProducts, starts a 10-second timeout
 * and requests again, and the callback resumes the tap once products arrive. showStore wraps the
 * view in a popup whose listener either dismisses it or swaps in the info view.
 */
package app.store;

import app.ui.dialogs.CardListView;
import app.ui.dialogs.PopupContainer;

import app.core.DeviceInfo;
import app.core.AppUtils;
import app.core.Localizer;

import analytics.AnalyticsTracker;

import com.welvilin.stopmotionstudio.R;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class StoreView extends CardListView {
    StoreProduct product;
    protected StoreViewListener listener;
    /**
     * True only from a buy tap made without a product until the product arrives, the timeout
     * fires, or the view detaches.
     */
    boolean awaitingProducts = false;
    /**
     * Kept as one instance so postDelayed and removeCallbacks refer to the same Runnable.
     */
    final Runnable timeoutRunnable = () -> onProductTimeout();
    private final List productIds;
    final TextView buyButton;
    final TextView buyNowButton;
    private final StoreManager storeManager;

    public StoreView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // This list is passed to loadProducts as a HashSet, so its order is not kept.
        this.productIds = Arrays.asList(
                "stopmotion_featurepack",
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
        LayoutInflater.from(context).inflate(R.layout.view_store, this);
        Localizer.localizeViews((ViewGroup) findViewById(R.id.vg_store_content));
        setTitle("");

        buyButton = (TextView) findViewById(R.id.button_buy);
        buyNowButton = (TextView) findViewById(R.id.button_buy_now);
        buyButton.setText(Localizer.translate("Buy"));
        buyNowButton.setText(Localizer.translate("Buy"));
        buyButton.setOnClickListener(view -> onBuyClicked());
        buyNowButton.setOnClickListener(view -> onBuyClicked());
        storeManager = StoreManager.getInstance();
        // setListener replaces any earlier listener, so the most recently built StoreView receives
        // all store callbacks.
        storeManager.setListener(new StoreViewCallback(this));
        storeManager.loadProducts(new HashSet<>(productIds));
        AnalyticsTracker.getInstance().logEvent("store_open");

        // Scroll the buy section into view if it lies below the screen
        findViewById(R.id.vg_store_content).post(() -> {
            int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
            View buySection = findViewById(R.id.vg_buysection);
            int[] loc = new int[2];
            buySection.getLocationOnScreen(loc);
            // With a 2000 px screen and the buy section at y=2300, diff is -300 and the scroll
            // target is 300 px plus 5 dp of padding.
            int diff = screenHeight - loc[1];
            if (diff < 0) {
                int paddingPX = DeviceInfo.dpToPx(5);
                ScrollView scrollContainer = (ScrollView) findViewById(R.id.scrollView_container);
                scrollContainer.scrollTo(0, loc[1] - screenHeight + paddingPX);
            }
        });
    }

    private void onProductTimeout() {
        // Checks the flag so a timeout that raced with the product callback or with detachment
        // shows nothing.
        if (awaitingProducts) {
            awaitingProducts = false;
            AppUtils.showErrorDialog(getContext(), Localizer.translate("Unable to contact the store at this time. Please try again later."), null, 101);
        }
    }

    final void onBuyClicked() {
        // With no product and no pending wait, a tap starts a wait; a repeat tap while waiting
        // does nothing; once a product is loaded, a tap launches checkout, which needs the context
        // to be an Activity.
        if (product == null && !awaitingProducts) {
            awaitingProducts = true;
            // If no product arrives within 10000 ms, onProductTimeout shows the error dialog.
            postDelayed(timeoutRunnable, 10000);
            storeManager.loadProducts(new HashSet<>(productIds));
        } else if (product != null) {
            AnalyticsTracker.getInstance().logEvent("store_start_purchase", product.getProductId());
            Activity activity = (Activity) getContext();
            storeManager.launchPurchaseFlow(activity, product);
        }
    }

    public static void showStore(Context context) {
        StoreView storeView = new StoreView(context, null);
        PopupContainer pageSheet = new PopupContainer(context, null, storeView);
        pageSheet.tag = "CAStoreView " + 178;
        // The anonymous listener captures pageSheet, so dismissal and content swaps act on the
        // popup that holds this view.
        storeView.setStoreViewListener(new StoreViewListener() {
            public void onDismissed() {
                pageSheet.dismiss();
            }

            // Also reached after a successful purchase, because StoreViewCallback.onPurchase calls
            // it to replace the store with the info view.
            public void onSettingsRequested() {
                StoreInfoView storeInfoView = new StoreInfoView(context, null);
                pageSheet.clearContent();
                pageSheet.setContent(storeInfoView);
            }
        });
        pageSheet.present();
    }

    public static void show(Context context) {
        showStore(context);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The right bar button closes the store through the listener; nothing happens if no
        // listener is set.
        getNavigationController().getNavigationBar().getRightButton().setOnClickListener(view -> {
            StoreViewListener l = listener;
            if (l != null) {
                l.onDismissed();
            }
        });
    }

    protected void onDetachedFromWindow() {
        // Clears the wait and the pending timeout so that no dialog appears for a view that is no
        // longer shown.
        awaitingProducts = false;
        removeCallbacks(timeoutRunnable);
        super.onDetachedFromWindow();
    }

    public void setStoreViewListener(StoreViewListener storeViewListener) {
        this.listener = storeViewListener;
    }

    public interface StoreViewListener {
        void onDismissed();

        void onSettingsRequested();
    }
}
