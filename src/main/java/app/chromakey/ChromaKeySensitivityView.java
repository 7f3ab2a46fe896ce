/*
 * Lets the user pick the chroma-key color from a tab bar (Off, Green, Blue) and tune sensitivity
 * on a carousel of steps from -10 to +10. A carousel value v maps to a stored sensitivity of 0.40
 * + v/100, a range of 0.30 to 0.50. bindSettings must run before setMiddleTab, which reads the
 * settings. Any color tab other than Off requires the feature pack, and the visible content
 * switches between a prompt and the sensitivity controls according to the enabled flag.
 */
package app.chromakey;

import app.camera.CarouselConfigView;
import app.core.DebugLog;
import app.core.Localizer;
import app.store.StoreManager;
import app.store.StoreView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChromaKeySensitivityView extends CarouselConfigView {

    /**
     * Receives the tab's color, with Color.WHITE standing for Off, after a tab change has been
     * applied.
     */
    public interface SensitivityListener {
        void onSensitivityChanged(int color);
    }

    private ChromaKeySettings settings;
    private SensitivityListener listener;

    public ChromaKeySensitivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindSettings(ChromaKeySettings settings) {
        this.settings = settings;

        float intervalTime = 20f;
        float v_min = -10f;
        float v_max = 10f;
        // The step size comes from the base class for a span of 20. The item count is span / step
        // plus one for the endpoint; for a step of 1 that gives 21 items, -10 through +10.
        float based = this.stepForScale(intervalTime);

        this.minValue = v_min;
        this.maxValue = v_max;
        this.step = based;
        this.currentValue = 0f;
        int count = (int)(intervalTime / based);

        List<SelectionItem> items = new ArrayList<SelectionItem>();

        for (int i = 0; i <= count; i++) {
            SelectionItem item = new SelectionItem(i);

            // Values are truncated to int, so a fractional step shows values rounded toward zero.
            int value = (int)(based * i + v_min);
            // Zero is printed without a sign; every other value gets an explicit + or -.
            if (value == 0) {
                item.setTitle(String.format(Locale.US,"%d", value));
            } else {
                item.setTitle(String.format(Locale.US,"%+d", value));
            }
            item.setValue(value);
            items.add(item);
        }

        this.setSelectionItems(items);
        // Inverse of notifyStepChanged: a stored sensitivity of 0.45 puts the carousel at 5.
        this.setValue(this.currentValue = (this.settings.getSensitivity() - 0.40f)*100f, false);
        TextView label = this.findViewById(R.id.media_empty_lbl);
        label.setText(Localizer.localize("Select a color to enable green screen filter."));
        refreshVisibility();
    }

    @Override
    protected String formatItemLabel(SelectionItem item) {
        return "";
    }

    private void refreshVisibility() {
        View disableContentView = this.findViewById(R.id.keycolor_content);
        View enableContentView = this.findViewById(R.id.sensitivity_content);

        // While disabled, the key-color prompt is shown; while enabled, the sensitivity controls
        // are shown.
        if (!this.settings.isEnabled()) {
            disableContentView.setVisibility(VISIBLE);
            enableContentView.setVisibility(GONE);
        } else {
            disableContentView.setVisibility(GONE);
            enableContentView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected boolean isLive() {
        return true;
    }

    @Override
    protected void notifyStepChanged(float value) {
        // For example, carousel -10 stores 0.30 and carousel 0 stores 0.40.
        float v = value * 0.01f + 0.4f;
        DebugLog.logDebugFormat("Sensitivity %f", v);
        this.settings.setSensitivity(v);
    }

    public void setChromaKeySensitivityViewListener(SensitivityListener listener) {
        this.listener = listener;
    }

    public void setMiddleTab(TabLayout tabLayout) {
        TabLayout.Tab tabItem = tabLayout.newTab();
        tabItem.setText(Localizer.localizeLabel("Off"));
        tabItem.setTag(Color.WHITE);
        tabLayout.addTab(tabItem);

        TabLayout.Tab tabItem2 = tabLayout.newTab();
        tabItem2.setText(Localizer.localizeLabel("Green"));
        tabItem2.setTag(Color.GREEN);
        tabLayout.addTab(tabItem2);

        TabLayout.Tab tabItem3 = tabLayout.newTab();
        tabItem3.setText(Localizer.localizeLabel("Blue"));
        tabItem3.setTag(Color.BLUE);
        tabLayout.addTab(tabItem3);

        // Restores the tab that matches the stored state. For any other enabled color, Off stays
        // selected, because TabLayout selects the first tab added.
        int color = this.settings.getKeyColor();
        if (this.settings.isEnabled()) {
            if (Color.GREEN == color) {
                tabLayout.selectTab(tabItem2);
            }
            if (Color.BLUE == color) {
                tabLayout.selectTab(tabItem3);
            }
        } else {
            // The carousel is dimmed while the filter is off.
            this.caruselView.setAlpha(0.5f);
            tabLayout.selectTab(tabItem);
        }

        // The listener is attached after the stored state is restored, so the initial selection
        // neither writes settings nor opens the store.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int color = ((Integer)tab.getTag()).intValue();
                if (color == Color.WHITE) {
                    settings.setEnabled(false);
                    caruselView.setAlpha(0.5f);
                } else {
                    StoreManager store = StoreManager.getInstance();
                    // Without the feature pack, the bar reverts to Off and the store opens.
                    // Selecting Off re-enters this listener, which disables the filter and
                    // notifies; the return then skips the rejected color.
                    if (!store.isFeaturePackPurchased()) {
                        tabLayout.selectTab(tabItem);
                        StoreView.show(getContext());
                        return;
                    } else {
                        caruselView.setAlpha(1.0f);
                        settings.setKeyColor(color);
                        settings.setEnabled(true);
                    }
                }

                if (listener != null) {
                    listener.onSensitivityChanged(color);
                }

                refreshVisibility();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
}
