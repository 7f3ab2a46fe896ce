/*
 * Vertical LinearLayout screen that keeps a reference to the PopupContainer hosting it.
 * PopupContainer.pushView sets that reference. Title changes, present, dismiss and close are
 * forwarded to the container and do nothing while no container is set.
 */
package app.ui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A screen shown inside a PopupContainer, which is its navigation controller.
 */
public class CardListView extends LinearLayout {

    protected PopupContainer navigationController;

    private String title;

    public CardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title shows in the navigation bar while this screen is on top.
     */
    public void setTitle(String title) {
        this.title = title;
        // A title set before the screen is pushed is still kept, and the container shows it when
        // pushView refreshes the bar.
        if (navigationController != null)
            navigationController.refreshNavigationBar();
    }

    public PopupContainer getNavigationController() {
        return navigationController;
    }

    public void setNavigationController(PopupContainer navigationController) {
        this.navigationController = navigationController;
    }

    /**
     * Shows the container that hosts this screen.
     */
    public void present() {
        if (navigationController != null)
            navigationController.show();
    }

    public void dismiss() {
        if (navigationController != null)
            navigationController.dismiss();
    }

    /**
     * Closes the hosting container without telling any listener.
     */
    public void close() {
        // This makes the same call as dismiss.
        if (navigationController != null)
            navigationController.dismiss();
    }
}
