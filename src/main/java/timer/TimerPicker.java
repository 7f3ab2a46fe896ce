/*
 * Slider of timer delays whose item values are seconds. It offers Off as 0, each second from 1 to
 * 4, every 5 seconds from 5 to 90, then every 5 minutes from 5 to 30, stored as 300 to 1800. The
 * selected item's value is copied into currentValue, which the owning configuration reads on
 * confirm.
 */
package timer;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;

public class TimerPicker extends ConfigurationSliderView {

    public TimerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        ArrayList<SelectionItem> items = new ArrayList<>();

        for (int i = 0; i < 5; i++) {
            SelectionItem item = new SelectionItem(i);

            if (i == 0) {
                item.setLabel(Localizer.localizeText("Off"));
            } else {
                String label = String.format("%d%s", i, Localizer.localize("s"));
                item.setLabel(label);
            }
            items.add(item);
        }

        // Stops at 90 seconds, and the minute steps start at 300, so no two items share a value.
        for (int i = 5; i < 95; i += 5) {
            SelectionItem item = new SelectionItem(i);
            String label = String.format("%d%s", i, Localizer.localize("s"));
            item.setLabel(label);
            items.add(item);
        }

        // Minute steps are stored as seconds.
        for (int i = 5; i < 35; i += 5) {
            // For example, i = 10 gives the value 600 with a label of 10 followed by the localized
            // m suffix.
            SelectionItem item = new SelectionItem(i * 60);
            String label = String.format("%d%s", i, Localizer.localize("m"));
            item.setLabel(label);
            items.add(item);
        }

        setSelectionItems(items);
    }

    @Override
    protected boolean isLive() {
        return false;
    }

    @Override
    protected String formatItemLabel(SelectionItem item) {
        return "";
    }

    @Override
    protected void onItemSelected(SelectionItem selectionItem) {
        // Keeps currentValue in seconds, matching what selectValue takes and what
        // TimerConfiguration reads.
        currentValue = (int) selectionItem.getValue();
    }

    /**
     * Takes seconds, the same unit as the item values built above, so 600 selects the 10-minute
     * step.
     */
    public void selectValue(int value) {
        currentValue = value;
        setSelectedIdentifier(currentValue);
    }
}
