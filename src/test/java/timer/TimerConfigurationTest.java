/*
 * Checks that two configuration panels keep a chosen count through onConfirm. The timer picker is
 * given a 10-second item, and the multi-capture slider's value is set to 5 directly. Each panel's
 * confirm must then leave that value in its public field.
 */
package timer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import multicapture.MultiCaptureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerConfigurationTest {

    @Test
    public void timerAndMultiCaptureKeepTheChosenCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        TimerConfiguration timer = new TimerConfiguration(activity, null);
        TimerPicker picker = (TimerPicker) timer.createTabView(0);
        picker.onItemSelected(new SelectionItem(10));
        timer.onConfirm();
        assertEquals(10, timer.seconds);

        MultiCaptureView multi = new MultiCaptureView(activity, null);
        ((ConfigurationSliderView) multi.createTabView(0)).currentValue = 5;
        multi.onConfirm();
        assertEquals(5, multi.count);
    }
}
