/*
 * Holds a purchase token produced by a nested builder that throws unless a token was given. build
 * creates an empty instance and then fills its non-final field through a static package-level
 * writer, so the token is present by the time build returns.
 */
package app.billing;

public final class PurchaseParams {
    private String purchaseToken;

    PurchaseParams(PurchaseParamsAccess access) {
    }

    public static PurchaseParamsBuilder builder() {
        return new PurchaseParamsBuilder(null);
    }

    /**
     * Package-level writer used by the builder; any class in this package can also replace the
     * token after build.
     */
    static void assignPurchaseToken(PurchaseParams purchaseParams, String str) {
        purchaseParams.purchaseToken = str;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public static final class PurchaseParamsBuilder {
        private String purchaseToken;

        PurchaseParamsBuilder(PurchaseParamsAccess access) {
        }

        public PurchaseParams build() {
            String str = this.purchaseToken;
            // A null token throws, so calling setPurchaseToken(null) after a real token makes
            // build fail.
            if (str != null) {
                PurchaseParams purchaseParams = new PurchaseParams(null);
                PurchaseParams.assignPurchaseToken(purchaseParams, str);
                return purchaseParams;
            }
            throw new IllegalArgumentException("Purchase token must be set");
        }

        public PurchaseParamsBuilder setPurchaseToken(String str) {
            this.purchaseToken = str;
            return this;
        }
    }
}
