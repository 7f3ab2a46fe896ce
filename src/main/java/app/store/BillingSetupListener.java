/*
 * Handles the end of billing setup. With restored true (the connection started by attach),
 * failures are only logged, product details are fetched without reporting, and existing in-app
 * purchases are queried and granted as restores. With restored false, setup failures and
 * product-detail errors also go to analytics, and purchases are not queried.
 */
package app.store;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.QueryPurchasesParams;

import app.core.DebugLog;

import com.android.billingclient.api.Purchase;

import java.util.List;

class BillingSetupListener implements BillingClientStateListener {
    final StoreManager manager;
    final boolean restored;

    BillingSetupListener(StoreManager storeManager, boolean z) {
        this.manager = storeManager;
        this.restored = z;
    }

    public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
        // A response code of 0 is the only one treated as success.
        if (billingResult.getResponseCode() != 0) {
            DebugLog.log("Billing setup failed: " + billingResult.getResponseCode());
            if (!this.restored) {
                StoreManager.reportBillingError("CAStoreKit-setup", billingResult);
                return;
            }
            return;
        }
        // Passes the inverse flag, so detail errors are reported only on a non-restoring
        // connection.
        this.manager.queryProductDetails(!this.restored);
        if (this.restored) {
            QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
            builder.setProductType("inapp");
            // Purchases from a failed query are dropped; each returned purchase goes through
            // handlePurchase with true, so grants fire onRestored.
            this.manager.billingClient.queryPurchasesAsync(builder.build(), (queryResult, purchases) -> {
                if (queryResult.getResponseCode() == 0) {
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        this.manager.handlePurchase(purchase, true);
                    }
                }
            });
        }
    }

    /**
     * Only logs; reconnecting is left to the client, which StoreManager builds with automatic
     * reconnection.
     */
    public void onBillingServiceDisconnected() {
        DebugLog.log("Billing service disconnected.");
    }
}
