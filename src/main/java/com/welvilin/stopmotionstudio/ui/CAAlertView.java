/*
 * Builds and shows an AlertDialog from values collected through setters: title, message, up to
 * three buttons with listeners, an optional custom view, a cancel listener and an alert type that
 * picks the icon. Nothing is built until show is called. show moves itself onto the main thread,
 * drops the alert when the owning activity is finishing or destroyed, and waits for ON_START when
 * the activity's lifecycle is below STARTED. showDialog then assembles the dialog with the
 * AlertDialogCustom style, shows it, and recolors the positive button for delete alerts. The int
 * overloads resolve string resources through the stored context.
 */
package com.welvilin.stopmotionstudio.ui;

import app.core.DebugLog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welvilin.stopmotionstudio.R;

/**
 * An alert dialog for display an alert view.
 */
public class CAAlertView {

    // The dialog message.
    private String message;
    // The dialog icon.
    private int iconResId;
    // The dialog title.
    private String title;
    // The positive button text.
    private String positiveText;
    // The positive button listener.
    private DialogInterface.OnClickListener positiveListener;
    // The negative button text.
    private String negativeText;
    // The negative button listener.
    private DialogInterface.OnClickListener negativeListener;
    // The neutral button text.
    private String neutralText;
    // The neutral button listener.
    private DialogInterface.OnClickListener neutralListener;
    // The custom view.
    private View customView;
    // The alert type.
    private AlertViewType alertType = AlertViewType.CAAlertViewTypeRegular;
    // The cancel listener.
    public DialogInterface.OnCancelListener cancelListener;

    // The context.
    private final Context context;

    /**
     * Initialize the alert.
     */
    public CAAlertView(Context context) {
        // Save.
        this.context = context;
    }

