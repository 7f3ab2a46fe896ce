package app.settings;

import app.util.AppEnvironment;
import app.util.DeviceInfo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.Configuration;

/**
 * Shows the ack_text string resource as static white text, laid out the same way as
 * DeviceInfoScreen.
 */
public class AcknowledgementScreen extends BaseSettingsScreen {

    public AcknowledgementScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Nothing on this screen depends on configuration.
     */
    @Override
    protected void applyConfiguration(Configuration configuration) {
        
    }

    @Override
    protected void buildContent() {
        // The text is read through AppEnvironment resources, not through this view's context.
        final String text = AppEnvironment.resources().getString(R.string.ack_text);
        final ViewGroup container = findViewById(R.id.contentview);
        container.setVisibility(View.VISIBLE);
        final FrameLayout layout = new FrameLayout(getContext());
        final TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setTextColor(Color.WHITE);
        layout.addView(tv);
        tv.setPadding(DeviceInfo.dp(15), DeviceInfo.dp(5), DeviceInfo.dp(15), DeviceInfo.dp(5));
        layout.setPadding(DeviceInfo.dp(20), DeviceInfo.dp(5), DeviceInfo.dp(20), DeviceInfo.dp(5));
        container.addView(layout);

        // The base class runs only after the text is already in the container.
        super.buildContent();
    }
    
}
