/*
 * Bridges store manager callbacks to one StoreView: it picks the feature pack from the product
 * list, shows errors, and reacts to purchases. UI work is moved onto the main thread because some
 * callbacks, such as the simulated ones, arrive on background threads.
 */
package app.store;

import app.core.AppUtils;
import app.core.Localizer;

import analytics.AnalyticsTracker;

import android.app.Activity;

import java.util.Iterator;
import java.util.List;

class StoreViewCallback implements BaseStoreManager.StoreListener {
    final StoreView storeView;

    StoreViewCallback(StoreView storeView) {
        this.storeView = storeView;
    }

    public void onProducts(List products) {
        // Null or empty lists are ignored silently; a non-empty list without the feature pack is
        // sent only to analytics.
        if (products != null && !products.isEmpty()) {
            Iterator it = products.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                StoreProduct storeProduct = (StoreProduct) it.next();
                // The match ignores case; the first matching product is kept and the rest are
                // ignored.
                if (storeProduct.getProductId().equalsIgnoreCase("stopmotion_featurepack")) {
                    // product is set on the calling thread before the UI update is queued.
                    storeView.product = storeProduct;
                    ((Activity) storeView.getContext()).runOnUiThread(() -> {
                        storeView.buyButton.setText(storeView.product.getPrice());
                        storeView.buyNowButton.setText(Localizer.translate("Buy Now"));
                        // Resumes a waiting tap. The flag and timeout are cleared before
                        // onBuyClicked, so that call takes the launch branch instead of starting
                        // another wait.
                        if (storeView.awaitingProducts) {
                            storeView.awaitingProducts = false;
                            storeView.removeCallbacks(storeView.timeoutRunnable);
                            storeView.onBuyClicked();
                        }
                    });
                    return;
                }
            }
            AnalyticsTracker.getInstance().reportError("CAStoreView-100", null);
        }
    }

    public void onError(int responseCode, Throwable originalError) {
        // A null error is ignored, so reportError calls that pass none show nothing.
        if (originalError != null) {
            ((Activity) storeView.getContext()).runOnUiThread(() -> {
                AnalyticsTracker.getInstance().reportError("CAStoreView", new Exception(originalError));
                AppUtils.showError(storeView.getContext(), new Exception(originalError.getLocalizedMessage()), "CAStoreView", 101);
            });
        }
    }

    public void onPurchase(String productId) {
        ((Activity) storeView.getContext()).runOnUiThread(() -> {
            StoreView.StoreViewListener l = storeView.listener;
            if (l != null) {
                // A purchase swaps the store for the info view; the analytics event below is
                // logged at once, not on the UI thread.
                l.onSettingsRequested();
            }
        });
        AnalyticsTracker.getInstance().logEvent("store_sucessful_purchase", productId);
    }
}
