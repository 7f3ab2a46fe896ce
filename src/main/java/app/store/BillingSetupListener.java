package app.store;

import app.billing.BillingClientStateListener;
import app.billing.ProductParams;

import util.Logger;

import com.android.billingclient.api.Purchase;

import java.util.List;

class BillingSetupListener implements BillingClientStateListener {
    final StoreManager manager;
    final boolean restored;

    BillingSetupListener(StoreManager storeManager, boolean z) {
        this.manager = storeManager;
        this.restored = z;
    }

    public void onBillingSetupFinished(com.android.billingclient.api.d_2 billingResult) {
        if (billingResult.c() != 0) {
            Logger.info("Billing setup failed: " + billingResult.c());
            if (!this.restored) {
                StoreManager.reportBillingError("CAStoreKit-setup", billingResult);
                return;
            }
            return;
        }
        this.manager.queryProductDetails(!this.restored);
        if (this.restored) {
            ProductParams.ProductParamsBuilder builder = ProductParams.builder();
            builder.setProductType("inapp");
            this.manager.billingClient.f(builder.build(), (queryResult, purchases) -> {
                if (queryResult.c() == 0) {
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        this.manager.handlePurchase(purchase, true);
                    }
                }
            });
        }
    }

    public void onBillingServiceDisconnected() {
        Logger.info("Billing service disconnected.");
    }
}
