/*
 * Hosts a ConfigurationContent in a sliding panel. The constructor adds the panel to the given
 * container, inflates the header and wires the back key, close, cancel, done and tab listeners.
 * setConfigurationContentView then installs the content and builds one tab per content tab. It
 * restores the last tab stored in PreferenceStore and slides the panel up. Selecting a tab
 * rebuilds the page through createTabView. Back, close and cancel call onDismiss and set
 * isCancelled. Done and onCloseRequested call onConfirm. Both paths end in animateHide. The
 * content must be set before any button or key is used, since the handlers dereference it.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import app.core.DeviceInfo;
import app.core.Localizer;
import app.core.PreferenceStore;
import app.core.SizeD;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;
import com.google.android.material.tabs.TabLayout;

public class ConfigurationPanel extends LinearLayout {
    /**
     * Null until setConfigurationContentView runs.
     */
    private ConfigurationContent content;
    /**
     * animateHide empties and hides this, which also detaches the panel itself.
     */
    private final ViewGroup container;
    /**
     * Set only by the cancel paths and never reset, so it stays false after done.
     */
    public boolean isCancelled;
    /**
     * True only during the populateContent call made by setConfigurationContentView.
     */
    boolean initializing;

    public interface ConfigurationViewListener {
        void onDismissed();
    }

    protected ConfigurationViewListener viewListener;

    public ConfigurationPanel(Context context, AttributeSet attributeSet, ViewGroup viewGroup) {
        super(context, attributeSet);
        viewGroup.addView(this);
        viewGroup.setVisibility(VISIBLE);

        this.container = viewGroup;

        inflate(getContext(), R.layout.configuration_view_healder_view, this);
        Localizer.localizeViews((ViewGroup) findViewById(R.id.cacvh_header));

        int m = getResources().getDisplayMetrics().widthPixels;
        SizeD size = new SizeD(DeviceInfo.dpToPx(750), DeviceInfo.dpToPx(180));

        // Caps the content width at 750dp only when the screen is wider. At density 2 that is
        // 1500px: a 2560px screen gets 1500, and a 1080px screen keeps the layout's width.
        if (size.getWidth() < m) {
            findViewById(R.id.cacvh_content).getLayoutParams().width = (int) size.getWidth();
        }

        // The key listener only receives keys while this view holds focus.
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        this.setOnKeyListener((v, keyCode, event) -> {
            // DOWN is consumed without action, so Back acts once, on UP.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                content.onDismiss();

                this.isCancelled = true;
                animateHide();

                return true;
            }
            return false;
        });

        findViewById(R.id.cacvh_close).setOnClickListener(v -> ConfigurationPanel.this.close());

        TabLayout tabLayout = findViewById(R.id.cacvh_tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag is the content's tab index, set in populateContent. Untagged tabs are
                // ignored.
                Integer tabIndex = (Integer) tab.getTag();
                if (tabIndex != null)
                    showTab(tabIndex);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // TabLayout reports the old tab as unselected before the new one is selected, so
                // the page panel is empty when showTab adds the new page.
                LinearLayout linearLayout = findViewById(R.id.cacvh_content_panel);
                linearLayout.removeAllViews();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Confirms and hides without setting isCancelled.
        findViewById(R.id.cacvh_done).setOnClickListener(v -> {
            ConfigurationPanel.this.content.onConfirm();
            ConfigurationPanel.this.animateHide();
        });

        findViewById(R.id.cacvh_cancel).setOnClickListener(v -> ConfigurationPanel.this.close());
    }

    /**
     * Slides the content down by its own height over 150ms. Only when the animation ends does it
     * clear the container and notify viewListener.
     */
    private void animateHide() {
        View panel = findViewById(R.id.cacvh_content);
        panel
                .animate()
                .setInterpolator(new AccelerateInterpolator())
                .translationY(panel.getHeight())
                .setDuration(150)
                .withEndAction(() -> {
                    container.removeAllViews();
                    container.setVisibility(GONE);
                    if (viewListener != null)
                        viewListener.onDismissed();
                }).start();
    }

    private void close() {
        content.onDismiss();
        this.isCancelled = true;
        animateHide();
    }

    private void showTab(int tabIndex) {
        LinearLayout linearLayout = findViewById(R.id.cacvh_content_panel);
        // The page is added first, so it can fill the header's sub-tab strip before the visibility
        // check.
        ViewGroup pageView = content.createTabView(tabIndex);
        linearLayout.addView(pageView);
        pageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The header's sub-tab strip shows only while the page has put tabs in it.
        TabLayout headerTabs = findViewById(R.id.cacvh_header_tabs);
        headerTabs.setVisibility(headerTabs.getTabCount() > 0 ? View.VISIBLE : View.GONE);

        // With the default ID the key is "Configuration-Default-last_tab_index".
        String key = String.format("%s-last_tab_index", content.getConfigurationID());
        PreferenceStore.getInstance().putInt(key, tabIndex);
    }

    public SizeD getConfigurationSize() {
        // The width is the current width, so it is 0 before layout. The height is a fixed 180dp.
        return new SizeD(getWidth(), DeviceInfo.dpToPx(180));
    }

    void populateContent(boolean animated) {
        // INVISIBLE still keeps the cancel button's space in the header.
        if (!content.isCloseable()) {
            ((Button) findViewById(R.id.cacvh_cancel)).setVisibility(View.INVISIBLE);
        }

        // obtain references for toggle buttons.
        this.content.toggleTwo = findViewById(R.id.cacvh_toggle2);
        // The header widgets are handed to the content before any tab is selected, so
        // createTabView can already use them.
        this.content.toggleOne = findViewById(R.id.cacvh_toggle1);
        this.content.toggleFour = findViewById(R.id.cacvh_toggle4);
        this.content.toggleThree = findViewById(R.id.cacvh_toggle3);
        this.content.tabLayout = findViewById(R.id.cacvh_header_tabs);
        this.content.doneButton = findViewById(R.id.cacvh_done);

        int tabCount = this.content.getTabCount();
        TabLayout tabLayout = findViewById(R.id.cacvh_tabs);

        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = tabLayout.newTab();

            int iconRes = this.content.getTabIconRes(i);
            if (iconRes != 0) {
                tab.setIcon(iconRes);
            } else {
                tab.setIcon(this.content.getTabIcon(i));
            }
            tab.setTag(i);
            // Adding with setSelected false keeps tabs from firing selection during the loop. The
            // select below then triggers showTab for exactly one tab.
            tabLayout.addTab(tab, false);
        }

        String key = String.format("%s-last_tab_index", this.content.getConfigurationID());
        int index = PreferenceStore.getInstance().getInt(key, 0);
        // A stored index past the current tab count falls back to 0. For example, 3 stored with 2
        // tabs selects tab 0. A negative index makes getTabAt return null, so no tab is selected.
        if (index >= tabLayout.getTabCount())
            index = 0;

        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null)
            tab.select();

        // With a single titled tab, the title text replaces the tab strip.
        if (tabCount == 1 && this.content.getTitleForConfiguration() != null) {
            TextView header = findViewById(R.id.cacvh_title);
            header.setText(this.content.getTitleForConfiguration());
            header.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
        }

        if (animated) {
            final View panel = findViewById(R.id.cacvh_content);
            // Starts 500px below its place and slides up over 250ms.
            panel.setTranslationY(500);
            panel.animate()
                    .setInterpolator(new DecelerateInterpolator())
                    .translationY(0)
                    .setDuration(250)
                    .withEndAction(() -> {
                    }).start();
        }
    }

    public void setConfigurationContentView(ConfigurationContent configurationContent) {
        TabLayout tabs = findViewById(R.id.cacvh_tabs);
        tabs.removeAllTabs();
        final LinearLayout layout = findViewById(R.id.cacvh_content_panel);
        layout.removeAllViews();

        this.content = configurationContent;

        this.content.setConfigurationContentViewListener(new ConfigurationContent.ConfigurationContentListener() {
            @Override
            public void reloadContent() {
                LinearLayout linearLayout = findViewById(R.id.cacvh_content_panel);
                linearLayout.removeAllViews();

                TabLayout tabLayout = findViewById(R.id.cacvh_tabs);
                // The position is read before removeAllTabs clears it. populateContent selects the
                // stored tab, and the remembered position is then selected again. A position of -1
                // or one past the new count yields null and is skipped.
                int tab = tabLayout.getSelectedTabPosition();
                tabLayout.removeAllTabs();

                populateContent(false);

                TabLayout.Tab tabRef = tabLayout.getTabAt(tab);
                if (tabRef != null)
                    tabRef.select();
            }

            @Override
            public void onCloseRequested() {
                ConfigurationPanel.this.content.onConfirm();
                ConfigurationPanel.this.animateHide();
            }

            @Override
            public void setContentAlpha(float alpha) {
                ConfigurationPanel.this.setAlpha(alpha);
            }
        });

        // The content's listener is installed before populateContent, so pages built during tab
        // selection can already call back.
        initializing = true;
        populateContent(true);
        initializing = false;
    }

    /**
     * A panel that is not modal leaves Back to the activity.
     */
    public void setModal(boolean modal) {
        // Focus in touch mode is what lets the back-key listener receive keys.
        this.setFocusableInTouchMode(modal);
        if (modal)
            this.requestFocus();
        else
            this.clearFocus();
    }

    public void setConfigurationViewListener(ConfigurationViewListener viewListener) {
        this.viewListener = viewListener;
    }
}
