/*
 * Builds a delayed, optionally cancellable progress dialog and wires it to "NotificationProgress"
 * local broadcasts. createCancelableDialog first lays a nearly transparent full-size view over the
 * window, creates the dialog, then shows and immediately hides it. A handler shows it for real
 * after 500 ms unless a cancel or dismiss came first. Only then does showProgressDialog register
 * the receiver that moves the bar. Both the cancel and dismiss listeners unregister it and remove
 * the overlay view.
 */
package app.ui.dialogs;

import app.core.Cancellable;
import app.core.DebugLog;
import app.core.LocalBroadcaster;
import app.core.Localizer;

import com.welvilin.stopmotionstudio.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Hashtable;

/**
 * Progress dialog creator.
 */
public abstract class ProgressDialogs {

	// Create a progress dialog.
	private static void showProgressDialog(final Context context, final Dialog dialog) {
		if (dialog == null || context == null) return;
		dialog.show();

		ProgressBar progress = dialog.findViewById(R.id.progressbar);
		progress.setIndeterminate(true);

		// The dialog is passed as owner, the same key the cancel and dismiss listeners hand to
		// removeObservers.
		LocalBroadcaster.addObserver(dialog,
				context, "NotificationProgress", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Verify that got data.
					// Run on main thread,
					if (Looper.myLooper() != Looper.getMainLooper()) {
						DebugLog.logDebug("No in main thread.");
						return;
					}

					// Expects a Hashtable under "USER_DATA" with an Integer "progress" and an
					// optional Bitmap "image"; a missing progress value leaves the dialog
					// unchanged, and a wrong type ends in the catch.
					Hashtable userData = (Hashtable) intent.getSerializableExtra("USER_DATA");
					if (userData != null) {
						final Integer progressValue = (Integer) userData.get("progress");
						if (progressValue != null) {
							final Bitmap image = (Bitmap)userData.get("image");

							// Update progess in dialogs GUI.
							final ProgressBar progress = dialog.findViewById(R.id.progressbar);
							if (progress != null) {
								// These lines leave the bar determinate, so setProgress shows the
								// value, e.g. 40 fills 40 of the bar's maximum.
								progress.setIndeterminate(true);
								if (progress.isIndeterminate()) {
									progress.setIndeterminate(false);
								}
								progress.setProgress(progressValue);

								if (image != null) {
									final ImageView imageView = dialog.findViewById(R.id.gifImageView);
									imageView.setVisibility(View.VISIBLE);
									imageView.setImageBitmap(image);
								}
							}
						}
					}
				} catch (Exception e) {
					DebugLog.logException(e);
				}
			}
		});
	}

	/**
	 * Create cancelable dialog.
	 *
	 * @param context The context in which dialog is showed.
	 * @param message The message displayed
	 * @param callBack The callback to be called when user cancels the dialog.
	 */
	public static Dialog createCancelableDialog(final Context context, final CharSequence message, final Cancellable callBack) {
		// Create a invisible touch zone, so user do not accidently tap background.
		WindowManager.LayoutParams layoutParams =  new WindowManager.LayoutParams(1024);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.alpha = (float) 0.00001;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		View touchZoneView = new View(context);
		touchZoneView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		touchZoneView.setAlpha((float)0.00001);
		// The overlay is its own window view and must be removed through this same WindowManager,
		// which the cancel and dismiss listeners do.
		windowManager.addView(touchZoneView, layoutParams);

	    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
	    builder.setMessage(message);

	    // Without a callback there is no Cancel button, and further below the dialog cannot be
	    // cancelled by back press either.
	    if (callBack != null) {
            builder.setNegativeButton(Localizer.localize("Cancel"), (new DialogInterface.OnClickListener() {

					// Constructor
					public DialogInterface.OnClickListener init() {
						return this;
					}

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button path ends in dismiss, not cancel, so the cancel listener does
						// not call onCancel a second time.
						if (callBack != null) {
							callBack.onCancel();
						}

						// close the dialog
						dialog.dismiss();
					}
				}).init());
		}

		builder.setView(R.layout.dialog_progress);

		final Dialog progressDialog = builder.create();

		// A one-element array lets the lambdas set the flag through a captured final variable.
		final boolean[] cancelled = {false};

		progressDialog.setCancelable(callBack != null);

		// On cancel
		progressDialog.setOnCancelListener(dialogInterface -> {
            cancelled[0] = true;
            LocalBroadcaster.removeObservers(progressDialog, context);
            if (callBack != null) {
                callBack.onCancel();
            }
            // Dialog.cancel also dismisses, so the dismiss listener runs after this one and its
            // removeView finds the view already gone, which is why that call sits in a try block.
            windowManager.removeView(touchZoneView);
        });

		// On dismiss
		progressDialog.setOnDismissListener(dialogInterface -> {
            cancelled[0] = true;
            LocalBroadcaster.removeObservers(progressDialog, context);
            try {
                windowManager.removeView(touchZoneView);
            } catch (Exception ignore) {
            }
        });

	    progressDialog.setCanceledOnTouchOutside(false);
	    // Showing and then hiding creates the dialog window now, so it can be dismissed before it
	    // ever appears.
	    progressDialog.show();
		progressDialog.hide();

	    // Show the progress dialog after 0.5s unless it was closed before.
		new Handler().postDelayed(() -> {
            // Either listener sets this flag, so closing within 500 ms means the dialog never
            // appears or registers its receiver. Handler() binds to the calling thread's Looper,
            // so createCancelableDialog must be called on a Looper thread such as the main thread.
            if (!cancelled[0]) {
                showProgressDialog(context, progressDialog);
            }
        },500);

	    return progressDialog;
	}
}
