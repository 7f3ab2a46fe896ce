package app.camera;

/**
 * Unit of work run by CommandQueue; commands whose getType() values are equal replace each other
 * while waiting in the queue.
 */
public abstract class CameraCommand {

    /**
     * Callback for command results.
     */
    public interface CommandCallback {
        void onResult(Object data);
    }

    /**
     * Sequence number of the command.
     */
    public int sequence;

    public abstract String getType();
    /**
     * If this returns true, the command can be queued.
     */
    public boolean isQueueable() {
        return true;
    }

    /**
     * Processes the command. A false result makes the queue pause briefly.
     */
    public abstract boolean process();
}
