/*
 * Shows a single badge item that opens the system share sheet with an invitation message.
 * Selecting it builds a plain-text ACTION_SEND intent and wraps it in a chooser, so the user picks
 * the target app.
 */
package app.settings;

import app.core.Localizer;
import app.ui.dialogs.RoundedBadgeRenderer;
import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

public class ShareSetting extends OptionPickerView {
    public ShareSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void shareApp() {
        // The link is joined onto the message before localization, so the whole string, link
        // included, goes to Localizer.localize.
        String text = "Hi, I'm using Stop Motion Studio, an amazing app to create terrific stop-action movies. Let's make a movie! Download now: " + "https://www.stopmotionstudio.com/index.html#buy";

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Localizer.localize(text));
        sharingIntent.setType("text/plain");
        // Passing a null title leaves the chooser with no custom heading.
        Intent chooseIntent = Intent.createChooser(sharingIntent, null);
        this.getContext().startActivity(chooseIntent);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // The selection is never forwarded to the superclass, so no item is marked as chosen; each
        // tap just shares again.
        this.shareApp();
    }

    @Override
    protected void populate() {
        RoundedBadgeRenderer badgeRender = new RoundedBadgeRenderer(this.getContext());

        SelectionItem item;
        // The true value is unused because onItemSelected ignores the item.
        item = new SelectionItem(true);
        item.setTitle("Share a link to Stop Motion Studio");
        item.setBadge(badgeRender.createIconBadge(R.drawable.icon_share,this.getContext().getColor(R.color.badgePurple)));
        this.items.add(item);

        this.description = "Spread the good word.";
        super.populate();
    }
}
