package app.billing;

public interface ConsumeResponseListener {
    void onConsumeResponse(com.android.billingclient.api.d_2 billingResult);
}
