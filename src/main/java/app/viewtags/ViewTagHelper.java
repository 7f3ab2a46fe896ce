/*
 * Static helpers that attach a TagHolder to a view under a fixed tag key and release those holders
 * across a whole view subtree or across a group's direct children. A separate helper stores a
 * boolean flag under a second key. Holders are created on demand, so releasing a view that had
 * none attaches an empty holder, whose release does nothing.
 */
package app.viewtags;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.ViewKt;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewTagHelper {

    private static final int holderTagKey = ViewTagIds.holderTagId;
    private static final int flagTagKey = ViewTagIds.flagTagId;

    // --- 基本タグ操作ヘルパー拡張関数 ---

    // View 配下の全 View の TagHolder を解放する
    public static final void releaseDescendants(View view) {
        Intrinsics.checkNotNullParameter(view, "<this>");

        View it = view;
        // getAllViews yields the view itself as well as every descendant.
        Iterator iter = ViewKt.getAllViews(it).iterator();

        while (iter.hasNext()) {
            it = (View) iter.next();
            TagHolder holder = getOrCreateHolder(it);
            holder.release();
        }
    }

    public static final void releaseChildren(ViewGroup group) {
        Intrinsics.checkNotNullParameter(group, "<this>");

        // Only direct children are visited, unlike releaseDescendants.
        Iterator iter = ViewGroupKt.getChildren(group).iterator();

        while (iter.hasNext()) {
            View child = (View) iter.next();
            TagHolder holder = getOrCreateHolder(child);
            holder.release();
        }
    }

    // --- 内部ヘルパー ---

    private static final TagHolder getOrCreateHolder(View view) {
        int key = holderTagKey;

        TagHolder holder = (TagHolder) view.getTag(key);

        if (holder == null) {
            holder = new TagHolder();
            view.setTag(key, holder);
        }
        return holder;
    }

    // --- フラグ付与ヘルパー ---

    public static final void setViewFlag(View view, boolean flag) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        // Stored under its own key so that it never replaces the holder tag.
        view.setTag(flagTagKey, flag ? Boolean.TRUE : Boolean.FALSE);
    }
}
