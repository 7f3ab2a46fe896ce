/*
 * Play Billing store for the app: a lazily created singleton that owns the billing client, caches
 * product details, acknowledges and grants purchases, and turns them into the base class's
 * purchase and restore callbacks. attach builds the client and connects, and BillingSetupListener
 * then loads details and, on that first connection, existing purchases. loadProducts serves cached
 * details or reconnects, launchPurchaseFlow starts checkout from a cached detail, and
 * onPurchasesUpdated routes new purchases through handlePurchase. Ownership combines the base
 * class's device check with ownedProducts, which billing fills.
 */
package app.store;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

import app.core.Localizer;
import app.core.DebugLog;

import analytics.AnalyticsTracker;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.UnfetchedProduct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StoreManager extends BaseStoreManager implements PurchasesUpdatedListener {
    private static StoreManager instance = null;
    com.android.billingclient.api.BillingClient billingClient;
    /**
     * Product ids granted through billing, held in memory only; entries are never removed.
     */
    private final List ownedProducts = new ArrayList();
    /**
     * Every read and write synchronizes on this list itself.
     */
    private final List productDetailsList = new ArrayList();

    protected StoreManager() {
    }

    /**
     * Creates the instance on first call and returns the same one afterwards; billingClient stays
     * null until attach is called.
     */
    public static StoreManager getInstance() {
        if (instance == null) {
            instance = new StoreManager();
        }
        return instance;
    }

    /**
     * Only purchase state 1 is handled; any other state returns without granting. z is true for
     * restores from the setup query and false for new purchases from onPurchasesUpdated.
     */
    final void handlePurchase(Purchase purchase, boolean z) {
        if (purchase.getPurchaseState() == 1) {
            // An unacknowledged purchase is granted only after the acknowledge callback returns 0;
            // on failure the listener gets an error and nothing is granted this time.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams purchaseParams = builder.build();
                this.billingClient.acknowledgePurchase(purchaseParams, billingResult -> {
                    if (billingResult.getResponseCode() == 0) {
                        grantEntitlements(purchase, z);
                        return;
                    }
                    reportError(billingResult.getResponseCode(), new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.") + "(" + billingResult.getResponseCode() + "})"), null);
                });
                return;
            }
            // Already acknowledged purchases are granted at once with no network call.
            grantEntitlements(purchase, z);
        }
    }

    private void grantEntitlements(Purchase purchase, boolean z) {
        // Each product is added to ownedProducts once, but the callback fires for every product
        // each time, so a repeated purchase or restore notifies again.
        for (String str : purchase.getProducts()) {
            if (!this.ownedProducts.contains(str)) {
                this.ownedProducts.add(str);
            }
            if (z) {
                onRestored(str);
            } else {
                onPurchased(str);
            }
        }
    }

    /**
     * Requests details for the feature pack only, as an in-app product. z decides whether failures
     * and unfetched products also go to analytics; they are always logged.
     */
    final void queryProductDetails(boolean z) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder().setProductId("stopmotion_featurepack").setProductType("inapp").build());
        com.android.billingclient.api.QueryProductDetailsParams params = com.android.billingclient.api.QueryProductDetailsParams.newBuilder().setProductList(arrayList).build();
        this.billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsResult) -> {
            if (billingResult.getResponseCode() != 0) {
                DebugLog.log("Product details failed: " + billingResult.getResponseCode());
                if (z) {
                    reportBillingError("CAStoreKit-details", billingResult);
                }
                return;
            }
            DebugLog.log("Got products");
            // The cache is replaced, not merged, so a product missing from this response drops out
            // of it.
            synchronized (this.productDetailsList) {
                this.productDetailsList.clear();
                this.productDetailsList.addAll(productDetailsResult.getProductDetailsList());
            }
            for (UnfetchedProduct unfetchedProduct : productDetailsResult.getUnfetchedProductList()) {
                DebugLog.log("Got unfetched product: " + unfetchedProduct.getProductId() + " status " + unfetchedProduct.getStatusCode());
                if (z) {
                    AnalyticsTracker.getInstance().reportError("CAStoreKit-unfetched", new Exception(unfetchedProduct.getProductId() + " status " + unfetchedProduct.getStatusCode()));
                }
            }
            // Publishes even an empty list; the listener then receives an empty product list.
            publishProductDetails();
        });
    }

    /**
     * Static so BillingSetupListener can call it; the code and debug message go only to analytics,
     * never to the listener.
     */
    static void reportBillingError(String str, com.android.billingclient.api.BillingResult billingResult) {
        AnalyticsTracker.getInstance().reportError(str, new Exception("response " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage()));
    }

    /**
     * z is the setup listener's restored flag, true only from attach; see BillingSetupListener for
     * how it changes error reporting and the purchase query.
     */
    private void startConnection(boolean z) {
        this.billingClient.startConnection(new BillingSetupListener(this, z));
    }

    private void publishProductDetails() {
        // Only details with a one-time offer become StoreProducts, carrying the library's
        // formatted price and the details object itself.
        ArrayList<StoreProduct> arrayList = new ArrayList();
        synchronized (this.productDetailsList) {
            for (com.android.billingclient.api.ProductDetails details : (List<com.android.billingclient.api.ProductDetails>) this.productDetailsList) {
                com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();
                if (offerDetails != null) {
                    DebugLog.log("Product id: " + details.getProductId());
                    DebugLog.log("Product price: " + offerDetails.getFormattedPrice());
                    StoreProduct storeProduct = new StoreProduct();
                    storeProduct.setProductId(details.getProductId());
                    storeProduct.setPrice(offerDetails.getFormattedPrice());
                    storeProduct.setDetails(details);
                    arrayList.add(storeProduct);
                }
            }
        }
        // Called after the lock is released, so listener code never runs while the cache is held.
        notifyProducts(arrayList);
    }

    /**
     * Returns owned ids in getProductIds order. Ids granted but not in that list are left out, and
     * only billing grants count here, not the device check.
     */
    public List getOwnedProductIds() {
        List arrayList = new ArrayList();
        for (String str : (List<String>) getProductIds()) {
            if (this.ownedProducts.contains(str)) {
                arrayList.add(str);
            }
        }
        return arrayList;
    }

    public void loadProducts(Set set) {
        if (isTestMode()) {
            simulateProducts();
            return;
        }
        boolean isEmpty;
        synchronized (this.productDetailsList) {
            isEmpty = this.productDetailsList.isEmpty();
        }
        // Cached details are republished right away, with no query.
        if (!isEmpty) {
            publishProductDetails();
        } else if (this.billingClient != null) {
            // State 2 queries at once with error reporting, and state 0 reconnects with a
            // non-restoring setup listener. Any other state, or a null client before attach, does
            // nothing, so StoreView's timeout is what reports the failure.
            int b = this.billingClient.getConnectionState();
            if (b == 2) {
                queryProductDetails(true);
            } else if (b == 0) {
                startConnection(false);
            }
        }
    }

    public boolean isFeaturePackPurchased() {
        return isPurchased("stopmotion_featurepack");
    }

    public void launchPurchaseFlow(Activity activity, StoreProduct product) {
        if (isTestMode()) {
            simulatePurchase(product.getProductId());
            return;
        }
        com.android.billingclient.api.ProductDetails productDetails = null;
        synchronized (this.productDetailsList) {
            // Matches the exact id; the first cached detail with that id is used.
            Iterator it = this.productDetailsList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                com.android.billingclient.api.ProductDetails candidate = (com.android.billingclient.api.ProductDetails) it.next();
                if (candidate.getProductId().equals(product.getProductId())) {
                    productDetails = candidate;
                    break;
                }
            }
        }
        // With no cached detail for this id, no checkout is possible, so the listener gets code
        // 285 and the retry message.
        if (productDetails == null) {
            reportError(285, new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.")), null);
            return;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
        // Only the launch result is handled here; the checkout outcome arrives later through
        // onPurchasesUpdated.
        int c = this.billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(arrayList).build()).getResponseCode();
        // Code 3 is logged and reported as 294; 0, 1 and 7 stay silent; any other code is reported
        // with its number appended, so code 6 yields the message followed by "(6})".
        if (c != 3) {
            if (!(c == 1 || c == 0 || c == 7)) {
                reportError(c, new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.") + "(" + c + "})" + ""), null);
            }
            return;
        }
        DebugLog.log("Playstore not available.");
        reportError(294, new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.")), null);
    }

    public void onStop() {
    }

    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List list) {
        int c = billingResult.getResponseCode();
        // A non-zero code or a null list ends here. Codes 0, 1, 3 and 7 are silent; any other code
        // reaches the listener.
        if (c != 0 || list == null) {
            if (!(c == 1 || c == 0 || c == 7 || c == 3)) {
                reportError(c, new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.") + "(" + c + "})" + ""), null);
            }
            return;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            // false marks these as new purchases, so each granted product reaches onPurchase
            // rather than onRestored.
            handlePurchase((Purchase) it.next(), false);
        }
    }

    /**
     * Owning the feature pack through billing unlocks every id, as does the base check; otherwise
     * only the exact id counts. With only stopmotion_paint owned, a check for stopmotion_paint is
     * true and one for stopmotion_import depends on the base check.
     */
    public boolean isPurchased(String str) {
        if (super.isPurchased(str)) {
            return true;
        }
        if (this.ownedProducts.contains("stopmotion_featurepack")) {
            return true;
        }
        return this.ownedProducts.contains(str);
    }

    public void attach(Context context) {
        super.attach(context);
        // The client sends purchase updates to this instance, accepts pending one-time purchases
        // and reconnects on its own; each attach call builds a new client.
        this.billingClient = com.android.billingclient.api.BillingClient.newBuilder(context).setListener(this).enablePendingPurchases(com.android.billingclient.api.PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).enableAutoServiceReconnection().build();
        // true makes this first connection restore existing purchases and stay silent about setup
        // failures.
        startConnection(true);
    }
}
