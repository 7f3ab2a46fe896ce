package app.store;

import app.billing.PurchaseParams;
import app.billing.PurchasesUpdatedListener;

import util.Localizer;
import util.Logger;

import analytics.Analytics;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.i_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StoreManager extends BaseStoreManager implements PurchasesUpdatedListener {
    private static StoreManager instance = null;
    com.android.billingclient.api.a_2 billingClient;
    private final List ownedProducts = new ArrayList();
    private final List productDetailsList = new ArrayList();

    protected StoreManager() {
    }

    public static StoreManager getInstance() {
        if (instance == null) {
            instance = new StoreManager();
        }
        return instance;
    }

    final void handlePurchase(Purchase purchase, boolean z) {
        if (purchase.c() == 1) {
            if (!purchase.f()) {
                PurchaseParams.PurchaseParamsBuilder builder = PurchaseParams.builder();
                builder.setPurchaseToken(purchase.d());
                PurchaseParams purchaseParams = builder.build();
                this.billingClient.a(purchaseParams, billingResult -> {
                    if (billingResult.c() == 0) {
                        grantEntitlements(purchase, z);
                        return;
                    }
                    reportError(billingResult.c(), new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.") + "(" + billingResult.c() + "})"), null);
                });
                return;
            }
            grantEntitlements(purchase, z);
        }
    }

    private void grantEntitlements(Purchase purchase, boolean z) {
        for (String str : purchase.b()) {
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

    final void queryProductDetails(boolean z) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(com.android.billingclient.api.g_2.b_2.a().b("stopmotion_featurepack").c("inapp").a());
        com.android.billingclient.api.g_2 params = com.android.billingclient.api.g_2.a().b(arrayList).a();
        this.billingClient.e(params, (billingResult, productDetailsResult) -> {
            if (billingResult.c() != 0) {
                Logger.info("Product details failed: " + billingResult.c());
                if (z) {
                    reportBillingError("CAStoreKit-details", billingResult);
                }
                return;
            }
            Logger.info("Got products");
            synchronized (this.productDetailsList) {
                this.productDetailsList.clear();
                this.productDetailsList.addAll(productDetailsResult.a());
            }
            for (i_2 unfetchedProduct : (List<i_2>) productDetailsResult.b()) {
                Logger.info("Got unfetched product: " + unfetchedProduct.a() + " status " + unfetchedProduct.b());
                if (z) {
                    Analytics.getInstance().logError("CAStoreKit-unfetched", new Exception(unfetchedProduct.a() + " status " + unfetchedProduct.b()));
                }
            }
            publishProductDetails();
        });
    }

    static void reportBillingError(String str, com.android.billingclient.api.d_2 billingResult) {
        Analytics.getInstance().logError(str, new Exception("response " + billingResult.c() + ": " + billingResult.a()));
    }

    private void startConnection(boolean z) {
        this.billingClient.g(new BillingSetupListener(this, z));
    }

    private void publishProductDetails() {
        ArrayList<StoreProduct> arrayList = new ArrayList();
        synchronized (this.productDetailsList) {
            for (com.android.billingclient.api.f_2 details : (List<com.android.billingclient.api.f_2>) this.productDetailsList) {
                com.android.billingclient.api.f_2.b_2 offerDetails = details.a();
                if (offerDetails != null) {
                    Logger.info("Product id: " + details.c());
                    Logger.info("Product price: " + offerDetails.a());
                    StoreProduct storeProduct = new StoreProduct();
                    storeProduct.setProductId(details.c());
                    storeProduct.setPrice(offerDetails.a());
                    storeProduct.setDetails(details);
                    arrayList.add(storeProduct);
                }
            }
        }
        notifyProducts(arrayList);
    }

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
        if (!isEmpty) {
            publishProductDetails();
        } else if (this.billingClient != null) {
            int b = this.billingClient.b();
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
        com.android.billingclient.api.f_2 productDetails = null;
        synchronized (this.productDetailsList) {
            Iterator it = this.productDetailsList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                com.android.billingclient.api.f_2 candidate = (com.android.billingclient.api.f_2) it.next();
                if (candidate.c().equals(product.getProductId())) {
                    productDetails = candidate;
                    break;
                }
            }
        }
        if (productDetails == null) {
            reportError(285, new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.")), null);
            return;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(c_2.b_2.a().b(productDetails).a());
        int c = this.billingClient.c(activity, c_2.a().b(arrayList).a()).c();
        if (c != 3) {
            if (!(c == 1 || c == 0 || c == 7)) {
                reportError(c, new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.") + "(" + c + "})" + ""), null);
            }
            return;
        }
        Logger.info("Playstore not available.");
        reportError(294, new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.")), null);
    }

    public void onStop() {
    }

    public void onPurchasesUpdated(com.android.billingclient.api.d_2 billingResult, List list) {
        int c = billingResult.c();
        if (c != 0 || list == null) {
            if (!(c == 1 || c == 0 || c == 7 || c == 3)) {
                reportError(c, new Error(Localizer.translate("Unable to contact the store at this time. Please try again later.") + "(" + c + "})" + ""), null);
            }
            return;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            handlePurchase((Purchase) it.next(), false);
        }
    }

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
        this.billingClient = com.android.billingclient.api.a_2.d(context).d(this).c(com.android.billingclient.api.e_2.c().b().a()).b().a();
        startConnection(true);
    }
}
