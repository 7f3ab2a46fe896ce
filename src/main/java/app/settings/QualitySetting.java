/*
 * Lets the user choose the default video quality for new projects from five resolution tiers.
 * populate builds one item per VideoResolutionType, sets the preference key and preselects the
 * stored quality, falling back to HD. onItemSelected either opens the store or saves the choice,
 * so populate must run first for the preference key to be set.
 */
package app.settings;

import app.core.Localizer;
import app.core.PreferenceStore;
import app.core.ScreenSizes;
import app.store.StoreManager;
import app.store.StoreView;
import app.ui.dialogs.RoundedBadgeRenderer;
import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.util.AttributeSet;

public class QualitySetting extends OptionPickerView {
    public QualitySetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // Item values are the ScreenSizes.VideoResolutionType constants added in populate, so this cast
        // matches them.
        ScreenSizes.VideoResolutionType q = (ScreenSizes.VideoResolutionType)item.getValue();

        // Qualities above value 1 are only available once the feature pack is unlocked.
        if (q.getValue() > 1 && StoreManager.getInstance().isFeaturePackPurchased() == false) {
            // The preference is not written and the superclass is not told, so the previous
            // selection stays in place until the feature pack is bought.
            StoreView.show(getContext());
        } else {

            // The enum's int value is what gets stored, and populate turns it back into a type
            // with fromValue.
            PreferenceStore.getInstance().putInt(this.preferenceKey, q.getValue());
            super.onItemSelected(item);
        }
    }

    @Override
    protected void populate() {
        RoundedBadgeRenderer badgeRender = new RoundedBadgeRenderer(this.getContext());

        SelectionItem item;

        // Items are added in rising order SD, HD, HQ, 4K, 4K+; each holds its enum constant as its
        // value and shows a short label plus a coloured text badge.
        item = new SelectionItem(ScreenSizes.VideoResolutionType.SD);
        item.setTitle(Localizer.translate("Low Quality"));
        item.setBadge(badgeRender.createTextBadge("SD", this.getContext().getColor(R.color.text_dark)));
        item.setLabel("SD");
        this.items.add(item);

        item = new SelectionItem(ScreenSizes.VideoResolutionType.HD);
        item.setTitle(Localizer.translate("Full HD Quality"));
        item.setBadge(badgeRender.createTextBadge("HD", this.getContext().getColor(R.color.text_dark)));
        item.setLabel("HD");
        this.items.add(item);

        // HQ and 4K get their own badge colours, while SD, HD and 4K+ share the dark text colour.
        item = new SelectionItem(ScreenSizes.VideoResolutionType.HQ);
        item.setTitle(Localizer.translate("Best HD Quality"));
        item.setLabel("HQ");
        item.setBadge(badgeRender.createTextBadge("HQ", this.getContext().getColor(R.color.badgeVioletDark)));
        this.items.add(item);

        item = new SelectionItem(ScreenSizes.VideoResolutionType.UHDTV);
        item.setTitle(Localizer.translate("UHDTV 4k Quality"));
        item.setLabel("4K");
        item.setBadge(badgeRender.createTextBadge("4K", this.getContext().getColor(R.color.badgePink)));
        this.items.add(item);

        item = new SelectionItem(ScreenSizes.VideoResolutionType.UHDTVPLUS);
        item.setTitle(Localizer.translate("4K + RAW file"));
        item.setLabel("4K+");
        item.setBadge(badgeRender.createTextBadge("4K+", this.getContext().getColor(R.color.text_dark)));
        this.items.add(item);

        this.preferenceKey = "defaultProjectQuality";
        // With nothing stored, HD's value is the default, so a fresh install preselects the HD
        // item.
        ScreenSizes.VideoResolutionType q = ScreenSizes.VideoResolutionType.fromValue(PreferenceStore.getInstance().getInt(this.preferenceKey, ScreenSizes.VideoResolutionType.HD.getValue()));
        selectedItem = findItem(q);

        this.description = "Customize default settings for new projects.";
        super.populate();
    }
}
