/*
 * Shows a paged help overlay inside a parent view. build must run before show, since it creates
 * the dimmed, clickable overlay. Each show call rebuilds the overlay's children for the current
 * page and attaches the overlay on first use, and the button advances the page and calls show
 * again. Once the page index passes the last page, show removes the overlay. getHelpTopics
 * separately lists the topic names found as quick-tip pictures.
 */
package tips;

import app.core.ContextHolder;
import app.core.DebugLog;
import app.core.FileManager;
import app.core.Localizer;
import app.core.SizeD;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Coach-mark overlay over a parent view: shows help pages one after the other. A page <name> has
 * the picture asset "help_<name>.jpg", the title "help_info_title_<name>" and the text
 * "help_info_text_<name>"; Next turns the page, Done on the last one closes the overlay.
 */
public class TipGuide {

    private static final String QUICK_TIPS_FOLDER = "help/quicktips";

    /**
     * Optional heading key; when set, it is localized and shown above every page.
     */
    public String title;

    private final Activity activity;
    private final ViewGroup parent;
    private final String topicKey;
    private final List<String> pages;
    private LinearLayout overlay;
    /**
     * Starts at 0 and only ever grows, so a finished guide stays finished for this instance.
     */
    private int page;

    public TipGuide(Activity activity, Object extra, ViewGroup parent, String topicKey, List<String> pages) {
        this.activity = activity;
        this.parent = parent;
        this.topicKey = topicKey;
        this.pages = pages;
    }

    /**
     * The quick-tip topics: the names of the pictures in the assets' quick-tips folder.
     */
    public static List<String> getHelpTopics() {
        List<String> topics = new ArrayList<>();
        try {
            // Any exception while listing or sorting is logged and leaves the list empty.
            String[] files = ContextHolder.getInstance().getContext().getAssets().list(QUICK_TIPS_FOLDER);
            // Sorted by file name, so topics come out in a stable alphabetical order.
            Arrays.sort(files);
            for (String file : files) {
                if (file.startsWith("help_") && file.endsWith(".jpg")) {
                    // Removes the 5-character prefix and the 4-character extension, e.g.
                    // help_crop.jpg gives crop.
                    topics.add(file.substring(5, file.length() - 4));
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return topics;
    }

    public void build() {
        overlay = new LinearLayout(activity);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(Color.argb(220, 0, 0, 0));
        // Clickable, so taps on the overlay are consumed instead of reaching the views beneath it.
        overlay.setClickable(true);
        overlay.setTag(topicKey);
    }

    public void show() {
        // Cleared on every call, so each page is built from scratch.
        overlay.removeAllViews();
        // Past the last page the overlay is removed and left empty; with an empty pages list, show
        // never attaches it.
        if (page >= pages.size()) {
            parent.removeView(overlay);
            return;
        }
        String name = pages.get(page);
        if (title != null) {
            overlay.addView(label(Localizer.localize(title)));
        }
        ImageView image = new ImageView(activity);
        // The picture is requested at 400 by 225, a 16:9 size.
        image.setImageBitmap(FileManager.getInstance().loadAssetBitmap("help_" + name + ".jpg", new SizeD(400, 225)));
        overlay.addView(image);
        overlay.addView(label(Localizer.localize("help_info_title_" + name)));
        overlay.addView(label(Localizer.localize("help_info_text_" + name)));
        Button next = new Button(activity);
        // With 3 pages, pages 0 and 1 show Next and page 2 shows Done.
        next.setText(Localizer.localize(page + 1 < pages.size() ? "Next" : "Done"));
        // Pressing the button moves to the next index and reruns show, which draws that page or
        // closes the overlay.
        next.setOnClickListener(v -> {
            page++;
            show();
        });
        overlay.addView(next);
        // Attached only on the first shown page; later calls reuse the attached overlay, so it is
        // never added twice.
        if (overlay.getParent() == null) {
            parent.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * White text stands out on the dark translucent background that build sets.
     */
    private TextView label(String text) {
        TextView label = new TextView(activity);
        label.setTextColor(Color.WHITE);
        label.setText(text);
        return label;
    }
}
