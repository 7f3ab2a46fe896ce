/*
 * Shared store logic. It keeps the listener that receives product lists, purchases and errors,
 * records a device-bound purchase value in secure storage, and answers whether products are owned.
 * Subclasses reach the listener by calling notifyProducts, onPurchased, onRestored and
 * reportError. attach must run before any method that reads context. Test-mode helpers fake a
 * product list and a purchase after a delay on a background thread.
 */
package app.store;

import app.core.LocalBroadcaster;
import app.core.DeviceInfo;
import app.core.DebugLog;
import app.core.SecureStorage;

import analytics.AnalyticsTracker;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class BaseStoreManager {
    protected Context context;
    /**
     * Products granted by simulatePurchase; isPurchased consults this list only while isTestMode
     * returns true.
     */
    private final List grantedProducts = new ArrayList();
    private StoreListener listener;

    public interface StoreListener {
        void onProducts(List products);

        void onError(int responseCode, Throwable error);

        void onPurchase(String productId);
    }

    // The stored token must match the one derived from this device's id.
    private boolean isTokenValid() {
        String b = DeviceInfo.getDeviceId(this.context);
        String str = "HVGHJKUFY3BHJ52" + b + "GIYLUVUVL45658DTR56DR";
        String string = new SecureStorage(this.context).getSecureValue("purchasetoken");
        // A missing stored value returns false before any comparison; compareTo returning 0 means
        // an exact character match.
        if (string != null && str.compareTo(string) == 0) {
            return true;
        }
        return false;
    }

    private void sendPurchaseNotification() {
        // Every purchase or restore broadcasts the same fixed product id, whatever product
        // triggered it.
        LocalBroadcaster.sendWithData(this.context, "NotificationItemPurchased", new Hashtable() {
            {
                put("PRODUCTID", "stopmotion_featurepack");
            }
        });
    }

    public void recordPurchase() {
        String b = DeviceInfo.getDeviceId(this.context);
        // This builds the same value isTokenValid expects, so once it is written isPurchased
        // returns true for every product id on this device.
        String str = "HVGHJKUFY3BHJ52" + b + "GIYLUVUVL45658DTR56DR";
        SecureStorage securePrefs = new SecureStorage(this.context);
        try {
            securePrefs.putSecureValue("purchasetoken", str);
        } catch (Exception ex) {
            // A failed write is only logged; the purchase is still announced below even if the
            // value was not stored.
            DebugLog.logException(ex);
        }
        onPurchased("stopmotion_featurepack");
    }

    /**
     * Ten ids in a fixed order; StoreManager.getOwnedProductIds filters this list, so this order
     * sets the order of that result.
     */
    protected List getProductIds() {
        ArrayList arrayList = new ArrayList();
        arrayList.add("stopmotion_featurepack");
        arrayList.add("stopmotion_movieeffects");
        arrayList.add("stopmotion_moviethemes");
        arrayList.add("stopmotion_import");
        arrayList.add("stopmotion_soundfx");
        arrayList.add("stopmotion_paint");
        arrayList.add("stopmotion_greenscreen");
        arrayList.add("stopmotion_remotecamera");
        arrayList.add("stopmotion_4kuhdtv");
        arrayList.add("stopmotion_rotoscoping");
        return arrayList;
    }

    /**
     * Always reports the activity result as not handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The friendly error goes only to the log and to analytics, wrapped as an Exception built from
     * its text; the listener always gets the original error, which may be null.
     */
    protected void reportError(int responseCode, Throwable originalError, Throwable friendlyError) {
        if (friendlyError != null) {
            DebugLog.log(friendlyError.toString());
            AnalyticsTracker.getInstance().reportError("CAStore", new Exception(friendlyError.toString()));
        }
        StoreListener l = this.listener;
        if (l != null) {
            l.onError(responseCode, originalError);
        }
    }

    protected void onPurchased(String productId) {
        sendPurchaseNotification();
        StoreListener l = this.listener;
        if (l != null) {
            l.onPurchase(productId);
        }
    }

    /**
     * A restore broadcasts the notification but never calls the listener, so it never triggers
     * onPurchase.
     */
    protected void onRestored(String productId) {
        sendPurchaseNotification();
    }

    protected void notifyProducts(List products) {
        StoreListener l = this.listener;
        if (l != null) {
            l.onProducts(products);
        }
    }

    /**
     * Test grants count only in test mode. Otherwise a valid device value makes any productId
     * count as purchased, because isTokenValid ignores the id.
     */
    public boolean isPurchased(String productId) {
        if (isTestMode() && this.grantedProducts.contains(productId)) {
            return true;
        }
        if (isTokenValid()) {
            return true;
        }
        return false;
    }

    /**
     * Inverts the feature-pack check; on a StoreManager, the subclass's isPurchased override is
     * the one used.
     */
    public boolean needsPurchase() {
        if (!isPurchased("stopmotion_featurepack")) {
            return true;
        }
        return false;
    }

    protected boolean isTestMode() {
        return false;
    }

    /**
     * Must run before isPurchased, recordPurchase or any notification, since those read context.
     */
    public void attach(Context context) {
        this.context = context;
    }

    public void setListener(StoreListener listener) {
        this.listener = listener;
    }

    protected void simulatePurchase(final String productId) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The lock is on the anonymous Runnable, which wait requires; nothing else can
                    // notify it, so wait works as a delay of up to three seconds.
                    synchronized (this) {
                        wait(3000);
                        grantedProducts.add(productId);
                        // Runs on the background thread, so the listener receives onPurchase off
                        // the main thread.
                        onPurchased(productId);
                    }
                } catch (InterruptedException e) {
                    DebugLog.logException(e);
                }
            }
        }).start();
    }

    protected void simulateProducts() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    synchronized (this) {
                        wait(3000);
                        ArrayList arrayList = new ArrayList();
                        StoreProduct storeProduct = new StoreProduct();
                        storeProduct.setProductId("stopmotion_featurepack");
                        storeProduct.setPrice("$ 9.99");
                        storeProduct.setDetails("Test");
                        arrayList.add(storeProduct);
                        // The listener gets this one-item list from the background thread after
                        // the delay.
                        notifyProducts(arrayList);
                    }
                } catch (InterruptedException e) {
                    DebugLog.logException(e);
                }
            }
        }).start();
    }
}
