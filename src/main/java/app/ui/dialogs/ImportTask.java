package app.ui.dialogs;

import analytics.AnalyticsTracker;

import app.core.AppUtils;
import app.core.BackgroundTask;
import app.core.CodedException;
import app.core.ContextHolder;
import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.LocalBroadcaster;
import app.core.Localizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Shows a cancelable progress dialog while the task runs and reports error at the end; subclasses
 * set error for it to be shown.
 */
public abstract class ImportTask extends BackgroundTask {
    private String title = Localizer.localize("Importing...");
    /**
     * Weak so a running task does not keep a closed activity alive.
     */
    protected final WeakReference activityRef;
    protected Exception error;
    private Dialog progressDialog;

    public ImportTask(Activity activity, String name) {
        super();

        this.setThreadName(name);
        this.activityRef = new WeakReference(activity);
    }

    public ImportTask(Activity activity, String name, String title) {
        super();

        this.setThreadName(name);
        this.activityRef = new WeakReference(activity);
        this.title = title;
    }

    /**
     * Runs on the UI thread when the task is done. Removes the progress dialog
     * and shows the error, if any and not cancelled.
     *
     * @param unused The result of the operation.
     */
    @Override
    protected void onPostExecute(Object unused) {
        Activity activity = (Activity)this.activityRef.get();
        // A finishing or collected activity gets neither the dismissal nor an error dialog.
        if (activity != null && !activity.isFinishing()) {
            // Let the screen turn off again.
            DeviceInfo.clearKeepScreenOn(activity);

            // Remove dialog.
            try {
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            // Show eventual error.
            if (!this.isCancelled() && this.error != null) {
                if (this.error instanceof CodedException) {
                    CodedException codedException = (CodedException)this.error;
                    // Coded errors carry their own details and code; any other error uses the
                    // thread name and code 76.
                    AppUtils.showError(activity, this.error, codedException.getFileName(), codedException.getLine());
                } else {
                    AppUtils.showError(activity, this.error, this.getThreadName(), 76);
                }
                AnalyticsTracker.getInstance().reportError(this.getThreadName(), this.error);
            }
        }
    }

    /**
     * Runs on the UI thread before the task starts. Shows the progress dialog.
     */
    @Override
    protected void onPreExecute(Object unused) {
        Activity activity = (Activity)this.activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            // Create the progress dialog. This can fail, if view is no longer available.
            try {
                // The task itself is the Cancellable, so the dialog's Cancel button cancels the
                // task.
                this.progressDialog = ProgressDialogs.createCancelableDialog(activity, this.title, this);
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            // Keep screen on
            DeviceInfo.keepScreenOn(activity);
        }
    }

    /**
     * Broadcasts the progress to the progress dialog.
     */
    @Override
    protected void onProgressUpdate(Object progress) {
        final Object _progress = progress;
        Context context = ContextHolder.getInstance().getContext();
        // Only "progress" is sent, and progress dialogs read it as an Integer, so progress must be
        // one.
        LocalBroadcaster.sendWithData(context, "NotificationProgress", new Hashtable() {
            { put("progress", _progress); }
        });
    }

    protected Activity getActivity() {
        Activity activity = (Activity)this.activityRef.get();
        // Null when the activity is gone or finishing, matching the checks in the pre- and
        // post-execute steps.
        return activity != null && !activity.isFinishing() ? activity : null;
    }

    /**
     * On cancel.
     */
    @Override
    public void onCancel() {
        // Cancelling also closes the progress dialog right away.
        super.onCancel();

        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
