/*
 * Receives the billing result once a consume request has finished.
 */
package app.billing;

public interface ConsumeResponseListener {
    void onConsumeResponse(com.android.billingclient.api.BillingResult billingResult);
}
