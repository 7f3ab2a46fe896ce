/*
 * Receives the billing result and purchase list returned by a purchases query.
 */
package app.billing;

import java.util.List;

public interface QueryPurchasesListener {
    void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List purchases);
}
