/*
 * Immutable-style holder for one purchase token, made only through its nested builder, which
 * refuses to build until a token is set; the package-level static setter is how the builder puts
 * the token into the new instance.
 */
package app.billing;

public final class ConsumeParams {
    private String purchaseToken;

    ConsumeParams(ConsumeParamsTag tag) {
    }

    public static ConsumeParamsBuilder newBuilder() {
        return new ConsumeParamsBuilder(null);
    }

    static void setPurchaseToken(ConsumeParams consumeParams, String purchaseToken) {
        consumeParams.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public static final class ConsumeParamsBuilder {

        private String purchaseToken;

        ConsumeParamsBuilder(ConsumeParamsTag tag) {
        }

        /**
         * Reads the field into a local once so the value checked is the value stored; only null is
         * rejected, with IllegalArgumentException.
         */
        public ConsumeParams build() {
            String purchaseToken = this.purchaseToken;
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            ConsumeParams ret = new ConsumeParams(null);
            ConsumeParams.setPurchaseToken(ret, purchaseToken);
            return ret;
        }
        public ConsumeParamsBuilder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
