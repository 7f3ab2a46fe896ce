/*
 * Builds a diagnostics text when the screen populates and shows it read-only. The text is
 * assembled in one StringBuilder in a fixed order: the product notice, the app name, any owned
 * store products, the device description, the supported video sizes and the camera hardware level.
 * The finished string goes into a padded white text view inside the content container before the
 * base populate runs. Selecting an item has no effect.
 */
package app.settings;

import app.store.StoreManager;

import app.core.DeviceInfo;
import app.core.Localizer;
import app.core.DebugLog;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.List;

public class DeviceInfoScreen extends OptionPickerView {

    public DeviceInfoScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        
    }

    @Override
    protected void populate() {
        // Debug text.
        StringBuilder sb = new StringBuilder();

        sb.append("\n");
        sb.append(Localizer.localize("Stop Motion Studio"));
        sb.append("\n");
        sb.append("Stop Motion Studio®" + " is registered trademark of Examplesoft, Inc.\n" + "Copyright © 2010 - 2024 Examplesoft™ Inc. All rights reserved.");
        sb.append("\n\n");
        sb.append("-------------------------------------------------------");
        sb.append("\n\nApplication Name: " + DeviceInfo.getAppName());
        // Store info.
        try {
            // If the store lookup fails, the exception is only logged, and the device lines below
            // are still appended. A null list that reaches isEmpty fails here and is caught the
            // same way.
            final List<String> purchased = StoreManager.getInstance().getOwnedProductIds();
            if (!purchased.isEmpty()) {
                sb.append("\n");
                // The list is written in List.toString form, so two ids appear as "[a, b]". An
                // empty list adds nothing, not even the newline.
                sb.append(purchased);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        sb.append(DeviceInfo.getDeviceDescription());
        sb.append("\n");
        sb.append("CODEC: ");
        // Each supported size adds its own space-padded token, always in 4K, 1080, 720 order. With
        // only 4K and 1080 supported the line reads "CODEC:  4K  1080 ", and with none it is just
        // "CODEC: ".
        if (DeviceInfo.is4kSupported()) {
            sb.append(" 4K " );
        }
        if (DeviceInfo.isFullHdSupported()) {
            sb.append(" 1080 " );            
        }
        if (DeviceInfo.is720pSupported()) {
            sb.append(" 720 " );            
        }
        sb.append("\n");

        // The hardware level is looked up with this view's context.
        sb.append("CAMERA: " + DeviceInfo.getCameraHardwareLevel(getContext()));

        sb.append("\n");

        // Show the text in UI.
        final String text = sb.toString();
        final ViewGroup container = findViewById(R.id.contentview);
        container.setVisibility(View.VISIBLE);
        FrameLayout layout = new FrameLayout(getContext());
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setTextColor(Color.WHITE);
        layout.addView(tv);
        // This uses the same stacked padding as the acknowledgement screen: 35 dp at the sides and
        // 10 dp at the top and bottom around the text.
        tv.setPadding(DeviceInfo.dp(15), DeviceInfo.dp(5), DeviceInfo.dp(15), DeviceInfo.dp(5));
        layout.setPadding(DeviceInfo.dp(20), DeviceInfo.dp(5), DeviceInfo.dp(20), DeviceInfo.dp(5));
        container.addView(layout);


        super.populate();
    }
    
}
