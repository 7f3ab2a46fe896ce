/*
 * Shared base for store back ends: it holds the context, the single StoreListener and an in-memory
 * entitlement list that counts only in debug mode. Entitlement can also come from a token in
 * SecureStorage: unlockFeaturePack writes it, and isStoredPurchaseValid compares it with a value
 * rebuilt from the device id, so it matches only on the device that wrote it. attachContext must
 * come before any call that touches storage or sends broadcasts. Subclasses report through
 * reportError, onPurchaseComplete and notifyProducts, which forward to the listener only when one
 * is set.
 */
package app.store;

import analytics.AnalyticsTracker;

import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.LocalBroadcaster;
import app.core.SecureStorage;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class StoreBillingBase {
    protected Context context;
    private final List entitlements = new ArrayList<>();
    private StoreListener listener;

    /**
     * Rebuilds the expected token by wrapping the device id in a fixed prefix and suffix and
     * requires an exact match with the stored value; a missing value gives false.
     */
    private boolean isStoredPurchaseValid() {
        final String str = "HVGHJKUFY3BHJ52" + DeviceInfo.getDeviceId(this.context) + "GIYLUVUVL45658DTR56DR";
        final SecureStorage secureStorage = new SecureStorage(this.context);
        final String secureValue = secureStorage.getSecureValue("purchasetoken");
        return secureValue != null && str.compareTo(secureValue) == 0;
    }

    /**
     * A failed write is only logged and onPurchaseComplete still runs, so listeners hear of the
     * unlock even when the token was not stored.
     */
    public void unlockFeaturePack() {
        final String str = "HVGHJKUFY3BHJ52" + DeviceInfo.getDeviceId(this.context) + "GIYLUVUVL45658DTR56DR";
        final SecureStorage secureStorage = new SecureStorage(this.context);
        try {
            secureStorage.putSecureValue("purchasetoken", str);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
        onPurchaseComplete("stopmotion_featurepack");
    }

    /**
     * Builds a fresh list on every call, so callers may change it freely.
     */
    protected List getProductIds() {
        final ArrayList<String> list = new ArrayList<>();
        list.add("stopmotion_featurepack");
        list.add("stopmotion_movieeffects");
        list.add("stopmotion_moviethemes");
        list.add("stopmotion_import");
        list.add("stopmotion_soundfx");
        list.add("stopmotion_paint");
        list.add("stopmotion_greenscreen");
        list.add("stopmotion_remotecamera");
        list.add("stopmotion_4kuhdtv");
        list.add("stopmotion_rotoscoping");
        return list;
    }

    public boolean onActivityResult(int i, int i2, Intent intent) {
        return false;
    }

    /**
     * Only th2 is logged and sent to analytics; th goes to the listener with the code, and with no
     * listener set nothing but that logging happens.
     */
    protected void reportError(int i, Throwable th, Throwable th2) {
        if (th2 != null) {
            DebugLog.logErrorFormat(th2.toString());
            AnalyticsTracker.getInstance().reportError("CAStore", new Exception(th2.toString()));
        }
        StoreListener storeListener = this.listener;
        if (storeListener != null) {
            storeListener.onError(i, th);
        }
    }

    /**
     * The broadcast always carries the feature-pack id as PRODUCTID whatever str is, while the
     * listener receives str itself.
     */
    protected void onPurchaseComplete(final String str) {
        LocalBroadcaster.sendWithData(this.context, "NotificationItemPurchased", new Hashtable() {
            {
                put("PRODUCTID", "stopmotion_featurepack");
            }
        });
        if (this.listener != null) {
            this.listener.onPurchaseSuccess(str);
        }
    }

    protected void notifyProducts(List list) {
        if (this.listener != null) {
            this.listener.onProductsLoaded(list);
        }
    }

    public boolean hasEntitlement(String str) {
        // The debug list counts only when isDebugMode is true, which the base always returns
        // false; the stored-token check applies in every mode.
        return (isDebugMode() && this.entitlements.contains(str)) || isStoredPurchaseValid();
    }

    public boolean needsPurchase() {
        return !hasEntitlement("stopmotion_featurepack");
    }

    protected boolean isDebugMode() {
        return false;
    }

    public void attachContext(Context context) {
        this.context = context;
    }

    public void setListener(StoreListener storeListener) {
        this.listener = storeListener;
    }

    /**
     * On a new thread it waits three seconds, then grants str in the debug list and reports the
     * purchase, so listener callbacks arrive off the UI thread.
     */
    protected void simulatePurchase(final String str) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // wait requires holding the monitor of the object it is called on, here the
                    // Runnable itself, hence the synchronized block.
                    synchronized (this) {
                        wait(3000L);
                        entitlements.add(str);
                        onPurchaseComplete(str);
                    }
                } catch (InterruptedException ex) {
                    DebugLog.logException(ex);
                }
            }
        }).start();
    }

    /**
     * Waits the same three seconds, then delivers one fixed feature-pack item from the background
     * thread.
     */
    protected void simulateProductQuery() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        wait(3000L);
                        final ArrayList list = new ArrayList();
                        final StoreItem storeItem = new StoreItem();
                        storeItem.setProductId("stopmotion_featurepack");
                        storeItem.setPrice("$ 9.99");
                        storeItem.setDetails("Test");
                        list.add(storeItem);
                        notifyProducts(list);
                    }
                } catch (InterruptedException ex) {
                    DebugLog.logException(ex);
                }
            }
        }).start();
    }

    public interface StoreListener {
        void onError(int i, Throwable th);

        void onProductsLoaded(List list);

        void onPurchaseSuccess(String str);
    }
}
