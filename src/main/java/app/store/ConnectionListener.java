/*
 * Handles the billing client's setup callback for PlayStoreBilling. When setup succeeds it sends
 * two asynchronous queries: one for the details of the single in-app feature-pack product and one
 * for in-app purchases already owned. Product details go into the owner's productDetailsList,
 * which queryProducts and launchPurchaseFlow read later. Each owned purchase goes through the
 * owner's handlePurchase. If setup fails nothing is queried, and a disconnect is ignored, so the
 * list keeps its last contents.
 */
package app.store;

import app.billing.BillingClientStateListener;
import app.billing.ProductDetailsListener;
import app.billing.ProductParams;
import app.billing.PurchasesResponseListener;

import app.core.DebugLog;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ConnectionListener implements BillingClientStateListener {
    final PlayStoreBilling owner;

    ConnectionListener(PlayStoreBilling playStoreBilling) {
        this.owner = playStoreBilling;
    }

    @Override // app.billing.BillingClientStateListener
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Both queries are sent only when c() returns 0; any other value leaves productDetailsList
        // as it was and replays no stored purchases.
        if (billingResult.c() == 0) {
            ArrayList arrayList = new ArrayList();
            arrayList.add(QueryProductDetailsParams.Product.a().b("stopmotion_featurepack").c("inapp").a());
            final QueryProductDetailsParams queryParams = QueryProductDetailsParams.a().b(arrayList).a();
            this.owner.billingClient.d(queryParams, new ProductDetailsListener() {
                @Override // app.billing.ProductDetailsListener
                public void onProductDetailsResponse(BillingResult gotBillingResult, QueryProductDetailsResult details) {
                    if (gotBillingResult.c() == 0) {
                        DebugLog.logDebug("Got products");
                        // Clearing before adding means a repeated setup callback replaces the list
                        // instead of appending duplicates of the same product.
                        ConnectionListener.this.owner.productDetailsList.clear();
                        ConnectionListener.this.owner.productDetailsList.addAll(details.a());

                        // Products the query could not fetch are only logged and never enter the
                        // list.
                        for (UnfetchedProduct unfetchedProduct : details.b()) {
                            DebugLog.logDebugFormat("Got unfetched product:", unfetchedProduct.a());
                        }
                    }
                }
            });
            this.owner.billingClient.e(ProductParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
                @Override // app.billing.PurchasesResponseListener
                public void onQueryPurchasesResponse(BillingResult gotBillingResult, List purchases) {
                    if (gotBillingResult.c() == 0) {
                        Iterator it = purchases.iterator();
                        while (it.hasNext()) {
                            ConnectionListener.this.owner.handlePurchase((Purchase) it.next());
                        }
                    }
                }
            });

        }
    }

    @Override // app.billing.BillingClientStateListener
    public void onBillingServiceDisconnected() {
    }
}
