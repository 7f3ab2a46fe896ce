package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each instance has its own single worker thread, so repeated execute calls run one after another
 * in order.
 */
public abstract class BackgroundTask implements Cancellable {
	/**
	 * Thread used to perform the work.
	 */
	private final ExecutorService executor = Executors
			.newSingleThreadExecutor();
	/**
	 * Used to publish updates on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private String threadName; // Thread's name.

	private boolean cancelled = false;  // Indicates whether the async task is cancelled.

	/**
	 * Execute the background task.
	 */
	public Cancellable execute(final Object uiData) {
		final BackgroundTask BackgroundTaskWeakRef = this;

		// Create a runnable which will be used to create and execute on a UI thread a blocking
		// task to perform the onPreExecute.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// UI Thread
				BackgroundTaskWeakRef.onPreExecute(uiData);

				// Now start a task and execute its onPostExecute on a UI thread.
				BackgroundTaskWeakRef.executor.execute(new Runnable() {
					@Override
					public void run() {
						// Background (worker) thread

						if (BackgroundTaskWeakRef.threadName != null)
							Thread.currentThread().setName(BackgroundTaskWeakRef.threadName);

						// Since doInBackground is abstract, it has to be
						// implemented in this task's implementation and will therefore be invoked
						// here.
						final Object result = BackgroundTaskWeakRef.doInBackground(uiData);

						// Now create a new running on a UI thread with the result value
						handler.post(new Runnable() {
							@Override
							public void run() {
								// UI Thread
								BackgroundTaskWeakRef.onPostExecute(result);
							}
						});
					}
				});
			}
		});

		// return reference to this object so that the caller can cancel the task
		return this;
	}

	/**
	 * onPreExecute.
	 */
	protected abstract void onPreExecute(final Object uiData);

	/**
	 * doInBackground.
	 *
	 * @return Result to be made available to method onPostExecute in the UI Thread.
	 */
	protected abstract Object doInBackground(final Object uiData);

	/**
	 * Called when doInBackground finishes its work.
	 *
	 * @param uiResult Result of the work performed in method doInBackground,
	 */
	protected abstract void onPostExecute(final Object uiResult);

	/**
	 * Called on UI Thread when an update on the progress is published.
	 */
	protected abstract void onProgressUpdate(final Object progressDataUI);

	/**
	 * @return The flag {@link BackgroundTask#cancelled} which indicates whether the async task is
	 * cancelled.
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Posts progress information to onProgressUpdate on the (UI) main thread.
	 *
	 * @param progressDataUI an object with the information intended for publishing a progress
	 *                       update
	 */
	protected void publishProgress(final Object progressDataUI) {
		final BackgroundTask BackgroundTaskWeakRef = this;

		handler.post(new Runnable() {
			@Override
			public void run() {
				BackgroundTaskWeakRef.onProgressUpdate(progressDataUI);
			}
		});
	}

	/**
	 * Sets the name of the currently running task.
	 *
	 * @param threadName the name of the thread.
	 */
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	/**
	 * Returns the thread name.
	 */
	public String getThreadName() {
		// With no name set, it returns the calling thread's name.
		return threadName == null ? Thread.currentThread().getName() : threadName;
	}

	/**
	 * Sets an internal variable which indicates that the running task should be cancelled.
	 */
	@Override
	public void onCancel() {
		cancelled = true;
	}
}
