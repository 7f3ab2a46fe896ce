/*
 * Pairs a billing result with the purchase list it came with; both references are stored exactly
 * as passed, with no copy or null check.
 */
package app.billing;

import java.util.List;

public final class PurchasesResult {
    private final List purchases;
    private final com.android.billingclient.api.BillingResult billingResult;

    public PurchasesResult(com.android.billingclient.api.BillingResult billingResult, List list) {
        this.purchases = list;
        this.billingResult = billingResult;
    }

    public final com.android.billingclient.api.BillingResult getBillingResult() {
        return this.billingResult;
    }

    public final List getPurchases() {
        return this.purchases;
    }
}
