/*
 * Checks StoreManager on an install that has no purchases and cannot reach a store. Both tests use
 * the shared getInstance singleton and idle the main looper so that work it posts has run. The
 * first test reads every purchase query. The second registers a listener, loads products and
 * starts a purchase, recording every callback.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {

    @Test
    public void unpaidInstallHasEveryPurchaseCheckClosed() {
        StoreManager store = StoreManager.getInstance();
        ShadowLooper.idleMainLooper();
        assertFalse(store.isFeaturePackPurchased());
        assertTrue(store.needsPurchase());
        for (Object id : store.getProductIds()) {
            // The product id is used as the failure message, so a failing check names its product.
            assertFalse((String) id, store.isPurchased((String) id));
        }
        assertTrue(store.getOwnedProductIds().isEmpty());
    }

    @Test
    public void unreachableStoreOffersNothingAndReportsThePurchaseError() {
        StoreManager store = StoreManager.getInstance();
        List<Object> products = new ArrayList<>();
        List<Integer> errors = new ArrayList<>();
        store.setListener(new BaseStoreManager.StoreListener() {
            public void onProducts(List list) { products.add(list); }
            public void onError(int code, Throwable error) { errors.add(code); }
            public void onPurchase(String productId) { products.add(productId); }
        });
        // Requests every known product id; a product list would come back through onProducts.
        store.loadProducts(new HashSet<>(store.getProductIds()));
        ShadowLooper.idleMainLooper();
        StoreProduct pack = new StoreProduct();
        pack.setProductId("stopmotion_featurepack");
        store.launchPurchaseFlow(Robolectric.buildActivity(Activity.class).setup().get(), pack);

        assertTrue(products.isEmpty());
        // Exactly one error, code 285, is expected across loading and buying, and neither products
        // nor a purchase are reported.
        assertEquals(List.of(285), errors);
        assertFalse(store.isFeaturePackPurchased());
    }
}
