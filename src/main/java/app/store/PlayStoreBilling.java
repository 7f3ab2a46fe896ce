/*
 * Play Store back end on top of StoreBillingBase, used as a lazily created singleton.
 * attachContext must run first: it builds the BillingClient with this object as purchase-update
 * listener and starts the connection, whose listener fills productDetailsList. Purchases from
 * updates and from the startup query all pass through handlePurchase, and the ids it records in
 * purchasedIds drive hasEntitlement and getPurchasedIds. queryProducts and launchPurchaseFlow read
 * only the cached details, so before the details query answers they find nothing.
 */
package app.store;

import app.billing.ConsumeParams;
import app.billing.ConsumeResponseListener;
import app.billing.PurchasesUpdatedListener;

import app.core.DebugLog;
import app.core.Localizer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PlayStoreBilling extends StoreBillingBase implements PurchasesUpdatedListener {
    private static PlayStoreBilling instance = null;
    BillingClient billingClient;
    final List productDetailsList = new ArrayList();
    private final List purchasedIds = new ArrayList<>();

    protected PlayStoreBilling() {
    }

    /**
     * Creates the instance lazily without synchronization; later calls return that same object.
     */
    public static PlayStoreBilling getInstance() {
        if (instance == null) {
            instance = new PlayStoreBilling();
        }
        return instance;
    }

    /**
     * Adds each product id of the purchase to purchasedIds at most once, but calls
     * onPurchaseComplete for every id even when it was already recorded, so a replayed purchase
     * notifies the listener again.
     */
    private void recordPurchase(final Purchase purchase) {
        for (final String str : purchase.b()) {
            if (!this.purchasedIds.contains(str)) {
                this.purchasedIds.add(str);
            }
            onPurchaseComplete(str);
        }
    }

    /**
     * Acts only when c() on the purchase returns 1; a purchase with any other value is dropped
     * without being recorded. When f() is true the purchase is recorded at once; otherwise it is
     * consumed with the token from d() and recorded only if the consume callback succeeds.
     */
    void handlePurchase(final Purchase purchase) {
        if (purchase.c() == 1) {
            if (purchase.f()) {
                recordPurchase(purchase);
            } else {
                this.billingClient.a(ConsumeParams.newBuilder().setPurchaseToken(purchase.d()).build(), new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(final BillingResult billingResult) {
                        if (billingResult.c() == 0) {
                            PlayStoreBilling.this.recordPurchase(purchase);
                            return;
                        }
                        // A failed consume records nothing and reports the failing value both as
                        // the error code and inside the translated message.
                        PlayStoreBilling.this.reportError(billingResult.c(), new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.") + "(" + billingResult.c() + "})"), null);
                    }
                });
            }
        }
    }

    public void release() {
    }

    @Override // app.billing.PurchasesUpdatedListener
    public void onPurchasesUpdated(final BillingResult billingResult, final List list) {
        // A value of 0 with a list handles each purchase. A value of 0 with a null list, or a
        // value of 1, 7 or 3, is ignored silently. Any other value is reported as an error that
        // carries the value.
        int c2 = billingResult.c();
        if (c2 == 0 && list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                handlePurchase((Purchase) it.next());
            }
        } else if (c2 == 1 || c2 == 0 || c2 == 7 || c2 == 3) {
        } else {
            reportError(c2, new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.") + "(" + c2 + "})"), null);
        }
    }

    @Override // app.store.StoreBillingBase
    public boolean hasEntitlement(String str) {
        if (super.hasEntitlement(str)) {
            return true;
        }
        if (this.purchasedIds.contains("stopmotion_featurepack")) {
            return true;
        }
        return this.purchasedIds.contains(str);
    }

    @Override // app.store.StoreBillingBase
    public void attachContext(Context context) {
        super.attachContext(context);
        // Registering this object as purchase-update listener is what routes the results of
        // launched purchase flows into onPurchasesUpdated.
        BillingClient client = BillingClient.c(context).c(this).b(PendingPurchasesParams.c().b().a()).a();
        this.billingClient = client;
        client.f(new ConnectionListener(this));
    }

    /**
     * Keeps the order of getProductIds and returns only those ids that are also in purchasedIds;
     * recorded ids missing from that list are left out.
     */
    public List getPurchasedIds() {
        ArrayList arrayList = new ArrayList();
        for (String str : (List<String>) getProductIds()) {
            if (this.purchasedIds.contains(str)) {
                arrayList.add(str);
            }
        }
        return arrayList;
    }

    public void queryProducts(Set set) {
        if (isDebugMode()) {
            simulateProductQuery();
            return;
        }
        // Turns each cached details object into a StoreItem with its id, price and details; an
        // empty cache sends an empty list to notifyProducts.
        ArrayList arrayList = new ArrayList<>();
        for (final ProductDetails productDetails : (List<ProductDetails>) this.productDetailsList) {
            DebugLog.logDebug("Product id: " + productDetails.d());
            DebugLog.logDebug("Product title: " + productDetails.g());
            DebugLog.logDebug("Product description: " + productDetails.a());
            DebugLog.logDebug("Product price: " + productDetails.b().a());
            final StoreItem storeItem = new StoreItem();
            storeItem.setProductId(productDetails.d());
            storeItem.setPrice(productDetails.b().a());
            storeItem.setDetails(productDetails);
            arrayList.add(storeItem);
        }
        notifyProducts(arrayList);
    }

    public boolean isFeaturePackUnlocked() {
        return hasEntitlement("stopmotion_featurepack");
    }

    public void launchPurchaseFlow(Activity activity, StoreItem storeItem) {
        if (isDebugMode()) {
            simulatePurchase(storeItem.getProductId());
            return;
        }
        // Linear search for the cached details whose d() equals the item's product id; the first
        // match wins.
        Iterator it = this.productDetailsList.iterator();
        ProductDetails productDetails = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            final ProductDetails candidate = (ProductDetails) it.next();
            if (candidate.d().equals(storeItem.getProductId())) {
                productDetails = candidate;
                break;
            }
        }
        // When no match is found, for example while productDetailsList is still empty, code 285 is
        // reported and no flow starts.
        if (productDetails == null) {
            reportError(285, new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.")), null);
            return;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(BillingFlowParams.ProductDetailsParams.a().b(productDetails).a());
        BillingFlowParams flowParams = BillingFlowParams.a().b(arrayList).a();

        int c = this.billingClient.b(activity, flowParams).c();
        // A value of 3 is logged and reported as code 294. Values 1, 0 and 7 raise nothing here.
        // Any other value is reported with the value added to the message.
        if (c == 3) {
            DebugLog.logDebug("Playstore not available.");
            reportError(294, new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.")), null);
        } else if (c == 1 || c == 0 || c == 7) {
        } else {
            reportError(c, new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.") + "(" + c + "})"), null);
        }
    }
}
