package app.ui.dialogs;

import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.SizeD;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.welvilin.stopmotionstudio.ui.CANotTapZoneView;
import com.welvilin.stopmotionstudio.R;

/**
 * Base view that shows itself in a dialog.
 *
 * <p>The dialog is sized differently on tablets and on phones.
 */
public abstract class ResizableDialogView extends RelativeLayout {

    // Dialogs are dismissed on touch outside by default.
    public boolean dismissOnTouchOutside = true;

    public String tag = "Dialog";
    /**
     * Preferred size in dp; show() converts it to pixels and caps it by the screen size.
     */
    public SizeD size = new SizeD(800.0, 600.0);
    private Dialog dialog;
    protected CANotTapZoneView notTapZoneView;

    /**
     * @param context The context of the view.
     */
    public ResizableDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void removeNotTapZone() {
        try {
            // Removed only while still attached, so repeated dismissals do nothing here.
            if (notTapZoneView != null && notTapZoneView.getParent() != null) {
                ((ViewGroup) notTapZoneView.getParent()).removeView(notTapZoneView);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Dismiss the dialog.
     */
    public void dismiss() {
        DebugLog.logDebugFormat("DIALOG dismiss %s", tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Show dialog. Choose correct method depending on screen size.
     */
    public void show() {
        DebugLog.logDebugFormat("Show dialog: %s", tag);

        // Add not tabable zone.
        try {
            // Needs an Activity context; with any other context the cast fails, the zone is
            // skipped and the dialog still opens below.
            Activity activity = (Activity) getContext();
            ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView().getRootView();
            notTapZoneView = new CANotTapZoneView(getContext(), null);
            viewGroup.addView(notTapZoneView);
            // Sized to the root view's current size so it covers the whole window until the dialog
            // is dismissed.
            notTapZoneView.getLayoutParams().width = viewGroup.getWidth();
            notTapZoneView.getLayoutParams().height = viewGroup.getHeight();
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        boolean isTablet = DeviceInfo.isTablet();
        //Show as modal dialog
        dialog = new Dialog(getContext(), R.style.AlertDialogCustom);

        dialog.setContentView(this);
        dialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
        // Dismissal removes the zone added above, whichever way the dialog closes.
        dialog.setOnDismissListener(
                (DialogInterface dialogInterface) -> removeNotTapZone());
        // The size below is applied to the window after it has been shown.
        dialog.show();

        //Resize dialog
        int dialogWidth = 0;
        int dialogHeight = 0;

        // Example: 800 x 600 dp at density 2 gives 1600 x 1200 px; a 2560 px wide tablet allows
        // 2304 px, so the width stays 1600.
        int originalWidth = DeviceInfo.dpToPx((int)size.getWidth());
        int originalHeight = DeviceInfo.dpToPx((int)size.getHeight());
        if(isTablet) {
            dialogWidth = (int)Math.min(
                    (double)getResources().getDisplayMetrics().widthPixels * 0.90, originalWidth);
            dialogHeight = (int)Math.min(
                    (double)getResources().getDisplayMetrics().heightPixels * 0.90, originalHeight);
        }
        else {
            // Get the padding.
            int insetLeft = 0;
            if (getContext() instanceof Activity) {
                Activity activity = (Activity)getContext();
                ViewGroup window = (ViewGroup)activity.getWindow().getDecorView().getRootView();
                final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(window);
                insetLeft = insets.getSystemWindowInsetLeft();
            }

            // Phones use the screen width minus twice the left system inset (none without an Activity)
            // and 99% of the height, each capped by the preferred size.
            dialogWidth = Math.min(getResources().getDisplayMetrics().widthPixels - 2*insetLeft, originalWidth);
            dialogHeight = (int)Math.min(
                    (double)getResources().getDisplayMetrics().heightPixels * 0.99, originalHeight);
        }

        // Set the dialog size.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = dialogWidth;
        lp.height = dialogHeight;
        dialog.getWindow().setAttributes(lp);
    }
}
