/*
 * Per-view list of pooling-container listeners kept in a view tag. release calls onRelease on the
 * last listener only, and an empty list leaves release with nothing to do.
 */
package app.viewtags;

import androidx.customview.poolingcontainer.PoolingContainerListener;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

final class TagHolder {

    private final ArrayList items = new ArrayList();

    public final void release() {
        int lastIndex = CollectionsKt.getLastIndex(this.items);
        if (-1 < lastIndex) {
            ((PoolingContainerListener) this.items.get(lastIndex)).onRelease();
            throw null;
        }
    }
}
