/*
 * Displays a fixed block of text, read from a raw resource, in the card's holder area as white
 * text on a transparent background. No items are added, so the base grid gets zero height, nothing
 * can be selected, and onItemSelected does nothing.
 */
package app.settings;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.core.DeviceInfo;
import app.core.FileManager;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

public class ProFeatureInfoView extends OptionPickerView {
  /**
   * Construction
   *
   * @param context The application context.
   * @param attrs   The view attributes.
   */
  public ProFeatureInfoView(Context context, AttributeSet attrs) {
    super(context, attrs);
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
    // The text is read each time populate runs, once per view construction.
    String proInfoText = FileManager.getInstance().readRawResourceAsString(R.raw.proinfotext);
    ViewGroup holderView = (ViewGroup) findViewById(R.id.optionHolderView);
    holderView.setVisibility(VISIBLE);
    FrameLayout frameLayout = new FrameLayout(getContext());
    TextView textView = new TextView(getContext());
    textView.setText(proInfoText);
    textView.setBackgroundColor(Color.TRANSPARENT);
    textView.setTextColor(Color.WHITE);
    frameLayout.addView(textView);
    textView.setPadding(DeviceInfo.dpToPx(15),
                        DeviceInfo.dpToPx(5),
                        DeviceInfo.dpToPx(15),
                        DeviceInfo.dpToPx(5));
    // The frame's horizontal padding adds to the text view's, so the text sits 35 dp from each
    // side and 10 dp from top and bottom.
    frameLayout.setPadding(DeviceInfo.dpToPx(20),
                           DeviceInfo.dpToPx(5),
                           DeviceInfo.dpToPx(20),
                           DeviceInfo.dpToPx(5));
    holderView.addView(frameLayout);

    // Title, description and the empty grid are set up by the base class after the text is added.
    super.populate();
  }
}
