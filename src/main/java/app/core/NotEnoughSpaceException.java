package app.core;

/**
 * Thrown by the renderers when the device has too little free space; the message is shown to the
 * user.
 */
public class NotEnoughSpaceException extends CodedException {

    public NotEnoughSpaceException() {
        super(Localizer.localize("There is not enough storage space available on this device. Free some space and try again."), "CARenderer", 0);
    }
}
