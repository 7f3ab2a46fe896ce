/*
 * Connects billing callbacks to a StoreView. Loaded products pick the feature-pack item as the
 * view's selected product and show its price. Errors are reported to analytics and shown to the
 * user, and a successful purchase tells the view's listener to continue. Callbacks can arrive on
 * background threads, so view changes are posted with runOnUiThread, which requires the view's
 * context to be an Activity.
 */
package app.store;

import app.core.AppUtils;
import app.core.Localizer;

import analytics.AnalyticsTracker;

import android.app.Activity;

import java.util.Iterator;
import java.util.List;

class StoreViewCallbacks implements StoreBillingBase.StoreListener {
    final StoreView owner;

    StoreViewCallbacks(final StoreView storeView) {
        this.owner = storeView;
    }

    @Override // app.store.StoreBillingBase.StoreListener
    public void onProductsLoaded(List list) {
        // A null or empty list changes nothing; a list with no feature-pack id, compared ignoring
        // case, is reported to analytics and leaves selectedProduct unchanged.
        if (list != null && !list.isEmpty()) {
            StoreItem storeItem = null;
            Iterator it = list.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                final StoreItem storeItem2 = (StoreItem) it.next();
                if (storeItem2.getProductId().equalsIgnoreCase("stopmotion_featurepack")) {
                    storeItem = storeItem2;
                    break;
                }
            }
            if (storeItem == null) {
                AnalyticsTracker.getInstance().reportError("CAStoreView-100", null);
                return;
            }
            // Set before posting, so the UI runnable reads the item just chosen.
            owner.selectedProduct = storeItem;
            ((Activity) owner.getContext()).runOnUiThread(() -> {
                StoreViewCallbacks.this.owner.priceView.setText(StoreViewCallbacks.this.owner.selectedProduct.getPrice() );
                StoreViewCallbacks.this.owner.buyButton.setText(Localizer.translate("Buy Now"));
            });
        }
    }

    @Override // app.store.StoreBillingBase.StoreListener
    public void onError(final int responseCode, final Throwable error) {
        // A null error shows nothing, whatever the response code.
        if (error != null) {
            ((Activity) owner.getContext()).runOnUiThread(() -> {
                AnalyticsTracker.getInstance().reportError("CAStoreView", new Exception(error));
                AppUtils.showError(StoreViewCallbacks.this.owner.getContext(), new Exception(error.getLocalizedMessage()), "CAStoreView", 101);
            });
        }
    }

    @Override // app.store.StoreBillingBase.StoreListener
    public void onPurchaseSuccess(final String sku) {
        ((Activity) owner.getContext()).runOnUiThread(() -> {
            if (owner.storeViewListener != null)
                owner.storeViewListener.onContinue();
        });
        // Records the purchased id in analytics at once on the calling thread, without waiting for
        // the posted UI step.
        AnalyticsTracker.getInstance().setCustomVariable("store_sucessful_purchase", sku);
    }
}
