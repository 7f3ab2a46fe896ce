/*
 * Lets the user choose preview quality Default, High or Full, stored as 0, 1 or 2 under
 * "previewQuality". Levels above 0 need the feature pack; without it the store view opens instead
 * and nothing changes. The card also shows a help link for request code 60.
 */
package app.settings;

import app.store.StoreManager;

import android.content.Context;
import android.util.AttributeSet;

import app.core.PreferenceStore;
import app.store.StoreView;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

public class PreviewQualityView extends OptionPickerView {
  /**
   * Construction
   *
   * @param context The application context.
   * @param attrs   The view attributes.
   */
  public PreviewQualityView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Called when an item is selected.
   *
   * @param selectedItem Selected item.
   */
  protected void onItemSelected(SelectionItem selectedItem) {
    // For example, picking Full (2) without the pack opens the store and returns before saving or
    // moving the check mark, while Default (0) is always saved.
    if ((Integer) selectedItem.getValue() > 0
        && !StoreManager.getInstance().isFeaturePackPurchased()) {
      StoreView.show(getContext());
      return;
    }
    PreferenceStore.getInstance().putInt(this.preferenceKey, (Integer) selectedItem.getValue());
    super.onItemSelected(selectedItem);
  }

  /**
   * Populate view.
   */
  protected void populate() {
    // Items
    SelectionItem defaultItem = new SelectionItem(0);
    defaultItem.setTitle("Default");
    this.items.add(defaultItem);
    SelectionItem highItem = new SelectionItem(1);
    highItem.setTitle("High");
    this.items.add(highItem);
    SelectionItem fullItem = new SelectionItem(2);
    fullItem.setTitle("Full");
    this.items.add(fullItem);

    this.preferenceKey = "previewQuality";
    // A missing preference falls back to 0, so Default starts checked.
    int quality = PreferenceStore.getInstance().getInt(preferenceKey, 0);
    this.selectedItem = this.findItem(quality);

    this.buttonText = "Learn more about preview quality settings.";
    this.requestCode = 60;
    super.populate();
  }
}
