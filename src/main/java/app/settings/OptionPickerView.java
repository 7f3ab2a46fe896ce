/*
 * Base card for one settings option: title, description, a grid of choices with a check mark on
 * the selected one, and an optional help link. The constructor inflates the card layout and then
 * calls populate; each subclass's populate first fills items, preferenceKey, selectedItem,
 * description and the help fields, then calls this populate, which binds them to the views.
 * Tapping a cell calls onItemSelected, whose base version records the selection and rebuilds the
 * grid adapter so the check mark moves.
 */
package app.settings;

import app.ui.dialogs.CardListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.Localizer;
import app.core.DeviceInfo;
import app.core.FeedbackHelper;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CATextButton;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.List;

public abstract class OptionPickerView
    extends CardListView {
  protected String title;
  protected String description;
  protected String preferenceKey;
  /**
   * Filled by subclasses during populate; the grid shows one cell per entry, in order.
   */
  protected java.util.List<SelectionItem> items;
  /**
   * Compared by identity with each item to decide which cell shows the check mark; null checks
   * none.
   */
  protected SelectionItem selectedItem;
  protected String buttonText;
  /**
   * -1 means no help link; any other value is passed to openHelpPage as the page to open.
   */
  protected int requestCode;

  /**
   * Construction
   *
   * @param context The application context.
   * @param attrs   The view attributes.
   */
  public OptionPickerView(Context context,
                          AttributeSet attrs) {
    super(context,
          attrs);
    // Both must be set before populate below, because subclass populate methods add to items and
    // may keep requestCode's default.
    this.requestCode = -1;
    this.items = new ArrayList<>();
    LayoutInflater layoutInflater =
        LayoutInflater.from(context);
    layoutInflater.inflate(R.layout.view_cardoption,
                           this);
    // Runs the overridden populate from the constructor, so subclass code executes before any
    // subclass field initializers.
    this.populate();
  }

  /**
   * Open the help page for the request code.
   */
  private void launchRequest() {
    FeedbackHelper.openHelpPage(getContext(),
                                this.requestCode);
  }

  /**
   * Called when an item is selected.
   */
  protected void onItemSelected(SelectionItem selectedItem) {
    // A new adapter forces every cell to redraw with the check mark on the new selection.
    this.selectedItem = selectedItem;
    GridView gridView =
        (GridView) findViewById(R.id.optionGridView);
    OptionAdapter adapter =
        new OptionAdapter(this.items);
    gridView.setAdapter(adapter);
  }

  /**
   * Find selection item with specified value.
   *
   * @param value the value.
   * @return Selection item.
   */
  protected SelectionItem findItem(Object value) {
    for (SelectionItem selectionItem : this.items) {
      // Reference comparison: a match needs the very same object as the item's value, not just an
      // equal one; with no match null is returned and no cell is checked.
      if (selectionItem.getValue() == value) {
        return selectionItem;
      }
    }
    return null;
  }

  /**
   * Populate view.
   */
  protected void populate() {
    // Title
    TextView titleView =
        (TextView) findViewById(R.id.optionTitle);
    // The title view is hidden when no title is set; setTitle can show it later.
    if (this.title != null) {
      titleView.setText(Localizer.localize(Localizer.localize(this.title).toUpperCase()));
    } else {
      titleView.setVisibility(GONE);
    }

    // Description
    TextView descriptionView =
        (TextView) findViewById(R.id.optionDescription);
    if (this.description != null) {
      descriptionView.setText(Localizer.localize(Localizer.localize(this.description)));
    } else {
      descriptionView.setVisibility(GONE);
    }

    // Options
    GridView gridView =
        (GridView) findViewById(R.id.optionGridView);
    final OptionAdapter adapter =
        new OptionAdapter(this.items);
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener((parent, v2, position, id) -> this.onItemSelected(this.items.get(position)));
    // Set height
    ViewGroup.LayoutParams params =
        gridView.getLayoutParams();
    // The grid gets a fixed height of 53 dp per item instead of scrolling; three items give 159
    // dp, and no items collapse it to zero.
    params.height =
        (int) (this.items.size() * DeviceInfo.dpToPx(53));
    gridView.setLayoutParams(params);

    // Request link
    CATextButton requestButton =
        (CATextButton) findViewById(R.id.optionLink);
    // The button text comes from buttonText, which subclasses set together with requestCode.
    if (this.requestCode != -1) {
      requestButton.setText(Localizer.localize(this.buttonText));
      requestButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          launchRequest();
        }
      });
    } else {
      requestButton.setVisibility(GONE);
    }
  }

  @Override
  public void setTitle(String title) {
    // Only acts when populate hid the title because none was set, writing the uppercase localized
    // text and making it visible.
    if (this.title == null) {
      TextView titleView =
          (TextView) findViewById(R.id.optionTitle);
      titleView.setText(Localizer.localize(title).toUpperCase());
      titleView.setVisibility(VISIBLE);
    }
    super.setTitle(title);
  }

  /**
   * Used to populate the grid view.
   */
  private class OptionAdapter
      extends BaseAdapter {
    private final java.util.List<SelectionItem> items;

    OptionAdapter(java.util.List<SelectionItem> items) {
      super();
      this.items =
          items;
    }

    public int getCount() {
      return this.items.size();
    }

    public Object getItem(int position) {
      // Returns the position rather than the item; the click listener reads items by position
      // directly.
      return position;
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
      View v =
          convertView;
      // A cell is inflated only when no recycled view is supplied; every field is reset below so
      // reused cells show no stale data.
      if (v == null) {
        LayoutInflater li =
            LayoutInflater.from(parent.getContext());
        v =
            li.inflate(R.layout.gridcell_option,
                       null);
      }

      SelectionItem item =
          this.items.get(position);

      ImageView imageView =
          v.findViewById(R.id.optionItemImageView);
      imageView.setImageBitmap(item.getImage());
      // Items without an image hide the image view rather than leaving blank space.
      imageView.setVisibility((item.getImage() == null) ? GONE : VISIBLE);

      TextView titleTextView =
          v.findViewById(R.id.optionTitleText);
      titleTextView.setText(Localizer.localizeTitle(item.getTitle()));

      TextView descTextView =
          v.findViewById(R.id.optionDescriptionText);
      descTextView.setVisibility(GONE);

      ImageView selectedImageView =
          v.findViewById(R.id.optionCheckedImageView);
      selectedImageView.setVisibility((item != OptionPickerView.this.selectedItem) ? GONE : VISIBLE);

      return v;
    }
  }
}
