/*
 * Callback pair for the end of billing setup and for a lost service connection.
 */
package app.billing;

public interface BillingClientStateListener {
    void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult);

    void onBillingServiceDisconnected();
}
