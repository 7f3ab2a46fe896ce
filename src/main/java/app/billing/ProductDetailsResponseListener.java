/*
 * Receives the billing result together with the product-details query result in a single callback.
 */
package app.billing;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(com.android.billingclient.api.BillingResult billingResult, com.android.billingclient.api.QueryProductDetailsResult queryProductDetails);
}
