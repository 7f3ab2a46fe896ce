/*
 * Builds a read-only information panel instead of a selectable list. populate assembles one
 * multi-line string from localized title text, a legal notice, the app name, any owned store
 * product IDs, the device description, the supported recording resolutions and the camera hardware
 * level. It shows that string in a white TextView inside a padded FrameLayout, adds it to the
 * selection title layout, and then hands over to the superclass populate.
 */
package app.settings;

import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.Localizer;
import app.store.StoreManager;
import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public class AboutScreen extends OptionPickerView {
    public AboutScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Left empty, so tapping anything on this screen has no effect and the superclass selection
     * handling never runs.
     */
    @Override
    protected void onItemSelected(SelectionItem item) {
    }

    @Override
    protected void populate() {

        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append(Localizer.translate("Stop Motion Studio"));
        sb.append("\n");
        sb.append("Stop Motion Studio® is registered trademark of Framewell, LLC.\nCopyright © 2010 - 2024 Framewell™ LLC. All rights reserved.");
        sb.append("\n\n");
        sb.append("-------------------------------------------------------");

        sb.append("\n\n");
        sb.append("Application Name: ");
        sb.append(DeviceInfo.getAppName());

        // Any exception from the store lookup is only logged, so a store failure drops the product
        // line but the rest of the panel still builds.
        try {
            List<String> productsID = StoreManager.getInstance().getOwnedProductIds();
            if (!productsID.isEmpty()) {
                sb.append("\n");
                // The list is appended through its toString form, so two IDs appear as "[a, b]" on
                // their own line.
                sb.append(productsID);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        // No newline comes before this, so the device description follows straight after the app
        // name or the product list.
        sb.append((DeviceInfo.getDeviceDescription()));
        sb.append("\n");
        // CODECS
        sb.append("CODEC: ");
        // Each supported resolution adds a space-padded token, so a device with 4K and 1080 but
        // not 720 gives "CODEC:  4K  1080 ".
        if (DeviceInfo.is4kSupported()) {
            sb.append(" 4K ");
        }
        if (DeviceInfo.isFullHdSupported()) {
            sb.append(" 1080 ");
        }
        if (DeviceInfo.is720pSupported()) {
            sb.append(" 720 ");
        }
        sb.append("\n");
        sb.append("CAMERA: ");
        sb.append(DeviceInfo.getCameraHardwareLevel(this.getContext()));
        sb.append("\n");

        String version = sb.toString();

        ViewGroup listHolder = (ViewGroup)findViewById(R.id.selection_title_layout);
        listHolder.setVisibility(View.VISIBLE);

        FrameLayout box = new FrameLayout(this.getContext());
        TextView textView = new TextView(this.getContext());
        textView.setText(version);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextColor(Color.WHITE);

        box.addView(textView);
        // Padding is given in dp and converted to pixels: 15 by 5 around the text and 20 by 5
        // around the box.
        textView.setPadding(DeviceInfo.dpToPx(15),DeviceInfo.dpToPx(5), DeviceInfo.dpToPx(15),DeviceInfo.dpToPx(5));
        box.setPadding(DeviceInfo.dpToPx(20),DeviceInfo.dpToPx(5), DeviceInfo.dpToPx(20),DeviceInfo.dpToPx(5));
        listHolder.addView(box);

        super.populate();
    }
}
