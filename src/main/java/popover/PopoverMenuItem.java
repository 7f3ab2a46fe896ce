/*
 * Holder for one menu row, built with either an icon resource or a bitmap. Title, icon and action
 * are fixed; checked and enabled can change later and are read when rows are built and tapped.
 * Callback lets an action be written as onSelected, which run forwards to.
 */
package popover;

import android.graphics.Bitmap;

/**
 * One row of a PopoverMenu: title, icon, action, check mark and enabled state.
 */
public class PopoverMenuItem {

    /**
     * Action given as a callback object.
     */
    public interface Callback extends Runnable {
        void onSelected();

        @Override
        default void run() {
            onSelected();
        }
    }

    private final String title;
    /**
     * Stays 0 with the bitmap constructor, which PopoverMenu treats as no resource.
     */
    private int iconRes;
    /**
     * Stays null with the resource constructor.
     */
    private Bitmap icon;
    private final Runnable action;
    private boolean checked;
    /**
     * Items start enabled and unchecked.
     */
    private boolean enabled = true;

    public PopoverMenuItem(String title, int iconRes, Runnable action) {
        this.title = title;
        this.iconRes = iconRes;
        this.action = action;
    }

    public PopoverMenuItem(String title, Bitmap icon, Runnable action) {
        this.title = title;
        this.icon = icon;
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public Runnable getAction() {
        return action;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
