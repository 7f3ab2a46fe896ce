/*
 * Receives the billing result and the affected purchases whenever purchases change.
 */
package app.billing;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List purchases);
}
