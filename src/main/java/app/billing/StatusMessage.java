/*
 * Value pair of an int response code and a debug message, both fixed at construction and with no
 * accessors.
 */
package app.billing;

public final class StatusMessage {
    private final int responseCode;
    private final String debugMessage;

    public StatusMessage(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
