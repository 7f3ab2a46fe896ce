/*
 * Plain holder of a product id, a display price and an untyped details object; details can be set
 * but this class offers no getter for it.
 */
package app.store;

public class StoreProduct {
    private Object details;
    private String price;
    private String productId;

    public StoreProduct() {
    }

    public String getPrice() {
        return this.price;
    }

    public String getProductId() {
        return this.productId;
    }

    public void setDetails(Object details) {
        this.details = details;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
