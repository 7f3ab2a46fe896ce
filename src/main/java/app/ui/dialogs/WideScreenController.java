package app.ui.dialogs;

import app.core.DeviceInfo;
import app.core.SizeD;

import com.welvilin.stopmotionstudio.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Wide screen controller.
 */
public class WideScreenController extends PopupContainer {

    /**
     * @param context   The context
     * @param attrs The attributes.
     * @param sectionGridView   The view to add to wide screen controller.
     */
    public WideScreenController(Context context, AttributeSet attrs, SectionGridView sectionGridView) {
        super(context, attrs);

        // Default size for a wide view.
        this.size = new SizeD(1125.0, 800.0);

        // Check if widescreen.
        if (this.isWideScreen()) {
            // Wide screens embed the grid in a fixed container without a back button; narrow ones
            // push it as a page.
            sectionGridView.setNavigationController(this);
            this.getNavigationBar().setBackButtonHidden(true);
            ViewGroup containerView = (ViewGroup)this.findViewById(R.id.container);
            containerView.setVisibility(VISIBLE);
            containerView.addView(sectionGridView);
        } else {
            this.pushView(sectionGridView);
        }
    }

    public boolean isWideScreen() {
        // Check if widescreen.
        int originalWidth = DeviceInfo.dpToPx((int)this.size.getWidth());
        // Wide means the display is wider than size in pixels, e.g. more than 2250 px for 1125 dp
        // at density 2.
        return this.getResources().getDisplayMetrics().widthPixels > originalWidth;
    }
}
