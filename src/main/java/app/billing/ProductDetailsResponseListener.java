package app.billing;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(com.android.billingclient.api.d_2 billingResult, com.android.billingclient.api.h_2 queryProductDetails);
}