    /**
     * Walks the chain of wrapped contexts through getBaseContext until it reaches an Activity. It
     * returns null when the chain ends first, as with the application context, and show then skips
     * its lifecycle checks.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Called only from show, after the thread and lifecycle checks; it reads every field at that
     * moment, so setters called afterwards do not change a dialog already shown.
     */
    private void showDialog() {
        // Create the alert dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        // Set title.
        builder.setTitle(title);
        // Set message.
        builder.setMessage(message);
        // Pick the icon for the alert type.
        if (iconResId == 0) {
            // An icon set through setIconResId or setIcon wins over the type; otherwise the type
            // chooses one, and the regular type leaves the id at 0. The chosen id is stored back
            // in iconResId, so a later show of the same instance reuses it even if the type has
            // changed.
            switch (alertType) {
                case CAAlertViewTypeSuccess:
                    iconResId = R.drawable.at_success;
                    break;
                case CAAlertViewTypeError:
                    iconResId = R.drawable.at_error;
                    break;
                case CAAlertViewTypInfo:
                    iconResId = R.drawable.at_info;
                    break;
                case CAAlertViewTypDelete:
                    iconResId = R.drawable.at_remove;
                    break;
                case CAAlertViewTypeCaution:
                    iconResId = R.drawable.at_caution;
                    break;
                case CAAlertViewTypWarning:
                    iconResId = R.drawable.at_warning;
                    break;
            }
        }
        // Set icon.
        builder.setIcon(iconResId);
        // Set Negative button.
        if (negativeText != null) {
            // Buttons whose text is null are left off the dialog, and a listener given without
            // text is ignored.
            builder.setNegativeButton(negativeText, negativeListener);
        }
        // Set positive button.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        // Show the neutral button if needed.
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        // Set the custom view.
        builder.setView(customView);
        // Create the dialog.
        AlertDialog alert = builder.create();
        // Set the cancel listener.
        if (cancelListener != null) {
            // Only cancelling, such as back or a touch outside, reaches this listener; button taps
            // go to their own click listeners.
            alert.setOnCancelListener(cancelListener);
        }
        // A BadTokenException means the context's window token is no longer valid; the alert is
        // then dropped with a log line and the steps after it are skipped.
        try {
            // Show the alert view.
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            DebugLog.log("Window is gone. Do not show.");
            return;
        }

        // AlertDialog creates its buttons only when shown, so the button is fetched after show;
        // getButton can still return null when no positive text was set.
        if (alertType == AlertViewType.CAAlertViewTypDelete) {
            // Make the positive button red.
            TextView button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                int errorColor = context.getResources().getColor(R.color.colorError);
                button.setTextColor(errorColor);
            }
        }
    }

    /**
     * A nonzero id overrides the icon that showDialog would otherwise pick from the alert type.
     */
    public void setIconResId(int icon) {
        this.iconResId = icon;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        // Set the values.
        this.negativeText = text;
        this.negativeListener = listener;
    }

    public void setNeutralButton(String text, DialogInterface.OnClickListener listener) {
        // Set the values.
        this.neutralText = text;
        this.neutralListener = listener;
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        // Set the values.
        this.positiveText = text;
        this.positiveListener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlertType(AlertViewType alertType) {
        this.alertType = alertType;
    }

    public void setCustomView(View customView) {
        this.customView = customView;
    }

    // MARK: forms used by other callers

    public void setType(AlertViewType alertType) {
        // Same as setAlertType; each of these alternate setters delegates to one of the setters
        // above.
        setAlertType(alertType);
    }

    public void setIcon(int icon) {
        setIconResId(icon);
    }

    public void setView(View view) {
        setCustomView(view);
    }

    public void setTitle(int titleRes) {
        // Resolves the resource with the stored context, so that context must be non-null when
        // this is called.
        setTitle(context.getString(titleRes));
    }

    public void setMessage(int messageRes) {
        setMessage(context.getString(messageRes));
    }

    public void setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        setPositiveButton(context.getString(textRes), listener);
    }

    public void setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        setNegativeButton(context.getString(textRes), listener);
    }

    /**
     * Show the alert view.
     */
    public void show() {
        // A null context makes show do nothing.
        if (context == null) {
            return;
        }
        
        // Off the main thread, the call is reposted to the main looper and runs again from the
        // top, so every later check happens on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::show);
            return;
        }

        // Check the context lifecycle.
        Activity activity = findActivity(context);
        // A finishing or destroyed activity gets no alert; it is dropped, not queued.
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            DebugLog.log("Activity is finished. Do not show.");
            return;
        }

        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            Lifecycle.State state = lifecycle.getCurrentState();
            
            if (state == Lifecycle.State.DESTROYED) {
                DebugLog.log("Activity is destroyed. Do not show.");
                return;
            } else if (!state.isAtLeast(Lifecycle.State.STARTED)) {
                DebugLog.log("Activity is stopped. Show the alert when it starts.");
                // The observer acts once. On ON_START it removes itself and calls show again,
                // which repeats every check; on ON_DESTROY it removes itself and the alert is
                // never shown.
                lifecycle.addObserver(new LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                        if (event == Lifecycle.Event.ON_START) {
                            lifecycle.removeObserver(this);
                            CAAlertView.this.show();
                        } else if (event == Lifecycle.Event.ON_DESTROY) {
                            lifecycle.removeObserver(this);
                        }
                    }
                });
                return;
            }
        }

        showDialog();
    }

    /**
     * Selects the icon in showDialog and, for CAAlertViewTypDelete, the red positive button;
     * CAAlertViewTypeRegular is the default and gets no icon from the type.
     */
    public enum AlertViewType {
        CAAlertViewTypeRegular(0),
        CAAlertViewTypeSuccess(1),
        CAAlertViewTypeCaution(2),
        CAAlertViewTypWarning(3),
        CAAlertViewTypeError(4),
        CAAlertViewTypInfo(5),
        CAAlertViewTypDelete(6);

        private final int code;

        AlertViewType(int code) {
            this.code = code;
        }
    }
}
