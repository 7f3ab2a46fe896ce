package app.billing;

import java.util.List;

public interface QueryPurchasesListener {
    void onQueryPurchasesResponse(com.android.billingclient.api.d_2 billingResult, List purchases);
}
