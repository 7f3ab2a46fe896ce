/*
 * Base for the camera setting carousels. On phones it dims the configuration content to quarter
 * opacity while the carousel is pressed or dragged and restores full opacity on release. This goes
 * through a listener the host sets; tablets get no touch handling.
 */
package app.camera;

import app.core.DeviceInfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;

public abstract class CarouselConfigView  extends ConfigurationSliderView {


    /**
     * Listener for the configuration content view.
     */
    private ConfigurationContent.ConfigurationContentListener contentListener;

    /**
     * Set the configuration content view listener.
     */
    public void setConfigurationContentViewListener(ConfigurationContent.ConfigurationContentListener listener) {
        this.contentListener = listener;
    }

    public CarouselConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!DeviceInfo.isTablet()) {
            CACaruselView carusel = this.findViewById(R.id.caruselView);
            // Returning false lets the carousel still handle the touch and scroll.
            carusel.setOnTouchListener((View v, MotionEvent event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE ) {
                    if (contentListener != null) {
                        contentListener.setContentAlpha(0.25f);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (contentListener != null) {
                        contentListener.setContentAlpha(1.0f);
                    }
                }
                return false;
            });
        }
    }
}
