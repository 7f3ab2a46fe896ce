/*
 * Builds a popover whose content is a vertical list with one inflated row per item, showing the
 * item's icon, title and check mark. Taps consult the item's current enabled state, and an item
 * without an action only dismisses the menu. getContentSizeForViewInPopover reports a fixed width
 * and a height derived from the item count.
 */
package popover;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.DeviceInfo;

import com.welvilin.stopmotionstudio.R;

import java.util.List;

/**
 * Popover with a vertical list of items. A tap on an enabled row dismisses the popover and runs
 * the row's action.
 */
public class PopoverMenu extends PopoverView {

    private static final int ROW_HEIGHT_DP = 48;
    private static final int WIDTH_DP = 250;

    private final List<PopoverMenuItem> items;

    public PopoverMenu(Context context, List<PopoverMenuItem> items) {
        super(context);
        this.items = items;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (final PopoverMenuItem item : items) {
            View row = inflater.inflate(R.layout.popover_menu_item, list, false);
            ImageView icon = row.findViewById(R.id.popoverMenuItemIcon);
            // A bitmap takes precedence over a resource; resource 0 counts as no icon, so the icon
            // view keeps what the layout gives it.
            if (item.getIcon() != null)
                icon.setImageBitmap(item.getIcon());
            else if (item.getIconRes() != 0)
                icon.setImageResource(item.getIconRes());
            ((TextView) row.findViewById(R.id.popoverMenuItemTitle)).setText(item.getTitle());
            // INVISIBLE rather than GONE keeps the check's space, so titles line up whether or not
            // a row is checked.
            row.findViewById(R.id.popoverMenuItemCheck).setVisibility(item.isChecked() ? VISIBLE : INVISIBLE);
            row.setEnabled(item.isEnabled());
            row.setAlpha(item.isEnabled() ? 1f : 0.4f);
            row.setOnClickListener(v -> {
                if (!item.isEnabled())
                    return;
                dismissPopover(true);
                if (item.getAction() != null)
                    item.getAction().run();
            });
            // Every row is exactly 48dp tall, which the reported height below relies on.
            list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceInfo.dpToPx(ROW_HEIGHT_DP)));
        }
        setPopoverContentView(list);
    }

    /**
     * Fixed width, one row height per item.
     */
    @Override
    public Point getContentSizeForViewInPopover() {
        // Five items give 250dp wide and five row heights tall, each converted to pixels; an empty
        // list gives height 0.
        return new Point(DeviceInfo.dpToPx(WIDTH_DP), DeviceInfo.dpToPx(ROW_HEIGHT_DP) * items.size());
    }
}
