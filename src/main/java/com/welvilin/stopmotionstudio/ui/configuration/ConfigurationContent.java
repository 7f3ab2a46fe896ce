/*
 * Abstract content for ConfigurationPanel. Subclasses supply the tab count, each tab's icon and a
 * page view per tab index. The panel fills the public header fields and installs contentListener.
 * Through contentListener the content asks the panel to rebuild its tabs, close with confirm, or
 * change its alpha. The dismiss, confirm and reset hooks do nothing unless overridden.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.google.android.material.tabs.TabLayout;

public abstract class ConfigurationContent extends LinearLayout {
    public interface ConfigurationContentListener {
        void reloadContent();

        void onCloseRequested();

        void setContentAlpha(float alpha);
    }

    /**
     * Shown as the header only when there is exactly one tab and this is non-null.
     */
    protected String title;
    public ConfigurationContentListener contentListener;
    public Button doneButton;
    public TabLayout tabLayout;
    public CAToggleButton toggleThree;
    public CAToggleButton toggleFour;
    public CAToggleButton toggleTwo;
    public CAToggleButton toggleOne;

    public ConfigurationContent(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public abstract int getTabCount();

    /**
     * Returning 0 makes the panel fall back to getTabIcon.
     */
    public abstract int getTabIconRes(int index);

    public abstract ViewGroup createTabView(int index);

    public boolean isCloseable() {
        return true;
    }

    public void onDismiss() {
    }

    public void onConfirm() {
    }

    public void onReset() {
    }

    public Drawable getTabIcon(int index) {
        return null;
    }

    /**
     * Keys the stored last-selected tab, so contents that keep this default share one stored
     * index.
     */
    public String getConfigurationID() {
        return "Configuration-Default";
    }

    public String getTitleForConfiguration() {
        return title;
    }

    public void setConfigurationContentViewListener(ConfigurationContentListener configurationContentView) {
        this.contentListener = configurationContentView;
    }
}
