/*
 * Callback interface that receives a BillingResult together with the QueryProductDetailsResult of
 * a product-details query.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsResult;

public interface ProductDetailsListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetails);
}
