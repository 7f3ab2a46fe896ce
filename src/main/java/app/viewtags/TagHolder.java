package app.viewtags;

import d2.l;

import java.util.ArrayList;

/**
 * Per-view holder kept in the holderTagId tag slot by ViewTagHelper.
 */
final class TagHolder {

    private final ArrayList items = new ArrayList();

    public final void release() {
        int lastIndex = l.e(this.items);
        if (-1 < lastIndex) {
            android.support.v4.media.session.b_2.a(this.items.get(lastIndex));
            throw null;
        }
    }
}
