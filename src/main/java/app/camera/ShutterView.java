/*
 * Carousel of shutter-speed choices for a capture device. bindDevice turns the device's speed map
 * into items ordered by ascending key, labelled with the map's strings, and preselects the current
 * speed. Picking an item sends its key to setShutterIndex. bindDevice must run before any pick,
 * since selection uses the stored device.
 */
package app.camera;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ShutterView extends CarouselConfigView {

    private CaptureSource captureDevice;

    @Override
    protected String getItemSubtitle(SelectionItem item) {
        return Localizer.localize("Shutter");
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        super.onItemSelected(item);
        // The identifier is the Integer key from the speed map.
        this.captureDevice.setShutterIndex((Integer)item.getIdentifier());
    }

    @Override
    protected boolean isLive() {
        return false;
    }

    /**
     * Bind the device.
     */
    public void bindDevice(CaptureSource device) {
        this.captureDevice = device;

        List<SelectionItem> shutterSpeeds = new ArrayList<SelectionItem>();

        Map model = this.captureDevice.getShutterSpeedValues();

        // The TreeSet orders items by key, not by label, for example keys {3, 1, 2} give 1, 2, 3.
        TreeSet<Integer> ks = new TreeSet(model.keySet());
        for (Integer cur : ks) {
            SelectionItem item = new SelectionItem(cur);
            item.setLabel((String)model.get(cur));
            shutterSpeeds.add(item);
        }

        this.setSelectionItems(shutterSpeeds);
        this.setSelectedIdentifier(this.captureDevice.getShutterSpeed());
    }

    public ShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
