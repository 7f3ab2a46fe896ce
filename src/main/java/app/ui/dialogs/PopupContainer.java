/*
 * Dialog view that inflates a navigation bar above a FrameLayout. screens is a stack, and only its
 * last entry is attached to contentView. pushView detaches the current top and attaches the new
 * one. dropView removes a screen and reattaches the one below only if the removed screen was on
 * top. refreshNavigationBar runs after each change to update the title and the back button.
 */
package app.ui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.navigation.CANavigationBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Modal dialog with a navigation bar that hosts a stack of screens (CardListView). The top screen
 * fills the content area; the back button pops it.
 */
public class PopupContainer extends ResizableDialogView {

    /**
     * Invariant: contentView holds only the last element of this list, or nothing when the list is
     * empty.
     */
    private final List<View> screens = new ArrayList<>();
    private final CANavigationBarView navigationBar;
    private final FrameLayout contentView;

    public PopupContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_popup_container, this);
        this.navigationBar = (CANavigationBarView) findViewById(R.id.popupNavigationBar);
        this.contentView = (FrameLayout) findViewById(R.id.popupContent);

        // The back button never pops the last remaining screen, so the dialog always keeps one
        // screen to show.
        navigationBar.getBackButton().setOnClickListener(v -> {
            if (screens.size() > 1)
                dropView(screens.get(screens.size() - 1));
        });
        // The right button closes the dialog unless the top screen sets its own action.
        navigationBar.getRightButton().setOnClickListener(v -> dismiss());
        navigationBar.getLeftButton().setVisibility(GONE);
    }

    public PopupContainer(Context context, AttributeSet attrs, View root) {
        this(context, attrs);
        pushView(root);
    }

    public CANavigationBarView getNavigationBar() {
        return navigationBar;
    }

    /**
     * Shows the view on top of the stack.
     */
    public void pushView(View view) {
        // Only CardListView screens learn their controller; other views can be stacked too, but
        // the bar shows an empty title for them.
        if (view instanceof CardListView)
            ((CardListView) view).setNavigationController(this);
        if (!screens.isEmpty())
            contentView.removeView(screens.get(screens.size() - 1));
        screens.add(view);
        // An Android view can have only one parent, and adding one that still has a parent throws,
        // so the view is detached first.
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        contentView.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshNavigationBar();
    }

    /**
     * Removes the view from the stack; the screen below it shows again.
     */
    public void dropView(View view) {
        int index = screens.indexOf(view);
        if (index < 0)
            return;
        screens.remove(index);
        contentView.removeView(view);
        // The next screen is reattached only when the removed view was on top. With [A, B, C],
        // dropping C (index 2, new size 2) shows B, while dropping A (index 0) leaves C shown.
        if (index == screens.size() && !screens.isEmpty())
            contentView.addView(screens.get(screens.size() - 1), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshNavigationBar();
    }

    public void refreshLayout() {
        contentView.requestLayout();
        requestLayout();
    }

    /**
     * Title of the top screen; back button only when there is a screen to go back to.
     */
    public void refreshNavigationBar() {
        View top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        String title = top instanceof CardListView ? ((CardListView) top).getTitle() : null;
        navigationBar.setTitle(title != null ? title : "");
        // The back button is hidden when there are zero or one screens.
        navigationBar.setBackButtonHidden(screens.size() <= 1);
    }

    public void clearContent() {
        contentView.removeAllViews();
        // The navigation bar is not refreshed here; setContent refreshes it through pushView.
        screens.clear();
    }

    public void setContent(View view) {
        clearContent();
        pushView(view);
    }

    public void present() {
        show();
    }

    public void hide() {
        dismiss();
    }
}
