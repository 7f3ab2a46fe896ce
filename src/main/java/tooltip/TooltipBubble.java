/*
 * Holds the settings of one tooltip bubble: anchor view, content view, colour, gravity, margin and
 * two dismiss flags. A Builder creates a single instance up front, fills its fields and hands that
 * same instance out from build(), and the getters then read the fields back. The dismiss flags
 * have no builder methods and are set afterwards through their setters.
 */
package tooltip;

import android.content.Context;
import android.view.View;

/**
 * One tooltip: a content view placed beside an anchor view, on the side given by a Gravity value.
 * Shown by a ToolTipLayout.
 */
public class TooltipBubble {

    public static class Builder {
        /**
         * Created together with the builder, so every call to build() returns this one object, and
         * setter calls made after build() still change the bubble already handed out.
         */
        private final TooltipBubble bubble = new TooltipBubble();

        public Builder(Context context) {
        }

        public Builder anchorView(View view) {
            bubble.anchorView = view;
            return this;
        }

        public Builder color(int color) {
            bubble.color = color;
            return this;
        }

        public Builder gravity(int gravity) {
            bubble.gravity = gravity;
            return this;
        }

        public Builder margin(int margin) {
            bubble.margin = margin;
            return this;
        }

        public Builder contentView(View view) {
            bubble.contentView = view;
            return this;
        }

        public TooltipBubble build() {
            return bubble;
        }
    }

    private View anchorView;
    private View contentView;
    private int color;
    private int gravity;
    private int margin;
    private boolean dismissOnTouch;
    private boolean dismissOnAnchorTouch;

    public View getAnchorView() {
        return anchorView;
    }

    public View getContentView() {
        return contentView;
    }

    public int getColor() {
        return color;
    }

    public int getGravity() {
        return gravity;
    }

    public int getMargin() {
        return margin;
    }

    public boolean isDismissOnTouch() {
        return dismissOnTouch;
    }

    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    public void setDismissOnAnchorTouch(boolean dismissOnAnchorTouch) {
        this.dismissOnAnchorTouch = dismissOnAnchorTouch;
    }
}
