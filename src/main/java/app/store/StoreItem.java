/*
 * Plain holder for one store product: its id, its display price string and an untyped details
 * object, which is only ever written here.
 */
package app.store;

public class StoreItem {
    private Object details;
    private String price;
    private String productId;

    public String getPrice() {
        return this.price;
    }

    public String getProductId() {
        return this.productId;
    }

    public void setDetails(Object obj) {
        this.details = obj;
    }

    public void setPrice(String str) {
        this.price = str;
    }

    public void setProductId(String str) {
        this.productId = str;
    }
}
