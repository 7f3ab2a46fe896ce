/*
 * Lets the user pick the default aspect ratio for new projects from the named presets, shown as a
 * strip of mask thumbnails instead of the base option list. populate builds one selection item per
 * preset name, puts an AspectRatioItemView into the holder area, and preselects the name stored in
 * preferences. A pick looks the ratio up by name and saves both the name and its numeric value, so
 * the two preferences stay paired.
 */
package app.settings;

import app.core.SizeD;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.core.Localizer;
import app.core.PreferenceStore;
import app.core.DeviceInfo;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.CAPreviewMaskView;
import com.welvilin.stopmotionstudio.frameeditor.projectsettings.AspectRatioPresets;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;

public class AspectRatioView extends OptionPickerView {
  /**
   * Construction
   *
   * @param context The application context.
   * @param attrs   The view attributes.
   */
  public AspectRatioView(Context context,
                         AttributeSet attrs) {
    super(context,
          attrs);
  }

  /**
   * Called when an item is selected.
   *
   * @param selectedItem Selected item.
   */
  protected void onItemSelected(SelectionItem selectedItem) {}

  /**
   * Populate view.
   */
  protected void populate() {
    // The items list stays empty here, so the base grid sized in super.populate gets zero height
    // and the thumbnail view is the only picker shown.
    ViewGroup holderView =
        (ViewGroup) findViewById(R.id.optionHolderView);
    holderView.setVisibility(VISIBLE);
    ArrayList<SelectionItem> selectionItems =
        new ArrayList<>();
    String[] ratios =
        (new AspectRatioPresets()).getNames();
    for (String ratioName : ratios) {
      SelectionItem selectionItem =
          new SelectionItem(ratioName);
      // The value keeps the raw preset name for lookups and saving; only the displayed title is
      // localized.
      selectionItem.setTitle(Localizer.localize(ratioName));
      selectionItems.add(selectionItem);
    }

    this.preferenceKey = "defaultProjectAspectRatioName";
    // "Default" is used when nothing has been saved yet, and is handed to setSelectedIdentifier
    // below.
    String currentRatioName =
        PreferenceStore.getInstance().getString(this.preferenceKey, "Default");

    AspectRatioItemView itemView =
        new AspectRatioItemView(getContext(),
                                null);
    holderView.addView(itemView);
    itemView.setSelectionItems(selectionItems);
    itemView.setSelectionItemChangeListener(selectedRatio -> {
      String ratioName =
          (String) selectedRatio.getValue();
      AspectRatioPresets aspectRatios =
          new AspectRatioPresets();
      Double ratio =
          (Double) aspectRatios.getRatiosByName().get(ratioName);
      // A name with no ratio entry is ignored, so neither preference is written and the stored
      // name and value cannot drift apart.
      if (ratio == null) {
        return;
      }
      PreferenceStore.getInstance().putString(AspectRatioView.this.preferenceKey, ratioName);
      // Stored as a float, so the Double ratio is narrowed.
      PreferenceStore.getInstance().putFloat("defaultProjectAspectRatioValue", ratio.floatValue());
    });
    itemView.setSelectedIdentifier(currentRatioName);
    super.populate();
  }

  /**
   * Support for aspect ratio.
   */
  static class AspectRatioItemView
      extends SelectionView {

    /**
     * Construction
     *
     * @param context The application context.
     * @param attrs   View attributes.
     */
    public AspectRatioItemView(Context context,
                               AttributeSet attrs) {
      super(context,
            attrs);
      this.setBackgroundItemColor(Color.WHITE);
    }

    @Override
    public Bitmap createItemBitmap(SelectionItem item) {
      String aspectRatioName =
          (String) item.getValue();
      Bitmap bitmap = null;
      AspectRatioPresets presets =
          new AspectRatioPresets();
      Double aspectRatioValue =
          (Double) presets.getRatiosByName().get(aspectRatioName);
      // Names absent from the preset table get no bitmap.
      if (aspectRatioValue == null) {
        return null;
      }
      // Each thumbnail box is 48 dp tall and 16:9 wide; for example, if 48 dp maps to 96 px the
      // box is about 170.7 by 96 px, and renderMask draws the preset ratio in black within it.
      SizeD size =
          new SizeD(DeviceInfo.dpToPx(48) * 16.0 / 9.0,
                    DeviceInfo.dpToPx(48));
      bitmap = CAPreviewMaskView.renderMask(aspectRatioValue,
          size,
          Color.BLACK,
          0);

      return bitmap;
    }

    /**
     * Titles are suppressed, so items are told apart by thumbnail alone.
     */
    @Override
    protected Boolean showsTitles() {
      return Boolean.FALSE;
    }
  }
}
