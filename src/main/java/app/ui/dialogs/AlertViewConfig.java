package app.ui.dialogs;

import app.core.DebugLog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import com.welvilin.stopmotionstudio.R;

/**
 * The Alert view helper.
 */
public class AlertViewConfig {

    /**
     * Type of alert view. Types are:
     *
     * CAAlertViewTypeRegular       Regular alert view.  Default.
     * CAAlertViewTypeSuccess       Success alert view.
     * CAAlertViewTypeCaution       Caution alert view.
     * CAAlertViewTypWarning        Warning alert view.
     * CAAlertViewTypeError         Error alert view.
     * CAAlertViewTypInfo           Info alert view.
     * CAAlertViewTypDelete         Delete alert view.  Positive button gets a special text color.
     */
    public enum AlertViewType {
        /**
         * Only CAAlertViewTypDelete changes button styling; the other types differ only in the
         * icon picked in show(), and Regular gets none.
         */
        CAAlertViewTypeRegular(0), CAAlertViewTypeSuccess(1), CAAlertViewTypeCaution(2),
        CAAlertViewTypWarning(3), CAAlertViewTypeError(4), CAAlertViewTypInfo(5),
        CAAlertViewTypDelete(6);
        private final int value;

        private AlertViewType(final int newValue) {
            value = newValue;
        }
    }

    // The alert view type.
    private AlertViewType type = AlertViewType.CAAlertViewTypeRegular;

    // The icon resource id.
    private int iconResId;

    // The alert title.
    private String title;

    // The alert mesages.
    private String message;

    // The postive button title.
    private String positiveText;

    // The postive button listener.
    private DialogInterface.OnClickListener positiveListener;

    // The negative button title.
    private String negativeText;

    // The negative button listener.
    private DialogInterface.OnClickListener negativeListener;

    // The neutral button title.
    private String neutralText;

    // The neutal button listener.
    private DialogInterface.OnClickListener neutralListener;

    // The view context.
    private final Context context;

    // The custom view.
    private View customView;

    // the cancel listener.
	public DialogInterface.OnCancelListener cancelListener;

    /**
     * Create a new alert view.
     *
     * @param ctx   The view context.
     */
    public AlertViewConfig(final Context ctx) {
        // A null context is accepted here; show() then does nothing at all.
        super();

        // Store context
        context = ctx;
    }

    /**
     * Set icon resource. This will override icon from the view type.
     *
     * @param resId The icon resource id.
     */
    public void setIconResId(final int resId) {
        // Zero means no explicit icon, so show() falls back to the icon of the type.
        iconResId = resId;
    }

    /**
     * Set message.
     *
     * @param msg   The message to display.
     */
    public void setMessage(final String msg) {
        message = msg;
    }

    /**
     * Set negative button.
     *
     * @param title The button title.
     * @param callBack  Callback called upon button press.
     */
    public void setNegativeButton(final String title, final DialogInterface.OnClickListener callBack) {
        negativeText = title;
        negativeListener = callBack;
    }

    /**
     * Set neutral button.
     *
     * @param title The button title.
     * @param callBack  Callback called upon button press.
     */
    public void setNeutralButton(final String title, final DialogInterface.OnClickListener callBack) {
        neutralText = title;
        neutralListener = callBack;
    }

    /**
     * Set positive button.
     *
     * @param title The button title.
     * @param callBack  Callback called upon button press.
     */
    public void setPositiveButton(final String title, final DialogInterface.OnClickListener callBack) {
        positiveText = title;
        positiveListener = callBack;
    }

    /**
     * Set title.
     *
     * @param ttl   The title of the alert.
     */
    public void setTitle(final String ttl) {
        title = ttl;
    }

    /**
     * Set type.
     *
     * If none is given, the regular type is used.
     *
     * @param type  The type of the alert view.
     */
    public void setType(final AlertViewType type) {
        // Must not be null while no icon resource is set, since show() switches on the type.
        this.type = type;
    }

    /**
     * Set custom view.
     *
     * @param view  The custom view.
     */
    public void setCustomView(final View view) {
        // With a null view the dialog shows only its title, message and buttons.
        customView = view;
    }

    /**
     * Show alert view.
     */
    public void show() {
        // Valid context?
        if (context != null) {
            // Create builder
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    context, R.style.AlertDialogCustom);

            // Add title and message
            builder.setTitle(title);
            builder.setMessage(message);

            // Any icom given?
            if (iconResId == 0) {
                // Zero stands for no icon; the Regular type and any unlisted type keep it.
                int resId = 0;

                switch (type) {
                    case CAAlertViewTypeRegular:
                    default:
                        break;
                    case CAAlertViewTypeCaution:
                        resId = R.drawable.at_caution;
                        break;
                    case CAAlertViewTypeError:
                        resId = R.drawable.at_error;
                        break;
                    case CAAlertViewTypInfo:
                        resId = R.drawable.at_info;
                        break;
                    case CAAlertViewTypWarning:
                        resId = R.drawable.at_warning;
                        break;
                    case CAAlertViewTypeSuccess:
                        resId = R.drawable.at_success;
                        break;
                    case CAAlertViewTypDelete:
                        resId = R.drawable.at_remove;
                        break;

                }
                // The type's icon is written back to iconResId, so a later show() skips this
                // lookup and keeps that icon even after setType.
                if (resId != 0) {
                    final int _resId = resId;

                    iconResId = _resId;
                }
            }

            // Add the icon
            if (iconResId != 0) builder.setIcon(iconResId);

            // Add the buttons
            if (negativeText != null) builder.setNegativeButton(negativeText, negativeListener);
            // A button appears only when its text is non-null; a null listener still adds the
            // button, and a click just closes the dialog.
            if (positiveText != null) builder.setPositiveButton(positiveText, positiveListener);
            if (neutralText != null) builder.setNeutralButton(neutralText, neutralListener);

            // Set the custom view
            builder.setView(customView);

            // Create alert
            AlertDialog dialog = builder.create();

            // Assign cancel listener?
            if (this.cancelListener != null) {
                // Only back press or an outside touch fire this; button clicks dismiss the dialog
                // without cancelling it.
                dialog.setOnCancelListener(this.cancelListener);
            }

            // Show alert
            if (this.context instanceof Activity) {
                // Show the dialog only if Activity is not finished!
                if (!((Activity) this.context).isFinishing()) {
                    dialog.show();
                } else {
                    DebugLog.logDebug("Activity is finished. Do not show.");
                }
            } else {
                // Contexts that are not an Activity are shown without the finishing check.
                dialog.show();
            }

            // Set some special colors for button
            // if it's a delete dialog.
            if (type == AlertViewType.CAAlertViewTypDelete) {
                // The button only exists once the dialog has been shown.
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Null when the dialog was not shown because the activity was finishing.
                if (positiveButton != null) {
                    positiveButton.setTextColor(
                            context.getResources().getColor(R.color.colorError));
                }
            }
        }
    }
}
