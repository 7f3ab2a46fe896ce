/*
 * Holds a numeric status code with its message, both fixed once constructed.
 */
package app.billing;

public final class BillingStatus {
    private final int code;
    private final String message;

    public BillingStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
