/*
 * Offers an Enabled/Disabled choice for the camera legacy-mode preference. populate fills two
 * Boolean items and checks the one matching the stored flag; selecting saves the Boolean under the
 * same key before the base class moves the check mark.
 */
package app.settings;

import android.content.Context;
import android.util.AttributeSet;

import app.core.PreferenceStore;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

public class CameraLegacyModeView extends OptionPickerView {
  /**
   * Construction
   *
   * @param context The application context.
   * @param attrs   The view attributes.
   */
  public CameraLegacyModeView(Context context,
                              AttributeSet attrs){
    super(context, attrs);
  }

  /**
   * Called when an item is selected.
   *
   * @param selectedItem Selected item.
   */
  protected void onItemSelected(SelectionItem selectedItem){
    // The item value is Boolean.TRUE or Boolean.FALSE, so the cast holds for both items.
    PreferenceStore.getInstance().putBoolean(this.preferenceKey, (Boolean) selectedItem.getValue());
    super.onItemSelected(selectedItem);
  }

  /**
   * Populate view.
   */
  protected void populate(){

    SelectionItem enableItem =
        new SelectionItem(Boolean.TRUE);
    enableItem.setTitle("Enabled");
    this.items.add(enableItem);
    SelectionItem disableItem =
        new SelectionItem(Boolean.FALSE);
    disableItem.setTitle("Disabled");
    this.items.add(disableItem);

    this.preferenceKey = "isCameraLegacyModeEnabled";
    Boolean legacyMode =
        PreferenceStore.getInstance().getBoolean(preferenceKey, false);
    // With nothing stored the flag defaults to false, so the Disabled item starts checked.
    this.selectedItem =
        this.findItem(legacyMode);

    this.description = "Enable on older devices that do not support modern camera mode.";
    super.populate();
  }
}
