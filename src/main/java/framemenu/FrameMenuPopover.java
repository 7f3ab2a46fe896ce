/*
 * Builds a popover from an inflated layout and fills two of its rows, frame actions and edit
 * actions, with one icon-and-title button per item. The rows are found by id right after the base
 * constructor inflates the layout, so the layout must contain both. Buttons share the row width
 * equally, and disabled items are dimmed and ignore taps.
 */
package framemenu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;

import java.util.List;

import popover.PopoverMenuItem;
import popover.PopoverView;

/**
 * Frame menu: the given layout with one row of frame actions and one row of edit actions. A tap on
 * an enabled button dismisses the popover and runs the action.
 */
public class FrameMenuPopover extends PopoverView {

    public FrameMenuPopover(Activity activity, int layoutRes, List<PopoverMenuItem> items, List<PopoverMenuItem> editItems) {
        super(activity, layoutRes);
        addButtons((ViewGroup) findViewById(R.id.frameMenuActions), items);
        addButtons((ViewGroup) findViewById(R.id.frameMenuEditActions), editItems);
    }

    private void addButtons(ViewGroup row, List<PopoverMenuItem> items) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final PopoverMenuItem item : items) {
            // Inflated against the row without attaching, so the button is added later with
            // explicit params.
            View button = inflater.inflate(R.layout.frame_menu_button, row, false);
            ((ImageView) button.findViewById(R.id.frameMenuButtonIcon)).setImageResource(item.getIconRes());
            ((TextView) button.findViewById(R.id.frameMenuButtonTitle)).setText(item.getTitle());
            button.setEnabled(item.isEnabled());
            button.setAlpha(item.isEnabled() ? 1f : 0.4f);
            button.setOnClickListener(v -> {
                // The item's state is read again at tap time, since it may have changed after the
                // button was built.
                if (!item.isEnabled())
                    return;
                // The popover starts dismissing before the action runs, so the action runs while
                // the fade-out is under way.
                dismissPopover(true);
                item.getAction().run();
            });
            // Zero width with weight 1 gives each button an equal share of the row, e.g. a quarter
            // each for four items.
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }
}
