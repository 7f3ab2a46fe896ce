package app.billing;

public interface BillingClientStateListener {
    void onBillingSetupFinished(com.android.billingclient.api.d_2 billingResult);

    void onBillingServiceDisconnected();
}
