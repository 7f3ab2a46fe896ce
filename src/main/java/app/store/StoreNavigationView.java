/*
 * Store screen container. It inflates its layout into itself, localizes the views under the
 * Navigation group and clears the title. Once attached to a window, it sets the navigation bar's
 * right button to the translated "Done".
 */
package app.store;

import app.core.Localizer;

import app.ui.CardListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class StoreNavigationView extends CardListView {
    public StoreNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as parent makes the layout's views its children, so the
        // findViewById on the next line can find them.
        LayoutInflater.from(context).inflate(2131427415, this);

        Localizer.localizeViews((ViewGroup) findViewById(R.id.Navigation));

        this.setTitle("");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.getNavigationController().getNavigationBar().getRightButton().setText(Localizer.translate("Done"));
    }
}
