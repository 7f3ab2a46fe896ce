/*
 * Shows a fixed acknowledgement text as a read-only option screen. populate reads one string
 * resource, puts it in a white, transparent-backed text view, wraps that in a padded frame inside
 * the content container, and only then calls the base populate.
 */
package app.settings;

import app.core.DeviceInfo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

public class AcknowledgementScreen extends OptionPickerView {

    public AcknowledgementScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No selectable rows are offered, so a selection is ignored.
     */
    @Override
    protected void onItemSelected(SelectionItem item) {
        
    }

    @Override
    protected void populate() {
        // The text is read through this view's context resources.
        final String text = getContext().getResources().getString(R.string.ack_text);
        final ViewGroup container = findViewById(R.id.contentview);
        container.setVisibility(View.VISIBLE);
        final FrameLayout layout = new FrameLayout(getContext());
        final TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setTextColor(Color.WHITE);
        layout.addView(tv);
        // The two paddings add up: the text sits 15 + 20 = 35 dp from each side and 5 + 5 = 10 dp
        // from the top and bottom.
        tv.setPadding(DeviceInfo.dp(15), DeviceInfo.dp(5), DeviceInfo.dp(15), DeviceInfo.dp(5));
        layout.setPadding(DeviceInfo.dp(20), DeviceInfo.dp(5), DeviceInfo.dp(20), DeviceInfo.dp(5));
        container.addView(layout);

        super.populate();
    }
    
}
