package app.core;

/**
 * Lets a running task be told to stop through one callback.
 */
public interface Cancellable {
	public void onCancel();
}
