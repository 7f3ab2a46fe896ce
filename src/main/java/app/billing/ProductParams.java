/*
 * Carries one product type, built through a nested builder that refuses to build until a type is
 * set. The builder exposes its field through a static package-level reader, and the outer
 * constructor uses it to copy the value.
 */
package app.billing;

public final class ProductParams {
    private final String productType;

    ProductParams(ProductParamsBuilder productParamsBuilder, ProductParamsAccess access) {
        // The type is copied at construction, so later setter calls on the same builder don't
        // change an instance already built.
        this.productType = ProductParamsBuilder.productTypeOf(productParamsBuilder);
    }

    public static ProductParamsBuilder builder() {
        return new ProductParamsBuilder(null);
    }

    public final String getProductType() {
        return this.productType;
    }

    public static class ProductParamsBuilder {

        private String productType;

        ProductParamsBuilder(ProductParamsAccess access) {
        }

        static String productTypeOf(ProductParamsBuilder productParamsBuilder) {
            return productParamsBuilder.productType;
        }

        public ProductParams build() {
            // Only null is rejected with IllegalArgumentException; the value from the last
            // setProductType call is what gets copied.
            if (this.productType != null) {
                return new ProductParams(this, (ProductParamsAccess) null);
            }
            throw new IllegalArgumentException("Product type must be set");
        }

        public ProductParamsBuilder setProductType(String productType) {
            this.productType = productType;
            return this;
        }
    }
}
