/*
 * Card view that inflates the store info layout, translates its texts and clears the title. Once
 * attached, it relabels the navigation bar's right button with the translated "Done", after the
 * base class's own attach handling has run.
 */
package app.store;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.ui.dialogs.CardListView;

import com.welvilin.stopmotionstudio.R;

public class StoreInfoView extends CardListView {
    public StoreInfoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.view_store_info, this);
        Localizer.localizeViews((ViewGroup) findViewById(R.id.vg_storeinfo_content));
        setTitle("");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the label changes here; this class sets no click handler on the button.
        getNavigationController().getNavigationBar().getRightButton().setText(Localizer.translate("Done"));
    }
}
