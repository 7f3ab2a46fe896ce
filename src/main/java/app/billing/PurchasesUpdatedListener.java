package app.billing;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(com.android.billingclient.api.d_2 billingResult, List purchases);
}
