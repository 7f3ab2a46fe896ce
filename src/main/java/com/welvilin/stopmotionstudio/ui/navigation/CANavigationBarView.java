/*
 * A navigation bar that inflates navigation_bar_view into itself, localizes the views in
 * navigationContainer, and keeps only the title label as a field. Each button getter looks up its
 * view by id on every call. setTitle shows the localized form of the text it is given, and
 * getTitle reads back that displayed text.
 */
package com.welvilin.stopmotionstudio.ui.navigation;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CATextButton;

/*
 * Navigation bar view.
 */

public class CANavigationBarView extends RelativeLayout {

    private TextView titleView;

    public CANavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater  layoutInflater  =   LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.navigation_bar_view, this);
        // Localization runs once, on the inflated views. Titles set later are localized separately
        // in setTitle.
        Localizer.localizeViews((ViewGroup) this.findViewById(R.id.navigationContainer));
        this.titleView  =   (TextView) this.findViewById(R.id.lblTitle);
    }

    public void setBackButtonHidden(Boolean value) {
        // A null Boolean throws NullPointerException when it is unboxed here.
        this.getBackButton().setVisibility(value ? View.GONE : View.VISIBLE);
    }

    /**
     * Only the left and right buttons change; the back and more buttons keep their state.
     */
    public void setButtonsEnabled(boolean enabled) {
        this.getLeftButton().setEnabled(enabled);
        this.getRightButton().setEnabled(enabled);
    }

    public CATextButton getBackButton() {
        return (CATextButton) this.findViewById(R.id.btnBack);
    }

    public CATextButton getLeftButton() {
        return (CATextButton) this.findViewById(R.id.btnLeft);
    }

    public CATextButton getRightButton() {
        return (CATextButton) this.findViewById(R.id.btnRight);
    }

    public CATextButton getRightMoreButton() {
        return (CATextButton) this.findViewById(R.id.btnMoreRight);
    }

    public String getTitle() {
        // getText returns a CharSequence, so this cast succeeds only while the label holds a plain
        // String.
        return (String) this.titleView.getText();
    }

    public void setTitle(String title) {
        // The label stores the localized text, so getTitle returns that text and not the key
        // passed in.
        this.titleView.setText(Localizer.localize(title));
    }
}
